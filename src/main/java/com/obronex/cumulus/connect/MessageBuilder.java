package com.obronex.cumulus.connect;

import com.obronex.cumulus.mapping.PayloadCodec;

import java.io.ByteArrayOutputStream;
import java.util.Date;

/**
 * Builds a dominion message as a sequence of sections, each made of a
 * section type, a group, a 16-bit type and a length-prefixed value.
 */

public class MessageBuilder {

    private final ByteArrayOutputStream buffer;

    public MessageBuilder() {
        buffer = new ByteArrayOutputStream(200);
    }

    public int getVersion() {
        return 0;
    }

    public void addPayload(int group, int type, byte[] payload) {
        addPayloadRange(group, type, payload, 0, payload.length);
    }

    public void addPayloadRange(int group, int type, byte[] payload, int start, int length) {
        // Section layout is: section type, group, type as two bytes low byte first, then the value
        // length.
        buffer.write(0); // setsectionType to std array
        buffer.write(group & 0xFF);
        buffer.write(type & 0xFF);         // lsb
        buffer.write((type >> 8) & 0xFF);  // msb

        // A null or empty payload is written as a zero-length section with no value bytes.
        if (payload == null || length <= 0) {
            buffer.write(0); // no value
            return;
        }
        // This byte counts the length byte that follows plus the data, so 5 data bytes give 6 here
        // and then 5. Both bytes are cut to 8 bits, so data longer than 254 bytes gives wrong
        // lengths.
        buffer.write((length + 1) & 0xFF);
        buffer.write(length & 0xFF);
        buffer.write(payload, start, length);
    }


    public void addDateTime(int group, int type, Date date) {

        byte[] payload = PayloadCodec.encodeDate(date);

        // The date section must be exactly 6 bytes long; any other encoder result throws.
        if (payload.length != 6) {
            throw new RuntimeException("The datetime object was of length=" + payload.length);
        }

        buffer.write(0); // setsectionType to std array
        buffer.write(group & 0xFF);
        buffer.write(type & 0xFF);         // lsb
        buffer.write((type >> 8) & 0xFF);  // msb
        buffer.write(6);                        // len lsb
        buffer.write(payload, 0, 6);
    }

    public void addByte(int group, int type, int value) {
        buffer.write(0); // setsectionType to std array
        buffer.write(group & 0xFF);
        buffer.write(type & 0xFF);         // lsb
        buffer.write((type >> 8) & 0xFF);  // msb
        buffer.write(1);                        // len lsb
        buffer.write(value & 0xFF);
    }

    public void addShort(int group, int type, int value) {
        buffer.write(0); // setsectionType to std array
        buffer.write(group & 0xFF);
        buffer.write(type & 0xFF);         // lsb
        buffer.write((type >> 8) & 0xFF);  // msb
        buffer.write(2);                        // len lsb

        // Negative values are written in 16-bit two's complement, so -1 becomes 0xFFFF.
        if (value < 0) {
            value += 65536;
        }

        buffer.write(value & 0xFF);
        buffer.write((value >> 8) & 0xFF);
    }

    public void addInt(int group, int type, int value) {
        buffer.write(0); // setsectionType to std array
        buffer.write(group & 0xFF);
        buffer.write(type & 0xFF);        // lsb
        buffer.write((type >> 8) & 0xFF); // msb
        buffer.write(4);                        // len lsb
        // The four bytes are written low byte first.
        buffer.write(value & 0xFF);             // int1 lsb
        buffer.write((value >> 8) & 0xFF);      // int2 lsb
        buffer.write((value >> 16) & 0xFF);     // int3 lsb
        buffer.write((value >> 24) & 0xFF);     // int4 lsb
    }

    public void addEmpty(int group, int type) {
        // This is section type 1 with length 0 and no value, which is the form used for the ping.
        buffer.write(1); // setsectionType to bool section
        buffer.write(group & 0xFF);
        buffer.write(type & 0xFF);         // lsb
        buffer.write((type >> 8) & 0xFF);  // msb
        buffer.write(0);                        // len lsb
    }


    public byte[] toBytes() {
        byte[] bytes = buffer.toByteArray();
        return bytes;
    }
}
