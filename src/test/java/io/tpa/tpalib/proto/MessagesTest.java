package io.tpa.tpalib.proto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.google.protobuf.ByteString;
import com.google.protobuf.UnknownFieldSet;

import io.tpa.tpalib.proto.runtime.MessageBase;

import org.junit.Test;

public class MessagesTest {

    private static UnknownFieldSet nested(UnknownFieldSet message, int field) throws Exception {
        return UnknownFieldSet.parseFrom(message.getField(field).getLengthDelimitedList().get(0));
    }

    /** protobuf-java reads what the runtime writes: tags, varints, doubles, strings, bytes, nesting. */
    @Test
    public void anEventIsWrittenInTheProtobufWireFormat() throws Exception {
        Messages.Event event = new Messages.Event();
        event.sessionInfo = new Messages.SessionInfo();
        event.sessionInfo.appId = "install-1";
        Messages.KeyValue detail = new Messages.KeyValue();
        detail.key = "model";
        detail.value = "Pixel ä";
        event.sessionInfo.details = new Messages.KeyValue[]{detail, null};
        event.heartbeat = new Messages.Heartbeat();
        event.install = new Messages.InstallEvent();
        event.install.installType = -2;
        event.value = 1.5;
        event.deviceInfo = new Messages.DeviceInfo();
        event.deviceInfo.signature = new byte[]{1, 2, (byte) 0xFF};

        UnknownFieldSet fields = UnknownFieldSet.parseFrom(MessageBase.toByteArray(event));

        UnknownFieldSet session = nested(fields, 2);
        assertEquals("install-1", session.getField(1).getLengthDelimitedList().get(0).toStringUtf8());
        assertFalse(session.hasField(2)); // an empty string is not written
        assertEquals(1, session.getField(3).getLengthDelimitedList().size()); // nor a null element
        assertEquals("Pixel ä", nested(session, 3).getField(2).getLengthDelimitedList().get(0).toStringUtf8());
        assertEquals(ByteString.EMPTY, fields.getField(3).getLengthDelimitedList().get(0));
        assertEquals(Long.valueOf(-2), nested(fields, 11).getField(1).getVarintList().get(0));
        assertEquals(Long.valueOf(Double.doubleToLongBits(1.5)), fields.getField(8).getFixed64List().get(0));
        assertArrayEquals(new byte[]{1, 2, (byte) 0xFF}, nested(fields, 1).getField(5).getLengthDelimitedList().get(0).toByteArray());
        assertFalse(fields.hasField(5));
    }
}
