package io.tpa.tpalib.proto.runtime;

/**
 * Shared constants of the message runtime.
 */
public final class ByteConstants {
    /**
     * The default of every bytes field; a field equal to it is not written.
     */
    public static final byte[] EMPTY_BYTES = new byte[0];
}
