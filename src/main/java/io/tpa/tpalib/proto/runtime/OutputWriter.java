/*
 * Writes protobuf fields into a fixed buffer and computes the number of bytes each field will
 * take. A caller first adds up the computeSize results to allocate a buffer of exact size, then
 * writes the same fields in the same order. position only moves forward, and each single-byte or
 * raw write checks the remaining space. checkNoSpaceLeft then confirms that the buffer was filled
 * exactly.
 */
package io.tpa.tpalib.proto.runtime;

import java.io.IOException;
import java.nio.charset.Charset;

/**
 * Writes fields in the protobuf wire format into a byte array sized beforehand with the
 * computeSize methods. Each field is a varint tag (field number &lt;&lt; 3 | wire type) and its value:
 * varints for int, long and boolean, 8 little-endian bytes for double, a varint length and the
 * bytes for strings (UTF-8), byte arrays and nested messages.
 */
public class OutputWriter {
    /**
     * These wire types occupy the low three bits of each tag.
     */
    private static final int WIRETYPE_VARINT = 0;
    private static final int WIRETYPE_FIXED64 = 1;
    private static final int WIRETYPE_LENGTH_DELIMITED = 2;
    /**
     * write and computeSize both use this charset, so the counted length of a string matches the
     * written length.
     */
    private static final Charset UTF_8 = Charset.forName("UTF-8");

    private final byte[] buffer;
    /**
     * Index of the next byte to write; it equals buffer.length once the buffer is full.
     */
    private int position;

    public OutputWriter(byte[] buffer) {
        this.buffer = buffer;
    }

    /**
     * Thrown when a write does not fit into the buffer.
     */
    public static class WriteException extends IOException {
        public WriteException(String message) {
            super(message);
        }
    }

    public void write(int field, String value) throws WriteException {
        // The string is encoded here and again in computeSize; a null string throws
        // NullPointerException.
        write(field, value.getBytes(UTF_8));
    }

    public void write(int field, byte[] value) throws WriteException {
        writeTag(field, WIRETYPE_LENGTH_DELIMITED);
        writeVarint(value.length);
        writeRaw(value);
    }

    /**
     * Negative values are sign-extended to 64 bits, so they take 10 bytes.
     */
    public void write(int field, int value) throws WriteException {
        // Example: -1 widens to 0xFFFFFFFFFFFFFFFF, whose varint is nine bytes of 0xFF and then
        // 0x01.
        write(field, (long) value);
    }

    public void write(int field, long value) throws WriteException {
        writeTag(field, WIRETYPE_VARINT);
        writeVarint(value);
    }

    public void write(int field, boolean value) throws WriteException {
        // Written as the varint 0 or 1, always one byte, which matches the fixed 1 in computeSize.
        write(field, value ? 1L : 0L);
    }

    public void write(int field, double value) throws WriteException {
        writeTag(field, WIRETYPE_FIXED64);
        long bits = Double.doubleToLongBits(value);
        // Least significant byte first: shift i selects byte i, and the cast to byte in writeByte
        // keeps only its low 8 bits.
        for (int i = 0; i < 8; i++) {
            writeByte((int) (bits >>> (8 * i)));
        }
    }

    public void write(int field, MessageBase value) throws WriteException {
        writeTag(field, WIRETYPE_LENGTH_DELIMITED);
        // The nested size is computed again and stored in cachedSize. writeTo must then write
        // exactly that many bytes, or every later field shifts and the final check fails.
        writeVarint(value.cachedSize = value.getSerializedSize());
        value.writeTo(this);
    }

    public static int computeSize(int field, String value) {
        return computeSize(field, value.getBytes(UTF_8));
    }

    public static int computeSize(int field, byte[] value) {
        return tagSize(field) + varintSize(value.length) + value.length;
    }

    public static int computeSize(int field, int value) {
        // Widened before sizing, so a negative int counts as 10 bytes, as in write(int, int).
        return computeSize(field, (long) value);
    }

    public static int computeSize(int field, long value) {
        return tagSize(field) + varintSize(value);
    }

    public static int computeSize(int field, boolean value) {
        return tagSize(field) + 1;
    }

    public static int computeSize(int field, double value) {
        return tagSize(field) + 8;
    }

    public static int computeSize(int field, MessageBase value) {
        // The same size that write(int, MessageBase) computes and prefixes, so the two agree.
        int size = value.getSerializedSize();
        return tagSize(field) + varintSize(size) + size;
    }

    /**
     * Called after the whole message is written. It catches a computed size that was too large; a
     * size that was too small already fails in writeByte or writeRaw.
     */
    void checkNoSpaceLeft() throws WriteException {
        if (position != buffer.length) {
            throw new WriteException((buffer.length - position) + " bytes left unwritten");
        }
    }

    private static int tagSize(int field) {
        // The wire type bits never change the size, so they are left out. Example: field 1 gives
        // 8, one byte; field 16 gives 128, two bytes.
        return varintSize(field << 3);
    }

    private static int varintSize(long value) {
        int size = 1;
        // One byte per 7-bit group: the loop adds a byte while bits remain above the low 7.
        // Example: 300 needs 9 bits, so 2 bytes. The unsigned shift makes negative values stop at
        // 10.
        while ((value & ~0x7FL) != 0) {
            value >>>= 7;
            size++;
        }
        return size;
    }

    private void writeTag(int field, int wireType) throws WriteException {
        writeVarint((field << 3) | wireType);
    }

    private void writeVarint(long value) throws WriteException {
        // Low 7 bits first, with 0x80 set on every byte except the last. Example: 300 is written
        // as 0xAC and then 0x02.
        while ((value & ~0x7FL) != 0) {
            writeByte((int) ((value & 0x7F) | 0x80));
            value >>>= 7;
        }
        writeByte((int) value);
    }

    private void writeRaw(byte[] value) throws WriteException {
        // The check comes before the copy, so a failed write leaves position and the buffer
        // untouched.
        if (buffer.length - position < value.length) {
            throw new WriteException("Out of space writing " + value.length + " bytes");
        }
        System.arraycopy(value, 0, buffer, position, value.length);
        position += value.length;
    }

    private void writeByte(int value) throws WriteException {
        // A full buffer throws instead of overrunning the array; the bytes before it stay written.
        if (position == buffer.length) {
            throw new WriteException("Out of space at byte " + position);
        }
        buffer[position++] = (byte) value;
    }
}
