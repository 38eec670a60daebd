/*
 * Protobuf-style message classes that serialize themselves through OutputWriter, with Event acting
 * as the envelope that Logger fills with one payload. Each message writes its fields by tag number
 * in writeTo, and getSerializedSize must add OutputWriter.computeSize for exactly the same fields
 * under the same conditions. Both methods skip default values (empty string, zero, false, null, or
 * an empty array), so a field left at its default adds nothing to the output. Constructors that
 * call reset or clear set those defaults and set cachedSize to -1. Every message also adds the
 * MessageBase contribution through super, after its own fields in writeTo and as the starting size
 * in getSerializedSize.
 */
package io.tpa.tpalib.proto;

import io.tpa.tpalib.proto.runtime.ByteConstants;
import io.tpa.tpalib.proto.runtime.MessageBase;
import io.tpa.tpalib.proto.runtime.OutputWriter;
import io.tpa.tpalib.proto.runtime.ProtoLocks;

import java.util.Arrays;

/**
 * All message classes are located in this outer/wrapper interface.
 */

public interface Messages {
    
    /**
     * Tag 1 holds appId, tag 2 holds sessionToken and tag 3 holds the repeated details entries.
     */
    public static final class SessionInfo extends MessageBase {
        public String appId;
        public String sessionToken;
        public KeyValue[] details;
        
        public SessionInfo() {
            reset();
        }
        
        public SessionInfo reset() {
            appId = "";
            sessionToken = "";
            // Uses the shared zero-length array instead of null, so the length checks in writeTo
            // and getSerializedSize see 0 and write nothing.
            details = KeyValue.getDefaultInstances();
            // Every reset and clear in this file sets cachedSize back to -1 together with the
            // fields.
            cachedSize = -1;
            return this;
        }
    
        @Override
        public void writeTo(OutputWriter output) throws OutputWriter.WriteException {
            if (!appId.equals("")) {
                output.write(1, appId);
            }
            if (!sessionToken.equals("")) {
                output.write(2, sessionToken);
            }
            // Each non-null element is written as its own tag-3 entry and null slots are skipped,
            // so the array [a, null, b] writes two entries.
            if (details != null && details.length > 0) {
                for (int i = 0; i < details.length; i++) {
                    KeyValue element = details[i];
                    if (element != null) {
                        output.write(3, element);
                    }
                }
            }
            // The base class output comes after this message's own fields.
            super.writeTo(output);
        }
    
        @Override
        protected int getSerializedSize() {
            // This must stay in step with writeTo: a field added to one method without the same
            // condition in the other makes the computed size disagree with the bytes written.
            int size = super.getSerializedSize();
            if (!appId.equals("")) {
                size += OutputWriter.computeSize(1, appId);
            }
            if (!sessionToken.equals("")) {
                size += OutputWriter.computeSize(2, sessionToken);
            }
            if (details != null && details.length > 0) {
                for (int i = 0; i < details.length; i++) {
                    KeyValue element = details[i];
                    if (element != null) {
                        size += OutputWriter.computeSize(3, element);
                    }
                }
            }
            return size;
        }
    }

    /**
     * installType 0 is the default and is not written, so only Logger's values 1 and 2 reach the
     * output.
     */
    public static final class InstallEvent extends MessageBase {
        public int installType;

        public InstallEvent() {
            reset();
        }

        public InstallEvent reset() {
            installType = 0;
            cachedSize = -1;
            return this;
        }

        @Override
        public void writeTo(OutputWriter output) throws OutputWriter.WriteException {
            if (installType != 0) {
                output.write(1, installType);
            }
            super.writeTo(output);
        }

        @Override
        protected int getSerializedSize() {
            int size = super.getSerializedSize();
            if (installType != 0) {
                    size += OutputWriter.computeSize(1, installType);
            }
            return size;
        }
    }

    /**
     * No constructor sets defaults here, so label and detail stay null until assigned. writeTo and
     * getSerializedSize call equals on both, so callers must set them before serializing.
     */
    public static final class Attribute extends MessageBase {
        public String label;
        public boolean enabled;

        // optional fields
        public String detail;

        @Override
        public void writeTo(OutputWriter output) throws OutputWriter.WriteException {
            if (!label.equals("")) {
                output.write(1, label);
            }
            // The boolean at tag 2 is written only when it is true, since false is the default.
            if (enabled) {
                output.write(2, enabled);
            }
            if (!detail.equals("")) {
                output.write(3, detail);
            }
            super.writeTo(output);
        }

        @Override
        protected int getSerializedSize() {
            int size = super.getSerializedSize();
            if (!label.equals("")) {
                    size += OutputWriter.computeSize(1, label);
            }
            if (enabled) {
                    size += OutputWriter.computeSize(2, enabled);
            }

            // optional fields
            if (!detail.equals("")) {
                size += OutputWriter.computeSize(3, detail);
            }
            return size;
        }
    }

    /**
     * Tags 1 to 3 hold packageName, installerId and sessionId, and each is written only when
     * non-empty.
     */
    public static final class Identity extends MessageBase {
        public String packageName;
        public String installerId;
        public String sessionId;

        public Identity() {
            reset();
        }

        public Identity reset() {
            packageName = "";
            installerId = "";
            sessionId = "";
            cachedSize = -1;
            return this;
        }

        @Override
        public void writeTo(OutputWriter output) throws OutputWriter.WriteException {
            if (!packageName.equals("")) {
                output.write(1, packageName);
            }
            if (!installerId.equals("")) {
                output.write(2, installerId);
            }
            if (!sessionId.equals("")) {
                output.write(3, sessionId);
            }
            super.writeTo(output);
        }

        @Override
        protected int getSerializedSize() {
            int size = super.getSerializedSize();
            if (!packageName.equals("")) {
                size += OutputWriter.computeSize(1, packageName);
            }
            if (!installerId.equals("")) {
                size += OutputWriter.computeSize(2, installerId);
            }
            if (!sessionId.equals("")) {
                size += OutputWriter.computeSize(3, sessionId);
            }
            return size;
        }
    }

    /**
     * No constructor sets defaults, so id and title must be assigned before serializing. items may
     * stay null because it is null-checked. Tag 4 is not used by this message.
     */
    public static final class Record extends MessageBase {
        // optional fields
        public String id;
        public String title;
        public KeyValue[] items;

        // optional fields
        public long timestamp;

        @Override
        public void writeTo(OutputWriter output) throws OutputWriter.WriteException {
            // optional fields
            if (!id.equals("")) {
                output.write(1, id);
            }
            if (!title.equals("")) {
                output.write(2, title);
            }
            if (items != null && items.length > 0) {
                for (int i = 0; i < items.length; i++) {
                    KeyValue element = items[i];
                    if (element != null) {
                        output.write(3, element);
                    }
                }
            }

            // optional fields
            if (timestamp != 0) {
                output.write(5, timestamp);
            }
            super.writeTo(output);
        }

        @Override
        protected int getSerializedSize() {
            // optional fields
            int size = super.getSerializedSize();
            if (!id.equals("")) {
                size += OutputWriter.computeSize(1, id);
            }
            if (!title.equals("")) {
                size += OutputWriter.computeSize(2, title);
            }
            if (items != null && items.length > 0) {
                for (int i = 0; i < items.length; i++) {
                    KeyValue element = items[i];
                    if (element != null) {
                        size += OutputWriter.computeSize(3, element);
                    }
                }
            }

            // optional fields
            if (timestamp != 0) {
                size += OutputWriter.computeSize(5, timestamp);
            }
            return size;
        }
    }
    
    /**
     * Tags 1 to 4 hold the four strings and tag 5 holds signature, which defaults to the shared
     * ByteConstants.EMPTY_BYTES array.
     */
    public static final class DeviceInfo extends MessageBase {
        // optional fields
        public String model;
        public String manufacturer;
        public String osVersion;
        public String appVersion;
        public byte[] signature;
        
        public DeviceInfo() {
            reset();
        }
        
        public DeviceInfo reset() {
            model = "";
            manufacturer = "";
            osVersion = "";
            appVersion = "";
            signature = ByteConstants.EMPTY_BYTES;
            cachedSize = -1;
            return this;
        }
        
        @Override
        public void writeTo(OutputWriter output) throws OutputWriter.WriteException {
            if (!model.equals("")) {
                output.write(1, model);
            }
            if (!manufacturer.equals("")) {
                output.write(2, manufacturer);
            }
            if (!osVersion.equals("")) {
                output.write(3, osVersion);
            }
            if (!appVersion.equals("")) {
                output.write(4, appVersion);
            }
            // Arrays.equals compares contents, so any zero-length signature is treated as empty,
            // not only the shared constant.
            if (!Arrays.equals(signature, ByteConstants.EMPTY_BYTES)) {
                output.write(5, signature);
            }
            super.writeTo(output);
        }
        
        @Override
        protected int getSerializedSize() {
            int size = super.getSerializedSize();
            if (!model.equals("")) {
                size += OutputWriter.computeSize(1, model);
            }
            if (!manufacturer.equals("")) {
                size += OutputWriter.computeSize(2, manufacturer);
            }
            if (!osVersion.equals("")) {
                size += OutputWriter.computeSize(3, osVersion);
            }
            if (!appVersion.equals("")) {
                size += OutputWriter.computeSize(4, appVersion);
            }
            if (!Arrays.equals(signature, ByteConstants.EMPTY_BYTES)) {
                size += OutputWriter.computeSize(5, signature);
            }
            return size;
        }
    }
    
    /**
     * key at tag 1 is written even when it is empty, unlike the other string fields in this file.
     * value at tag 2 is written only when it is non-empty.
     */
    public static final class KeyValue extends MessageBase {
        public String key;
        // optional fields
        public String value;
        
        @Override
        public void writeTo(OutputWriter output) throws OutputWriter.WriteException {
            output.write(1, key);
            // optional fields
            if (!value.equals("")) {
                output.write(2, value);
            }
            super.writeTo(output);
        }
        
        @Override
        protected int getSerializedSize() {
            int size = super.getSerializedSize();
            // The key size is added unconditionally to match writeTo, which always writes tag 1.
            size += OutputWriter.computeSize(1, key);
            // optional fields
            if (!value.equals("")) {
                size += OutputWriter.computeSize(2, value);
            }
            return size;
        }
        /**
         * volatile makes the double-checked initialization publish the finished array to other
         * threads. The lock is the shared ProtoLocks.LOCK, which DataBlob also uses.
         */
        private volatile static KeyValue[] cachedInstances;
        public static KeyValue[] getDefaultInstances() {
            // Double-checked lazy initialization of the shared empty array.
            if (cachedInstances == null) {
                synchronized (ProtoLocks.LOCK) {
                    if (cachedInstances == null) {
                        cachedInstances = new KeyValue[0];
                    }
                }
            }
            return cachedInstances;
        }
        
        public KeyValue() {
            clear();
        }
        
        public KeyValue clear() {
            key = "";
            value = "";
            cachedSize = -1;
            return this;
        }
    }
    
    /**
     * name at tag 1 is always written, even when empty. data at tag 2 is skipped when it has zero
     * length.
     */
    public static final class DataBlob extends MessageBase {
        // required fields
        public String name;
        
        // optional fields
        public byte[] data;
        
        @Override
        public void writeTo(OutputWriter output) throws OutputWriter.WriteException {
            // required fields
            output.write(1, name);
            // optional fields
            if (!Arrays.equals(data, ByteConstants.EMPTY_BYTES)) {
                output.write(2, data);
            }
            super.writeTo(output);
        }
        
        @Override
        protected int getSerializedSize() {
            // required fields
            int size = super.getSerializedSize();
            size += OutputWriter.computeSize(1, name);
            
            // optional fields
            if (!Arrays.equals(data, ByteConstants.EMPTY_BYTES)) {
                size += OutputWriter.computeSize(2, data);
            }
            return size;
        }
        /**
         * This is the same lazy shared-array pattern as KeyValue, guarded by the same lock.
         */
        private volatile static DataBlob[] cachedInstances;
        public static DataBlob[] getDefaultInstances() {
            // Double-checked lazy initialization of the shared empty array.
            if (cachedInstances == null) {
                synchronized (ProtoLocks.LOCK) {
                    if (cachedInstances == null) {
                        cachedInstances = new DataBlob[0];
                    }
                }
            }
            return cachedInstances;
        }
        
        public DataBlob() {
            clear();
        }
        
        public DataBlob clear() {
            name = "";
            data = ByteConstants.EMPTY_BYTES;
            cachedSize = -1;
            return this;
        }
    }
    
    /**
     * Tag 1 holds appId, tag 2 holds buildId, tag 3 holds the repeated KeyValue events and tag 4
     * holds the repeated DataBlob blobs. Null elements in either array are skipped.
     */
    public static final class Batch extends MessageBase {
        public String appId;
        
        // optional fields
        
        public String buildId;
        
        public KeyValue[] events;
        public DataBlob[] blobs;
        
        public Batch() {
            reset();
        }
        
        public Batch reset() {
            appId = "";
            buildId = "";
            // Both arrays start as shared zero-length instances, so a fresh Batch writes neither
            // tag 3 nor tag 4.
            events = KeyValue.getDefaultInstances();
            blobs = DataBlob.getDefaultInstances();
            cachedSize = -1;
            return this;
        }
        
        @Override
        public void writeTo(OutputWriter output) throws OutputWriter.WriteException {
            if (!appId.equals("")) {
                output.write(1, appId);
            }
            
            // optional fields
            if (!buildId.equals("")) {
                output.write(2, buildId);
            }
            
            if (events != null && events.length > 0) {
                for (int i = 0; i < events.length; i++) {
                    KeyValue element = events[i];
                    if (element != null) {
                        output.write(3, element);
                    }
                }
            }
            if (blobs != null && blobs.length > 0) {
                for (int i = 0; i < blobs.length; i++) {
                    DataBlob element = blobs[i];
                    if (element != null) {
                        output.write(4, element);
                    }
                }
            }
            super.writeTo(output);
        }
        
        @Override
        protected int getSerializedSize() {
            int size = super.getSerializedSize();
            if (!appId.equals("")) {
                size += OutputWriter.computeSize(1, appId);
            }
            // optional fields
            if (!buildId.equals("")) {
                size += OutputWriter.computeSize(2, buildId);
            }
            
            if (events != null && events.length > 0) {
                for (int i = 0; i < events.length; i++) {
                    KeyValue element = events[i];
                    if (element != null) {
                        size += OutputWriter.computeSize(3, element);
                    }
                }
            }
            if (blobs != null && blobs.length > 0) {
                for (int i = 0; i < blobs.length; i++) {
                    DataBlob element = blobs[i];
                    if (element != null) {
                        size += OutputWriter.computeSize(4, element);
                    }
                }
            }
            return size;
        }
    }

    /**
     * Has no fields of its own, so it contributes only the MessageBase output. Logger sets an
     * instance in an Event at tag 3 to end a session.
     */
    public static final class Heartbeat extends MessageBase {
        public Heartbeat() {
            reset();
        }

        public Heartbeat reset() {
            cachedSize = -1;
            return this;
        }
    }

    /**
     * Every payload field is optional. Logger sets one per event (sessionInfo, heartbeat, identity
     * or install), but writeTo writes each non-null field in tag order from 1 to 11.
     */
    public static final class Event extends MessageBase {
        // optional fields
        
        public DeviceInfo deviceInfo;
        public SessionInfo sessionInfo;
        public Heartbeat heartbeat;
        public Identity identity;
        public String eventName;
        public String category;
        public Batch batch;
        public double value;
        public Record record;
        public Attribute attribute;
        public InstallEvent install;
        
        public Event() {
            reset();
        }
        
        public Event reset() {
            // Nested messages default to null rather than empty instances, so an unset payload is
            // not written at all.
            deviceInfo = null;
            sessionInfo = null;
            heartbeat = null;
            identity = null;
            eventName = "";
            category = "";
            batch = null;
            value = 0;
            record = null;
            attribute = null;
            install = null;
            cachedSize = -1;
            return this;
        }
        
        @Override
        public void writeTo(OutputWriter output) throws OutputWriter.WriteException {
            // optional fields
            if (deviceInfo != null) {
                output.write(1, deviceInfo);
            }
            if (sessionInfo != null) {
                output.write(2, sessionInfo);
            }
            if (heartbeat != null) {
                output.write(3, heartbeat);
            }
            if (identity != null) {
                output.write(4, identity);
            }
            if (!eventName.equals("")) {
                output.write(5, eventName);
            }
            if (!category.equals("")) {
                output.write(6, category);
            }
            if (batch != null) {
                output.write(7, batch);
            }
            // The bit comparison skips only positive zero: -0.0 has different bits from 0.0 and is
            // written at tag 8. A NaN value is also written.
            if (Double.doubleToLongBits(value) != Double.doubleToLongBits(0)) {
                output.write(8, value);
            }
            if (record != null) {
                output.write(9, record);
            }
            if (attribute != null) {
                output.write(10, attribute);
            }
            if (install != null) {
                output.write(11, install);
            }
            super.writeTo(output);
        }
        
        @Override
        protected int getSerializedSize() {
            // optional fields
            int size = super.getSerializedSize();
            // This mirrors writeTo field by field. Each nested message adds its own computeSize,
            // which includes that message's own serialized size.
            if (deviceInfo != null) {
                size += OutputWriter.computeSize(1, deviceInfo);
            }
            if (sessionInfo != null) {
                size += OutputWriter.computeSize(2, sessionInfo);
            }
            if (heartbeat != null) {
                size += OutputWriter.computeSize(3, heartbeat);
            }
            if (identity != null) {
                size += OutputWriter.computeSize(4, identity);
            }
            if (!eventName.equals("")) {
                size += OutputWriter.computeSize(5, eventName);
            }
            if (!category.equals("")) {
                size += OutputWriter.computeSize(6, category);
            }
            if (batch != null) {
                size += OutputWriter.computeSize(7, batch);
            }
            if (Double.doubleToLongBits(value) != Double.doubleToLongBits(0)) {
                size += OutputWriter.computeSize(8, value);
            }
            if (record != null) {
                size += OutputWriter.computeSize(9, record);
            }
            if (attribute != null) {
                size += OutputWriter.computeSize(10, attribute);
            }
            if (install != null) {
                size += OutputWriter.computeSize(11, install);
            }
            return size;
        }
    }

}
