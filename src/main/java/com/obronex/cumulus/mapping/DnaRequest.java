/*
 * Wraps the inherited RequestBuilder setters in one shared instance that logs each write before
 * delegating. Each setter logs the attribute name and a readable label for the target group from
 * describeValue, then passes the attribute's numeric code to the matching super method.
 */
package com.obronex.cumulus.mapping;

import android.util.Log;

import com.obronex.cumulus.model.device.FormatUtils;

/**
 * Packet Request builder for Dna protocol
 */

public class DnaRequest extends RequestBuilder {

    /**
     * Created eagerly at class load; the private constructor keeps this the only instance, reached
     * through package-private getInstance.
     */
    private static DnaRequest instance = new DnaRequest();

    static DnaRequest getInstance() {
        return instance;
    }

    /**
     * Range checks run before the enum scan, so an id inside a range is shown relative to its
     * start: ROOM_FIRST.code + 3 gives ROOM(3), and ROOM_FIRST itself gives ROOM(0) rather than
     * its name. Ids matching no range or constant fall back to the plain number.
     */
    private String describeValue(int id) {
        if (DnaSchema.ConfigGroup.ROOM_FIRST.code <= id && id <= DnaSchema.ConfigGroup.ROOM_LAST.code) {
            id = id - DnaSchema.ConfigGroup.ROOM_FIRST.code;
            return "ROOM(" + id + ")";
        }

        if (DnaSchema.ConfigGroup.RAIL_FIRST.code <= id && id <= DnaSchema.ConfigGroup.RAIL_LAST.code) {
            id = id - DnaSchema.ConfigGroup.RAIL_FIRST.code;
            return "RAIL(" + id + ")";
        }

        if (DnaSchema.ConfigGroup.OUTPUT_FIRST.code <= id && id <= DnaSchema.ConfigGroup.OUTPUT_LAST.code) {
            id = id - DnaSchema.ConfigGroup.OUTPUT_FIRST.code;
            return "OUTPUT(" + id + ")";
        }

        for (DnaSchema.ConfigGroup p : DnaSchema.ConfigGroup.values()) {
            if (p.code == id) {
                return p.name();
            }
        }

        return "" + id;
    }

    private DnaRequest() {
    }

    void setTemperature(String dnaId, int groupId, DnaSchema.Attribute attr, double value) {
        Log.d("DnaRequest", "setTemperature: " + describeValue(groupId) + "," + attr.name() + " = " + value);
        super.setTemperature(dnaId, groupId, attr.code, value);
    }

    void setByte(String dnaId, int i, DnaSchema.Attribute attr, byte b) {
        // Masking with 0xFF logs the byte as unsigned, so (byte) -1 shows as 255.
        Log.d("DnaRequest", "SetByte: " + describeValue(i) + "," + attr.name() + " = " + (b & 0xFF));
        super.setByte(dnaId, i, attr.code, b);

    }

    void setString(String dnaId, int i, DnaSchema.Attribute attr, String name) {
        Log.d("DnaRequest", "SetString: " + describeValue(i) + "," + attr.name() + " = " + name);
        super.setString(dnaId, i, attr.code, name);
    }

    void setByteArray(String dnaId, int i, DnaSchema.Attribute priorityBandsAttr, byte[] data) {
        Log.d("DnaRequest", "setByteArray: " + describeValue(i) + "," + priorityBandsAttr.name() + " = " + FormatUtils.toHex(data));
        super.setByteArray(dnaId, i, priorityBandsAttr.code, data);
    }

    void setByteArrayForType(String packetId, DnaSchema.ConfigGroup type, DnaSchema.Attribute attr, byte[] data) {
        // The group's own code serves as the id, and calling this class's setByteArray rather than
        // super keeps the write logged.
        this.setByteArray(packetId, type.code, attr, data);
    }

}
