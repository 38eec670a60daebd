package io.tpa.tpalib.proto.runtime;

/**
 * Base of all messages. Subclasses write their fields in writeTo and count the same bytes in
 * getSerializedSize, each then calling the base, which adds nothing.
 */
public abstract class MessageBase {
    /**
     * The size of the last serialization, -1 until one is made.
     */
    protected int cachedSize = -1;

    /**
     * Overrides must write exactly the bytes that getSerializedSize counts.
     */
    public void writeTo(OutputWriter output) throws OutputWriter.WriteException {
    }

    protected int getSerializedSize() {
        return 0;
    }

    /**
     * Serializes a top-level message in the standard protobuf wire format.
     */
    public static byte[] toByteArray(MessageBase message) {
        // The buffer is sized exactly. Too few counted bytes fail in writeByte; too many fail in
        // checkNoSpaceLeft. Both surface as IllegalStateException.
        byte[] bytes = new byte[message.cachedSize = message.getSerializedSize()];
        try {
            OutputWriter output = new OutputWriter(bytes);
            message.writeTo(output);
            output.checkNoSpaceLeft();
        } catch (OutputWriter.WriteException e) {
            throw new IllegalStateException("Serialized size and written bytes disagree", e);
        }
        return bytes;
    }
}
