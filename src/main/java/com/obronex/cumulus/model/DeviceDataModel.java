/*
 * Parses byte payloads made of records with a domain byte, a 16-bit little-endian key, a size byte
 * and that many value bytes. Each value is stored as a copy in a sparse map under a combined
 * domain/key integer. A separate set records known keys, which come from stored values or from
 * markKnown. clear() empties only that set. forEachKnown walks the known keys, where the value can
 * be null for a key that was only marked, and forEachValue walks the stored values.
 */
package com.obronex.cumulus.model;

import android.util.Log;
import android.util.SparseArray;
import android.util.SparseBooleanArray;

import com.obronex.cumulus.model.device.FormatUtils;

/**
 * Responsible for holding received application key / value data from the device.
 */
public class DeviceDataModel {
    private int byteCount = 0;
    private SparseArray<byte[]> values;
    private SparseBooleanArray knownKeys;

    public DeviceDataModel() {
        values = new SparseArray<>(128);
        knownKeys = new SparseBooleanArray(128);
    }

    public void receive(byte[] payload, int index) {
        // Counts bytes from the start offset, including a truncated tail that parseRecord then
        // discards.
        byteCount += payload.length - index;
        while (index < payload.length) {
            // parseRecord returns the offset of the next record, or payload.length for a malformed
            // record, which ends the loop; each record advances at least 4 bytes.
            index = parseRecord(payload, index);
        }
        Log.d("DeviceDataModel", "BytesReceivedCount=" + byteCount);
    }

    public int parseRecord(byte[] payload, int index) {
        if (index < 0 || payload.length - index < 4) {
            Log.w("DeviceDataModel", "Truncated record header at " + index + ", length " + payload.length);
            return payload.length;
        }
        // Bytes 02 34 12 01 07 give domain 2, key 0x1234 (4660), size 1 and value 7, and the next
        // index is 5.
        byte rawDomainId = payload[index++];
        int domainId = (int) rawDomainId & (0xFF);
        int key = 0;
        key |= payload[index++] & 0xFF;
        key |= (payload[index++] & 0xFF) << 8;
        int valueSize = payload[index++] & 0xFF;
        if (valueSize > payload.length - index) {
            Log.w("DeviceDataModel", "Truncated record value: " + domainId + ", " + key + ": " + valueSize
                    + " exceeds remaining " + (payload.length - index));
            return payload.length;
        }

        Log.d("DeviceDataModel", domainId + ", " + key + ": " + valueSize + ". " + formatValue(payload, index, valueSize));

        // The raw signed byte is passed; toKey masks it with 0xFF, so it maps to the same key as
        // the unsigned domainId.
        storeValue(rawDomainId, key, payload, index, valueSize);
        index += valueSize;
        return index;
    }

    private String formatValue(byte[] payload, int index, int valueSize) {
        if (valueSize == 1) {
            return Integer.toString(payload[index] & 0xFF);
        } else if (valueSize == 2) {
            return Integer.toString((payload[index] & 0xFF) + ((payload[index + 1] & 0xFF) << 8));
        } else {
            return FormatUtils.toHex(payload, index, valueSize);
        }
    }

    public void storeValue(int domainId, int key, byte[] data, int index, int size) {
        int dataKey = toKey(domainId, key);
        byte[] value = new byte[size];
        System.arraycopy(data, index, value, 0, size);
        values.put(dataKey, value);
        knownKeys.put(dataKey, true);
    }

    private int toKey(int domainId, int key) {
        int result = 0;
        // The domain goes in bits 16 to 23 and the key in bits 0 to 15, so domain 2 with key
        // 0x1234 gives 0x021234.
        result |= (domainId & 0xFF) << 16;
        result |= (key & 0xFFFF);
        return result;
    }

    public void markKnown(int domainId, int key) {
        int dataKey = toKey(domainId, key);
        knownKeys.put(dataKey, true);
    }

    public void forEachKnown(DeviceDataVisitor visitor) {
        for (int i = 0; i < knownKeys.size(); i++) {
            int dataKey = knownKeys.keyAt(i);
            int domainId = (dataKey >> 16) & 0xFF;
            int key = dataKey & (0xFFFF);
            // This is null for keys added by markKnown without a stored value.
            byte[] value = values.get(dataKey);
            visitor.visit(domainId, key, value);
        }
    }

    public void forEachValue(DeviceDataVisitor visitor) {
        for (int i = 0; i < values.size(); i++) {
            int dataKey = values.keyAt(i);
            int domainId = (dataKey >> 16) & 0xFF;
            int key = dataKey & (0xFFFF);
            byte[] value = values.get(dataKey);
            visitor.visit(domainId, key, value);
        }
    }

    public boolean isKnown(int domainId, int key) {
        int dataKey = toKey(domainId, key);
        return knownKeys.indexOfKey(dataKey) > -1;
    }

    public void clear() {
        // Stored values are kept, so getValue, forEachValue and size still see them.
        knownKeys.clear();
    }

    public interface DeviceDataVisitor {
        void visit(int domainId, int key, byte[] data);
    }

    public byte[] getValue(int domainId, int key) {
        int dataKey = toKey(domainId, key);
        return values.get(dataKey);
    }

    public int size() {
        return values.size();
    }
}
