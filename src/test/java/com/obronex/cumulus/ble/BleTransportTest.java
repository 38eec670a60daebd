/*
 * Drives BleTransport against Robolectric's Bluetooth shadows, with no real radio. The setup
 * grants the Bluetooth permissions and answers the transport's LE scan with one named device. It
 * gives the resulting GATT connection a single write-and-notify characteristic, then waits until
 * the listener reports the link as up. Outgoing bytes are seen through a wrapper callback that
 * copies each written chunk into writes before passing the write to the transport's own callback;
 * incoming bytes are injected by setting the characteristic value and calling that callback
 * directly. The frame and crc16 helpers build the thermostat's side of the protocol on their own,
 * so the transport's framing is checked against a second implementation, and timers only advance
 * when idle moves the main looper's clock.
 */
package com.obronex.cumulus.ble;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/**
 * The serial frames between phone and thermostat over Robolectric's Bluetooth shadows: 0x5A, sequence,
 * length LE, payload, CRC-16/Modbus LE, 0x00; at most 20 bytes per write; resent until acked.
 */
@RunWith(RobolectricTestRunner.class)
public class BleTransportTest {
    /**
     * Payloads delivered through onPacket, in arrival order.
     */
    private final List<byte[]> packets = new ArrayList<>();
    /**
     * One entry per write callback, so one per chunk; each value is cloned so that later writes to
     * the same characteristic cannot alter entries already recorded.
     */
    private final List<byte[]> writes = new ArrayList<>();
    private boolean connected;
    private BleTransport transport;
    private BluetoothGatt gatt;
    private BluetoothGattCharacteristic serial;
    /**
     * The transport's own GATT callback, kept so the wrapper and notify can still reach it after
     * the shadow's callback has been replaced.
     */
    private BluetoothGattCallback manager;

    @Before
    public void connect() {
        Context app = RuntimeEnvironment.getApplication();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.BLUETOOTH_SCAN);
        BluetoothAdapter adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        adapter.enable();
        transport = new BleTransport(new BleTransport.BleListener() {
            public void onPacket(byte[] packet) { packets.add(packet); }
            public void onConnected() { connected = true; }
            public void onDisconnected() { }
            public void onScanTimeout() { }
        });
        transport.start();

        // The scan result is fed through the single LE scan callback the transport registered in
        // start; the test expects the transport to open a GATT connection to this device, which
        // getBluetoothGatts().get(0) then picks up.
        BluetoothDevice device = adapter.getRemoteDevice("00:11:22:33:44:55");
        shadowOf(device).setName("OBRONEX ICON");
        shadowOf(adapter).getSingleLeScanCallback().onLeScan(device, -40, new byte[0]);
        gatt = shadowOf(device).getBluetoothGatts().get(0);

        // the thermostat's serial service: one characteristic that takes writes and notifies
        BluetoothGattService service = new BluetoothGattService(UUID.randomUUID(), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        serial = new BluetoothGattCharacteristic(UUID.randomUUID(),
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        service.addCharacteristic(serial);
        // Registered before notifyConnection so the service is already there when the transport
        // discovers services after connecting.
        shadowOf(gatt).addDiscoverableService(service);
        // The shadow's current callback is the transport's; the wrapper below takes its place,
        // forwards to it and records writes, but does not forward onCharacteristicChanged, which
        // is why notify calls manager directly.
        manager = shadowOf(gatt).getGattCallback();
        shadowOf(gatt).setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int state) {
                manager.onConnectionStateChange(g, status, state);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                manager.onServicesDiscovered(g, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                writes.add(c.getValue().clone());
                manager.onCharacteristicWrite(g, c, status);
            }
        });
        // Drives the connection callback; the 500 ms idle lets service discovery and the
        // onConnected report run before the assertion.
        shadowOf(gatt).notifyConnection(device.getAddress());
        idle(500);
        assertTrue(connected);
    }

    @Test
    public void packetIsFramedAndWrittenInChunksOfTwenty() {
        // 27 payload bytes framed give 1 + 1 + 2 + 27 + 2 + 1 = 34 bytes, which at 20 bytes per
        // write is one chunk of 20 and one of 14.
        byte[] payload = new byte[27];
        Arrays.fill(payload, (byte) 0x11);
        transport.send(payload);
        idle(100);

        assertEquals(Arrays.asList(20, 14), lengths());
        byte[] frame = sent();
        assertEquals(0x5A, frame[0]);
        // The first frame after connecting carries sequence number 2; the resend test sees the
        // next one as 3.
        assertEquals(2, frame[1]);
        assertEquals(27, frame[2] + (frame[3] << 8));
        assertArrayEquals(payload, Arrays.copyOfRange(frame, 4, 31));
        // The CRC covers marker, sequence, length and payload, bytes 0 to 30, and is stored low
        // byte first in bytes 31 and 32.
        int crc = crc16(frame, 31);
        assertEquals(crc & 0xFF, frame[31] & 0xFF);
        assertEquals(crc >> 8, frame[32] & 0xFF);
        assertEquals(0, frame[33]);
    }

    @Test
    public void packetIsResentUntilItsAckArrives() {
        // A one-byte payload makes an 8-byte frame, so each frame is one write; seeing only one
        // write after both sends shows the second packet waits while the first is unacknowledged.
        transport.send(new byte[]{1});
        transport.send(new byte[]{2});
        idle(100);
        assertEquals(1, writes.size());

        // an ack for another sequence number changes nothing: after 500 ms the packet goes again
        notify(frame(0x80 | 7, new byte[0]));
        idle(600);
        assertEquals(2, writes.size());
        assertArrayEquals(writes.get(0), writes.get(1));

        // An ack header is 0x80 plus the acknowledged sequence number; acking 2 releases the
        // queued packet, which goes out as sequence 3 with its payload byte 2 at index 4.
        notify(frame(0x80 | 2, new byte[0]));
        idle(100);
        assertEquals(3, writes.size());
        assertEquals(3, writes.get(2)[1]);
        assertEquals(2, writes.get(2)[4]);
    }

    @Test
    public void receivedFramesAreReassembledAndCrcChecked() {
        byte[] good = frame(5, new byte[]{9, 8, 7});
        byte[] bad = frame(6, new byte[]{1, 1, 1});
        // Each frame here is 10 bytes, and byte 7 is the low CRC byte, so flipping its lowest bit
        // breaks the check and bad must be dropped.
        bad[7] ^= 0x01;
        // noise before the first frame, the good frame split over two notifications
        notify(concat(new byte[]{0x33, 0x44}, Arrays.copyOf(good, 5)));
        notify(concat(Arrays.copyOfRange(good, 5, good.length), bad));
        idle(100);

        // Only good gets through: the leading noise is skipped and its two halves are joined
        // across notifications.
        assertEquals(1, packets.size());
        assertArrayEquals(new byte[]{9, 8, 7}, packets.get(0));
    }

    @Test
    public void aScanThatFindsNoThermostatStopsAndReportsTheTimeout() {
        final boolean[] timedOut = new boolean[1];
        // A second transport whose scan is never answered.
        new BleTransport(new BleTransport.BleListener() {
            public void onPacket(byte[] packet) { }
            public void onConnected() { }
            public void onDisconnected() { }
            public void onScanTimeout() { timedOut[0] = true; }
        }).start();
        // Fifteen seconds of looper time is enough for the scan timeout to fire.
        idle(15000);

        assertTrue(timedOut[0]);
        BluetoothAdapter adapter = ((BluetoothManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        // No LE scan callback left registered shows the timed-out scan was stopped.
        assertTrue(shadowOf(adapter).getLeScanCallbacks().isEmpty());
    }

    /**
     * Goes straight to the transport's callback because the wrapper set in connect does not
     * forward onCharacteristicChanged; the 10 ms idle runs whatever the transport posts in
     * response.
     */
    private void notify(byte[] value) {
        serial.setValue(value);
        manager.onCharacteristicChanged(gatt, serial);
        idle(10);
    }

    /** A frame as the thermostat sends it, in the phone's own format with the trailing zero. */
    private static byte[] frame(int header, byte[] payload) {
        // The size is 4 header bytes, the payload, 2 CRC bytes and the trailing zero left by array
        // initialisation. Only the low length byte is set, so frame[3] stays 0 and payloads must
        // stay under 256 bytes; payload {9, 8, 7} gives 10 bytes with the CRC at 7 and 8.
        byte[] frame = new byte[7 + payload.length];
        frame[0] = 0x5A;
        frame[1] = (byte) header;
        frame[2] = (byte) payload.length;
        System.arraycopy(payload, 0, frame, 4, payload.length);
        int crc = crc16(frame, 4 + payload.length);
        frame[4 + payload.length] = (byte) crc;
        frame[5 + payload.length] = (byte) (crc >> 8);
        return frame;
    }

    /** CRC-16/Modbus: reflected polynomial 0xA001, initial value 0xFFFF. */
    private static int crc16(byte[] data, int length) {
        int crc = 0xFFFF;
        for (int i = 0; i < length; i++) {
            // Each byte is folded into the low 8 bits and then shifted out one bit at a time,
            // xoring in 0xA001 whenever the bit shifted out is 1, so the result stays within 16
            // bits.
            crc ^= data[i] & 0xFF;
            for (int bit = 0; bit < 8; bit++) {
                crc = (crc & 1) != 0 ? (crc >> 1) ^ 0xA001 : crc >> 1;
            }
        }
        return crc;
    }

    private List<Integer> lengths() {
        List<Integer> lengths = new ArrayList<>();
        for (byte[] write : writes) {
            lengths.add(write.length);
        }
        return lengths;
    }

    /**
     * Joins all recorded chunks in order; this only means one frame while writes holds a single
     * frame, as in the framing test.
     */
    private byte[] sent() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] write : writes) {
            out.write(write, 0, write.length);
        }
        return out.toByteArray();
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] out = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, out, a.length, b.length);
        return out;
    }

    /**
     * Advances the main looper's clock by millis and runs the tasks due by then, which is how the
     * transport's delays and resend timers fire in these tests.
     */
    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
