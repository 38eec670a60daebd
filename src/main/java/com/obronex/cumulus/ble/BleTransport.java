/*
 * Frames byte payloads for a BLE link, sends them in 20-byte writes one frame at a time, and
 * reassembles and checks frames arriving from the link. send() queues a framed packet, and
 * sendRunnable drains the queue chunk by chunk as write results and peer acks arrive.
 * parseRunnable splits the receive buffer into frames, passes data frames to the listener and uses
 * ack frames to release the frame in flight. start() scans for a device by name and hands it to
 * BleManager, whose callbacks onReady, onWriteResult, onDataReceived and onDisconnected drive the
 * rest. Most queue, buffer and send state is touched from runnables on the main-looper handler,
 * which also delivers every listener callback.
 */
package com.obronex.cumulus.ble;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.obronex.cumulus.app.AppLogger;
import com.obronex.cumulus.app.CumulusApplication;
import com.obronex.cumulus.model.device.FormatUtils;

import java.util.ArrayList;
import java.util.Arrays;

public class BleTransport implements BleManager.BleCallback
{
    /**
     * Receives events from this transport; every call is made from a runnable on the main-looper
     * handler, and onPacket gets only the payload, without marker, sequence, length or CRC.
     */
    public static interface BleListener {
        void onPacket(byte[] packet);
        void onConnected();
        void onDisconnected();
        void onScanTimeout();
    }

    private BleListener listener;
    private BluetoothAdapter adapter;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Frame currently being sent or awaiting its ack; null when nothing is in flight. Its byte 1
     * is the sequence number an ack must echo.
     */
    private byte[] currentPacket = null;
    private ArrayList<byte[]> packetQueue = new ArrayList<>();
    /**
     * Next sequence number; nextSequence keeps the returned values within 0..127 so they fit the
     * seven low bits of an ack header.
     */
    private byte sequence = 2;
    /**
     * Bytes received but not yet parsed; receiveLength counts the valid prefix, and parsed frames
     * are shifted out from the front.
     */
    private byte[] receiveBuffer = new byte[8096];
    private int receiveLength = 0;
    /**
     * Index of the next byte of currentPacket to write; equal to its length once every chunk has
     * been accepted.
     */
    private int sendOffset = 0;
    /**
     * Set by onReady and cleared by onDisconnected or a new scan; sendRunnable writes nothing
     * while it is false, so frames queued earlier wait.
     */
    private boolean started = false;
    private BleManager transport;

    public BleTransport(BleListener listener)
    {
        this.listener = listener;
    }

    private Runnable parseRunnable = new Runnable() {
        @Override
        public void run()
        {
            // Loops while more than six bytes are buffered (marker, sequence, two length bytes,
            // two CRC bytes), consuming one frame or one resync per pass and stopping when a frame
            // is only partly received.
            while (receiveLength > 6)
            {
                // Every frame starts with 0x5A; anything else in front, such as a byte left after
                // a previous frame's CRC, is dropped up to the next 0x5A.
                if (receiveBuffer[0] != 0x5A)
                {
                    resyncReceiveBuffer();
                    continue;
                }
                byte header = receiveBuffer[1];
                // Payload length is little-endian: bytes 03 01 give 3 + (1 << 8) = 259.
                int expected = (receiveBuffer[2] & 0xFF) + ((receiveBuffer[3] & 0xFF) << 8);

                // A length of 1024 or more is treated as a false marker; resync drops this 0x5A
                // and searches further, which also keeps the CRC indices inside the 8096-byte
                // buffer.
                if (expected >= 1024)
                {
                    AppLogger.logInfo("CloudioBle", "Too long packet 2 header found. length=" + expected);
                    resyncReceiveBuffer();
                    continue;
                }
                if (expected < 1024)
                {
                    // Example: 5A 07 02 00 AA BB c0 c1 has expected 2, so the frame is 8 bytes,
                    // the CRC is read from bytes 6 and 7 and computed over bytes 0..5, and the
                    // payload is AA BB.
                    int packetLength = 6 + expected;
                    if (receiveLength >= packetLength)
                    {
                        int crc = (receiveBuffer[4 + expected] & 0xFF) + ((receiveBuffer[5 + expected] & 0xFF) << 8);
                        int calculated = crc16(receiveBuffer, 4 + expected);

                        // On a bad CRC the frame is not removed as a whole; resync drops only up
                        // to the next 0x5A, since the length field may itself be corrupt.
                        if (crc != calculated)
                        {
                            resyncReceiveBuffer();
                            AppLogger.logInfo("CloudioBle", "CRC mismatch for package.");
                        }
                        else
                        {
                            byte[] packet = Arrays.copyOfRange(receiveBuffer, 4, 4 + expected);
                            // The high bit of the sequence byte marks an ack; it is accepted only
                            // when every byte of the frame in flight was written and its low seven
                            // bits equal that frame's sequence.
                            if ((header & 0x80) != 0)
                            {
                                if (!isCurrentPacketSent() || (header & 0x7F) != currentPacket[1])
                                {
                                    AppLogger.logInfo("CloudioBle", "Unexpected ack (" + (header & 0x7F) + "): " + FormatUtils.toHex(receiveBuffer, 0, packetLength));
                                }
                                else
                                {
                                    AppLogger.logInfo("CloudioBle", "Received ack for: " + (currentPacket[1] & 0xFF));
                                    // Clearing currentPacket lets sendRunnable take the next
                                    // queued frame and makes a pending retryRunnable do nothing.
                                    currentPacket = null;
                                    scheduleSend();
                                }
                            }
                            else
                            {
                                AppLogger.logInfo("CloudioBle", "Package received: " + FormatUtils.toHex(packet));
                                // A throwing listener must not stop parsing; the frame is still
                                // consumed below.
                                try
                                {
                                    listener.onPacket(packet);
                                }
                                catch (Exception ex)
                                {
                                    AppLogger.logError("CloudioBle", "Package parsing error from listener!", ex);
                                }
                            }
                            // Shifts the remaining bytes to the front; data frames and acks,
                            // matched or not, are all removed here.
                            System.arraycopy(receiveBuffer, packetLength, receiveBuffer, 0, receiveLength - packetLength);
                            receiveLength -= packetLength;
                        }
                    }
                    else
                    {
                        break;
                    }
                }
            }
        }
    };

    /**
     * Drops byte 0 and everything up to the next 0x5A. Example: buffer 00 11 5A 22 with length 4
     * becomes 5A 22 with length 2.
     */
    private void resyncReceiveBuffer()
    {
        // search for next header
        for(int i = 1; i < receiveLength; ++i)
        {
            if (receiveBuffer[i] == 0x5A)
            {
                // found. copy rest of the bytes to buffer and return
                System.arraycopy(receiveBuffer, i, receiveBuffer, 0, receiveLength - i);
                receiveLength -= i;
                return;
            }
        }
        // no header found, clear
        receiveLength = 0;
    }


    /**
     * Fires 500 ms after the last chunk of a frame was written; if no ack has cleared
     * currentPacket by then, the whole frame is written again from offset 0, which schedules
     * another retry, repeating until an ack arrives or the state is reset.
     */
    private Runnable retryRunnable = new Runnable() {
        @Override
        public void run()
        {
            if (isCurrentPacketSent())
            {
                AppLogger.logInfo("CloudioBle", "Retrying send...");
                sendOffset = 0;
                scheduleSend();
            }
        }
    };

    /**
     * True only once every byte of the frame in flight has been written, which is when an ack is
     * accepted and a retry may start.
     */
    private boolean isCurrentPacketSent()
    {
        return currentPacket != null && sendOffset >= currentPacket.length;
    }

    /**
     * True when no frame is in flight and none is queued; a frame stays in flight until its ack
     * arrives, not merely until it is written.
     */
    public boolean isIdle()
    {
        return currentPacket == null && packetQueue.isEmpty();
    }

    /**
     * Scanning through startLeScan needs API level 18, so older devices fail at once with an
     * exception.
     */
    public void start()
    {
        if (Build.VERSION.SDK_INT < 18)
        {
            throw new IllegalStateException("Not allowed for devicec <= 18");
        }

        startScan();
    }

    /**
     * Runs 10 seconds after the scan began: ends the scan and reports a timeout only if no
     * matching device got as far as a started connect.
     */
    private Runnable stopScanRunnable = new Runnable() {
        @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
        @Override
        public void run()
        {
            adapter.stopLeScan(scanCallback);
            synchronized(connecting)
            {
                if (!connecting[0])
                {
                    listener.onScanTimeout();
                }
            }
        }
    };

    private BluetoothAdapter.LeScanCallback scanCallback;
    /**
     * One-element array so the scan callback and timeout runnable share a flag and a fixed lock
     * object; it becomes true once a connect was started for this scan.
     */
    private boolean[] connecting = new boolean[1];

    /**
     * Resets send state, then scans; each result whose name matches, ignoring case, tries
     * initialize and connect under the lock, so repeated results of the same scan cannot start a
     * second connection. A disabled adapter returns with no scan and no timeout callback.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    private void startScan()
    {
        BluetoothManager manager = (BluetoothManager)CumulusApplication.getInstance().getSystemService(Context.BLUETOOTH_SERVICE);
        adapter = manager.getAdapter();

        if (adapter.isEnabled() == false)
        {
            return;
        }
        awaitingAck = false;
        currentPacket = null;

        started = false;
        packetQueue.clear();
        connecting[0] = false;

        transport = BleManager.getInstance();
        scanCallback = new BluetoothAdapter.LeScanCallback() {
            @Override
            public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord)
            {
                AppLogger.logInfo("CloudioBle", "Found: " + device.getName() + ", " + device.getAddress());
                if ("OBRONEX ICON".equalsIgnoreCase(device.getName()))
                {
                    synchronized(connecting) {
                        if (connecting[0]) {
                            AppLogger.logInfo("CloudioBle", "Already connecting");
                            return;
                        }
                        // On either failure the scan keeps running, so a later result for the
                        // device can try again.
                        if (!transport.initialize(BleTransport.this)) {
                            transport.disconnect();
                            AppLogger.logInfo("CloudioBle", "Unable to initialize");
                            return;
                        }
                        if (!transport.connect(device.getAddress())) {
                            transport.disconnect();
                            AppLogger.logInfo("CloudioBle", "Unable to connect");
                            return;
                        }
                        // The scan is stopped only after connect was accepted.
                        adapter.stopLeScan(this);
                        connecting[0] = true;
                        AppLogger.logInfo("CloudioBle", "Started connect");
                    }
                }
            }
        };
        adapter.startLeScan(scanCallback);
        mainHandler.postDelayed(stopScanRunnable, 10000);
    }

    /**
     * Ends any scan, cancels the pending timeout so onScanTimeout cannot fire afterwards, and
     * disconnects.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    public void stop()
    {
        if(adapter != null)
        {
            adapter.stopLeScan(scanCallback);
        }
        mainHandler.removeCallbacks(stopScanRunnable);
        if (transport != null)
        {
            transport.disconnect();
        }
    }

    /**
     * Frames the payload on the main thread and queues it. Example: a 3-byte payload gives a
     * 10-byte frame, 5A seq 03 00 p0 p1 p2 crcLo crcHi 00, with the CRC over the first 7 bytes.
     */
    public void send(final byte[] data)
    {
        mainHandler.post(new Runnable() {
            @Override
            public void run()
            {
                // frame: 0x5A, sequence, payload length (LE), payload, CRC16 (LE), trailing zero
                int payloadLength = data.length;
                int remaining = 7 + payloadLength;
                byte[] packet = new byte[remaining];
                System.arraycopy(data, 0, packet, 4, payloadLength);
                packet[0] = 0x5A;
                // The sequence is taken when the frame is built, so frames are numbered in queue
                // order.
                packet[1] = nextSequence();
                packet[2] = (byte)(payloadLength & 0xFF);
                packet[3] = (byte)((payloadLength >> 8) & 0xFF);

                int crc = crc16(packet, 4 + payloadLength);
                packet[4 + payloadLength] = (byte)(crc & 0xFF);
                packet[5 + payloadLength] = (byte)((crc >> 8) & 0xFF);
                packet[6 + payloadLength] = 0;
                AppLogger.logInfo("CloudioBle", "Add packet: " + FormatUtils.toHex(packet));

                packetQueue.add(packet);
                scheduleSend();
            }
        });
    }

    /**
     * Returns the current value and advances it. Example: after returning 127 the field becomes
     * -128 as a byte; the next call sees the high bit set, resets the field to 0 and returns 0, so
     * returned values stay within 0..127.
     */
    private byte nextSequence()
    {
        byte prevSequence = sequence;
        ++sequence;
        if ((prevSequence & 0x80) != 0)
        {
            prevSequence = sequence = 0;
        }
        return prevSequence;
    }

    /**
     * Several posts of sendRunnable may be pending at once; extra runs return early while a write
     * result is awaited.
     */
    private void scheduleSend()
    {
        mainHandler.postDelayed(sendRunnable, 10);
    }

    /**
     * True between an accepted chunk write and its onWriteResult; it refers to the BLE write, not
     * to the peer's frame ack.
     */
    private boolean awaitingAck = false;

    private final Runnable sendRunnable = new Runnable() {
        @Override
        public void run()
        {
            if (awaitingAck)
            {
                return;
            }
            // not yet started. wait
            if (!started)
            {
                return;
            }
            // A new frame is taken only when none is in flight; the in-flight frame stays until
            // acked, even after all its chunks are written.
            if (currentPacket == null)
            {
                sendOffset = 0;
                currentPacket = packetQueue.isEmpty() ? null : packetQueue.remove(0);
            }
            if (!isCurrentPacketSent() && currentPacket != null)
            {
                // Cancels a retry pending for this frame so it cannot restart the frame mid-send.
                mainHandler.removeCallbacks(retryRunnable);
                // Chunks are at most 20 bytes: a 37-byte frame goes out as 20 then 17 bytes.
                int length = Math.min(20, currentPacket.length - sendOffset);
                byte[] data = new byte[length];
                System.arraycopy(currentPacket, sendOffset, data, 0, length);
                // Kept so onWriteResult can write the same chunk again when the write reports
                // failure.
                pendingChunk = data;
                // The offset advances only when the write is accepted. On a refused write the
                // chunk stays pending and another send is scheduled.
                if (transport.write(data))
                {
                    sendOffset += length;
                    awaitingAck = true;
                }
                else
                {
                    scheduleSend();
                }
                AppLogger.logInfo("CloudioBle", "Sending package: " + FormatUtils.toHex(data));
                // Reached right after the last chunk was accepted, so the retry timer starts then.
                if (isCurrentPacketSent())
                {
                    AppLogger.logInfo("CloudioBle", "Scheduling retry in 0.5 seconds.");
                    mainHandler.postDelayed(retryRunnable, 500);
                }
            }
        }
    };
    private byte[] pendingChunk;

    /**
     * On success the next chunk or frame is scheduled. On failure the last chunk is rewritten
     * without moving sendOffset, which already counts it; if that rewrite is refused, the wait is
     * dropped and sendRunnable goes on from the current offset. Failures while not started are
     * ignored.
     */
    @Override
    public void onWriteResult(final boolean success)
    {
        mainHandler.post(new Runnable() {
            @Override
            public void run()
            {
                if (success)
                {
                    awaitingAck = false;
                    scheduleSend();
                }
                else
                {
                    if (started)
                    {
                        if (pendingChunk != null && !transport.write(pendingChunk))
                        {
                            AppLogger.logInfo("CloudioBle", "Send failed...");
                            awaitingAck = false;
                            scheduleSend();
                        }
                    }
                }
            }
        });
    }

    /**
     * If the transport reports no service available, the link is dropped and handled as a
     * disconnect. Otherwise sending is enabled at once, while onConnected and the first send wait
     * 450 ms.
     */
    @Override
    public void onReady()
    {
        if (!transport.isServiceAvailable())
        {
            transport.disconnect();
            onDisconnected();
        }
        else
        {
            started = true;
            mainHandler.postDelayed(new Runnable() {
                @Override
                public void run()
                {
                    listener.onConnected();
                    scheduleSend();
                }
            }, 450);
        }
    }

    /**
     * The listener is told on the main thread; queued and in-flight frames are dropped here, so
     * they are not sent after a reconnection.
     */
    @Override
    public void onDisconnected()
    {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onDisconnected();
            }
        });
        started = false;
        awaitingAck = false;
        packetQueue.clear();
        currentPacket = null;
    }

    /**
     * Copies the data so the posted runnable works on its own array.
     */
    @Override
    public void onDataReceived(byte[] data)
    {
        if (data != null)
        {
            final byte[] copy = Arrays.copyOf(data, data.length);
            mainHandler.post(new Runnable() {
                @Override
                public void run()
                {
                    // If the chunk does not fit, complete frames are parsed out first to make
                    // room; if it still does not fit, all buffered bytes are discarded.
                    if (copy.length > receiveBuffer.length - receiveLength)
                    {
                        parseRunnable.run();
                    }
                    if (copy.length > receiveBuffer.length - receiveLength)
                    {
                        AppLogger.logInfo("CloudioBle", "Receive buffer full. Discarding " + receiveLength + " bytes.");
                        receiveLength = 0;
                    }
                    // Only a chunk larger than the whole 8096-byte buffer is cut here.
                    int length = Math.min(copy.length, receiveBuffer.length - receiveLength);
                    System.arraycopy(copy, 0, receiveBuffer, receiveLength, length);
                    receiveLength += length;
                    mainHandler.post(parseRunnable);
                }
            });
        }
    }

    /**
     * CRC-16 with reflected polynomial 0xA001 and start value 0xFFFF over the first length bytes,
     * the parameters of CRC-16/MODBUS; frames carry it low byte first.
     */
    private static int crc16(byte[] buffer, int length)
    {
        int crc = 0xFFFF;
        for (int pos = 0; pos < length; pos++)
        {
            // XOR byte into least sig. byte of crc
            crc ^= buffer[pos] & 0xFF;
            for (int i = 8; i != 0; i--)
            {
                // Loop over each bit
                if ((crc & 1) != 0)
                {
                    // If the LSB is set
                    crc >>= 1; // Shift right and xor 0xA001
                    crc ^= 0xA001;
                }
                else
                    // Else LSB is not set
                    crc >>= 1; // Just shift right
            }
        }
        return crc;
    }
}
