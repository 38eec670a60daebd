/*
 * Drives a Bluetooth LE session with a device through a state machine that re-posts run() on the
 * handler every 500 ms while active. Transport callbacks start the session: onConnected creates a
 * DeviceDataModel, and onPacket feeds incoming bytes into it. run() advances the state from the
 * contents of that model, sending a pairing-confirm request or requests for missing parameters,
 * until it reaches CONNECTED. The read methods all decode values held in that model. state,
 * dataChannel, handler, listener and context come from the base class, and attachContext must run
 * before startScan because it creates the scanner that run() uses.
 */
package com.obronex.cumulus.app.firstuse;

import android.content.Context;
import android.os.SystemClock;
import android.support.v4.util.Pair;
import android.util.Log;

import com.obronex.cumulus.app.AppLog;
import com.obronex.cumulus.app.AppLog.AppReadyState;
import com.obronex.cumulus.model.device.FormatUtils;
import com.obronex.cumulus.ble.BleTransport;
import com.obronex.cumulus.ble.BleTransport.BleListener;
import com.obronex.cumulus.ble.MdgBleConnection;
import com.obronex.cumulus.connect.MdgProxy;
import com.obronex.cumulus.connect.MessageBuilder;
import com.obronex.cumulus.mapping.DnaSchema.Attribute;
import com.obronex.cumulus.mapping.ProtocolIds;
import com.obronex.cumulus.wifi.WifiNetworkScanner;
import com.obronex.cumulus.wifi.WifiScanner;
import com.obronex.cumulus.model.DeviceDataModel;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;

import static com.obronex.cumulus.mapping.DnaSchema.ConfigGroup.ALL_ROOMS;
import static com.obronex.cumulus.mapping.DnaSchema.ConfigGroup.CLOUDIO_DEVICEGLOBAL;
import static com.obronex.cumulus.mapping.DnaSchema.ConfigGroup.DEVICEGLOBAL;
import static com.obronex.cumulus.mapping.DnaSchema.ConfigGroup.MDG;
import static com.obronex.cumulus.mapping.DnaSchema.ConfigGroup.ROOM_FIRST;
import static com.obronex.cumulus.mapping.DnaSchema.ConfigGroup.SYSTEM;
import static com.obronex.cumulus.mapping.DnaSchema.ConfigGroup.TESTANDPRODUCTION;
import static com.obronex.cumulus.mapping.DnaSchema.ConfigGroup.WIFI;

/**
 * Local connection manager that talks to the device over BLE.
 */
public class LocalConnectManager extends BaseConnectManager implements BleListener {
    private static final String TAG = "d";

    /**
     * The transport gets this object as its BleListener, so scan timeouts, connects, disconnects
     * and incoming packets arrive through the callback methods below.
     */
    private BleTransport bleConnection = new BleTransport(this);

    /**
     * Uptime in ms of the last entry into SCANNING, AWAITING_CONFIRM or AWAITING_DATA; run() gives
     * up once it is more than 120000 ms old. Entering CONNECTING_TO_PEER or CONNECTED does not
     * reset it.
     */
    private long stateChangedAt;
    /**
     * Uptime in ms when CONNECTING_TO_AP was last entered.
     */
    private long connectingSince;

    private boolean paused = false;

    /**
     * Created in attachContext; run() in SCANNING and getPayloads() dereference it, so a context
     * must be attached first.
     */
    private WifiScanner scanner;

    protected LocalConnectManager() {
    }

    /**
     * Requests every listed parameter that the data model does not yet hold by sending an empty
     * entry for it, and returns true when at least one request went out. While dataChannel is
     * null, readRaw yields null, so every id counts as missing.
     */
    private boolean writeMissingBleParameters() {
        final ArrayList<Pair<Integer,Integer>> ids = new ArrayList<>();

        // (0, 0) is the value getConnectedPeerId reads.
        ids.add(new Pair<Integer, Integer>(0, 0));
        ids.add(new Pair<Integer, Integer>(DEVICEGLOBAL.id, Attribute.GLOBAL_REVISION.id));
        ids.add(new Pair<Integer, Integer>(DEVICEGLOBAL.id, Attribute.GLOBAL_BRANDID.id));
        ids.add(new Pair<Integer, Integer>(CLOUDIO_DEVICEGLOBAL.id, Attribute.GLOBAL_SOFTWAREBUILDREVISION.id));
        ids.add(new Pair<Integer, Integer>(TESTANDPRODUCTION.id, Attribute.TESTANDPRODUCTION_RESTARTSIMPLELINK.id));
        ids.add(new Pair<Integer, Integer>(MDG.id, Attribute.MDG_PAIRING_0_DESCRIPTION.id));
        ids.add(new Pair<Integer, Integer>(MDG.id, Attribute.MDG_PAIRING_1_DESCRIPTION.id));
        ids.add(new Pair<Integer, Integer>(MDG.id, Attribute.MDG_PAIRING_2_DESCRIPTION.id));
        ids.add(new Pair<Integer, Integer>(MDG.id, Attribute.MDG_PAIRING_3_DESCRIPTION.id));
        ids.add(new Pair<Integer, Integer>(MDG.id, Attribute.MDG_PAIRING_4_DESCRIPTION.id));
        ids.add(new Pair<Integer, Integer>(MDG.id, Attribute.MDG_PAIRING_5_DESCRIPTION.id));
        ids.add(new Pair<Integer, Integer>(MDG.id, Attribute.MDG_PAIRING_6_DESCRIPTION.id));
        ids.add(new Pair<Integer, Integer>(MDG.id, Attribute.MDG_PAIRING_7_DESCRIPTION.id));
        ids.add(new Pair<Integer, Integer>(MDG.id, Attribute.MDG_PAIRING_8_DESCRIPTION.id));
        ids.add(new Pair<Integer, Integer>(MDG.id, Attribute.MDG_PAIRING_9_DESCRIPTION.id));
        ids.add(new Pair<Integer, Integer>(MDG.id, Attribute.MDG_PAIRING_0_ID.id));
        ids.add(new Pair<Integer, Integer>(MDG.id, Attribute.MDG_PAIRING_1_ID.id));
        ids.add(new Pair<Integer, Integer>(MDG.id, Attribute.MDG_PAIRING_2_ID.id));
        ids.add(new Pair<Integer, Integer>(MDG.id, Attribute.MDG_PAIRING_3_ID.id));
        ids.add(new Pair<Integer, Integer>(MDG.id, Attribute.MDG_PAIRING_4_ID.id));
        ids.add(new Pair<Integer, Integer>(MDG.id, Attribute.MDG_PAIRING_5_ID.id));
        ids.add(new Pair<Integer, Integer>(MDG.id, Attribute.MDG_PAIRING_6_ID.id));
        ids.add(new Pair<Integer, Integer>(MDG.id, Attribute.MDG_PAIRING_7_ID.id));
        ids.add(new Pair<Integer, Integer>(MDG.id, Attribute.MDG_PAIRING_8_ID.id));
        ids.add(new Pair<Integer, Integer>(MDG.id, Attribute.MDG_PAIRING_9_ID.id));
        ids.add(new Pair<Integer, Integer>(WIFI.id, Attribute.WIFI_CONNECT_SSID.id));
        ids.add(new Pair<Integer, Integer>(WIFI.id, Attribute.WIFI_CONNECT.id));
        ids.add(new Pair<Integer, Integer>(WIFI.id, Attribute.WIFI_CONNECT_KEY.id));
        ids.add(new Pair<Integer, Integer>(WIFI.id, Attribute.WIFI_ROLE.id));
        ids.add(new Pair<Integer, Integer>(WIFI.id, Attribute.WIFI_SCAN_SSID_0.id));
        ids.add(new Pair<Integer, Integer>(WIFI.id, Attribute.WIFI_SCAN_SSID_1.id));
        ids.add(new Pair<Integer, Integer>(WIFI.id, Attribute.WIFI_SCAN_SSID_2.id));
        ids.add(new Pair<Integer, Integer>(WIFI.id, Attribute.WIFI_SCAN_SSID_3.id));
        ids.add(new Pair<Integer, Integer>(WIFI.id, Attribute.WIFI_SCAN_SSID_4.id));
        ids.add(new Pair<Integer, Integer>(WIFI.id, Attribute.WIFI_SCAN_SSID_5.id));
        ids.add(new Pair<Integer, Integer>(WIFI.id, Attribute.WIFI_SCAN_SSID_6.id));
        ids.add(new Pair<Integer, Integer>(WIFI.id, Attribute.WIFI_SCAN_SSID_7.id));
        ids.add(new Pair<Integer, Integer>(WIFI.id, Attribute.WIFI_SCAN_SSID_8.id));
        ids.add(new Pair<Integer, Integer>(WIFI.id, Attribute.WIFI_SCAN_SSID_9.id));
        ids.add(new Pair<Integer, Integer>(WIFI.id, Attribute.WIFI_SCAN_STRENGTH_0.id));
        ids.add(new Pair<Integer, Integer>(WIFI.id, Attribute.WIFI_SCAN_STRENGTH_1.id));
        ids.add(new Pair<Integer, Integer>(WIFI.id, Attribute.WIFI_SCAN_STRENGTH_2.id));
        ids.add(new Pair<Integer, Integer>(WIFI.id, Attribute.WIFI_SCAN_STRENGTH_3.id));
        ids.add(new Pair<Integer, Integer>(WIFI.id, Attribute.WIFI_SCAN_STRENGTH_4.id));
        ids.add(new Pair<Integer, Integer>(WIFI.id, Attribute.WIFI_SCAN_STRENGTH_5.id));
        ids.add(new Pair<Integer, Integer>(WIFI.id, Attribute.WIFI_SCAN_STRENGTH_6.id));
        ids.add(new Pair<Integer, Integer>(WIFI.id, Attribute.WIFI_SCAN_STRENGTH_7.id));
        ids.add(new Pair<Integer, Integer>(WIFI.id, Attribute.WIFI_SCAN_STRENGTH_8.id));
        ids.add(new Pair<Integer, Integer>(WIFI.id, Attribute.WIFI_SCAN_STRENGTH_9.id));
        ids.add(new Pair<Integer, Integer>(SYSTEM.id, Attribute.SYSTEM_TIME_OFFSET_TABLE.id));
        ids.add(new Pair<Integer, Integer>(ROOM_FIRST.id, Attribute.ROOMNAME.id));
        ids.add(new Pair<Integer, Integer>(ALL_ROOMS.id, Attribute.HOUSE_NAME.id));
        ids.add(new Pair<Integer, Integer>(SYSTEM.id, Attribute.SYSTEM_TIME.id));
        ids.add(new Pair<Integer, Integer>(MDG.id, Attribute.MDG_ADD_PAIRING.id));
        ids.add(new Pair<Integer, Integer>(MDG.id, Attribute.MDG_PAIRING_DESCRIPTION.id));
        ids.add(new Pair<Integer, Integer>(MDG.id, Attribute.MDG_REVOKE_SPECIFIC_PAIRING.id));
        ids.add(new Pair<Integer, Integer>(MDG.id, Attribute.MDG_PENDING_PAIRING.id));
        ids.add(new Pair<Integer, Integer>(MDG.id, Attribute.MDG_PAIRING_COUNT.id));

        MessageBuilder builder = new MessageBuilder();
        // packetCount counts entries in the current builder; paramCount counts all requests and
        // decides the return value.
        int packetCount = 0;
        int paramCount = 0;
        for (Pair<Integer, Integer> id : ids) {
            if (readRaw(id.first, id.second) == null) {
                Log.d(TAG, "Missing BLE parameter: (" + id.first + ", " + id.second +")");
                builder.addEmpty(id.first, id.second);
                paramCount++;
                packetCount++;
            }

            // Flushes after five entries; e.g. 12 missing ids go out as packets of 5, 5 and 2, the
            // last sent after the loop.
            if (packetCount >= 5) {
                sendPacket(builder);
                builder = new MessageBuilder();
                packetCount = 0;
            }
        }

        // Sends the remainder, and skips the send when the count was a multiple of five or nothing
        // was missing, so no empty packet goes out.
        if (packetCount > 0) {
            sendPacket(builder);
        }

        Log.d(TAG, "Added ble parameters: " + paramCount);
        // run() stays in AWAITING_DATA while this returns true and moves to CONNECTED only on a
        // pass that finds nothing missing.
        return paramCount > 0;
    }

    /**
     * Serialises the builder and writes it to the transport only while AppReadyState reports not
     * ready; in the ready mode it only logs, and nothing is sent.
     */
    private void sendPacket(MessageBuilder builder) {
        byte[] packet = builder.toBytes();
        if (AppReadyState.isReady()) {
            AppLog.log("NYI: SDG over BLE");
        } else {
            bleConnection.send(packet);
        }
    }

    @Override
    public boolean isConnected() {
        return state == State.CONNECTED;
    }

    @Override
    public String getConnectedPeerId() {
        // Hex form of the (0, 0) value; null until the device has reported it or while no model
        // exists.
        byte[] id = readRaw(0, 0);
        return id == null ? null : FormatUtils.toHex(id);
    }

    @Override
    public void sendMessage(MessageBuilder message) {
        sendPacket(message);
    }

    @Override
    public boolean isWriteComplete() {
        return bleConnection.isIdle();
    }

    @Override
    public boolean isActive() {
        // Every state except UNCONNECTED counts as active, including SCANNING.
        return state != State.UNCONNECTED;
    }

    /**
     * One polling step. Each call changes state at most once, then re-posts itself unless the
     * manager is inactive or has just timed out.
     */
    @Override
    public void run() {
        // Returning without scheduleRun ends the polling loop; startScan posts it again.
        if (!isActive()) {
            Log.d(TAG, "Stopping runnable. State=" + state);
            return;
        }

        // Any state other than SCANNING that is not connected and has gone more than 120 s since
        // stateChangedAt gives up. CONNECTING_TO_PEER keeps the time from the previous timed
        // state.
        if (state != State.SCANNING && !isConnected() && stateChangedAt + 120000L < SystemClock.uptimeMillis()) {
            // Unable to connect.
            Log.d(TAG, "Connection timout! State=" + state);
            // Entering UNCONNECTED removes pending runs and notifies CONNECTION_FAILED.
            setState(State.UNCONNECTED);
            return;
        }

        Log.d(TAG, "Running. State=" + state);

        switch (state) {
            case SCANNING:
                scanner.startScan();
                break;
            case CONNECTING_TO_PEER:
                if (dataChannel != null) {
                    // With exactly one entry, a confirm request goes out once the pending-pairing
                    // value is present. With more than one, the confirm step is skipped and the
                    // state moves to AWAITING_DATA. With none, it keeps waiting.
                    if (dataChannel.size() == 1) {
                        // Confirmation handling.
                        if (readRaw(ProtocolIds.instance.mdgDomain, ProtocolIds.instance.mdgPendingPairing) != null) {
                            sendConfirmRequest();
                        }
                    } else if (dataChannel.size() > 1) {
                        setState(State.AWAITING_DATA);
                    }
                }
                break;
            case AWAITING_CONFIRM:
                if (dataChannel != null && dataChannel.size() > 1) {
                    setState(State.AWAITING_DATA);
                }
                refreshStatus();
                break;
            case AWAITING_DATA:
                // Acts only when the transport is idle. When something is missing,
                // writeMissingBleParameters sends the requests and returns true, so CONNECTED is
                // reached on a later idle pass that finds nothing missing.
                if (dataChannel != null && bleConnection.isIdle() && !writeMissingBleParameters()) {
                    setState(State.CONNECTED);
                }
                break;
            case CONNECTED:
                refreshStatus();
                break;
        }

        // Each active pass ends by re-posting itself 500 ms later.
        scheduleRun(500);
    }

    @Override
    public void scheduleRun(int timeMs) {
        // Removing first keeps at most one pending run on the handler, so repeated calls do not
        // stack polling loops.
        handler.removeCallbacks(this);
        handler.postDelayed(this, timeMs);
    }

    @Override
    public void setState(State newState) {
        setState(newState, true);
    }

    /**
     * Side effects and listener notifications happen before the field is assigned, so a listener
     * that reads state during notifyListener still sees the previous state.
     */
    @Override
    public void setState(State newState, boolean notify) {
        Log.d(TAG, "SetState : " + newState);

        switch (newState) {
            case SCANNING:
                // Entering SCANNING starts the transport and restarts the timeout clock.
                bleConnection.start();
                stateChangedAt =  SystemClock.uptimeMillis();
                break;
            case CONNECTING_TO_AP:
                connectingSince = SystemClock.uptimeMillis();
                break;
            case CONNECTING_TO_PEER:
                // Drops the model from any previous connection; run() in CONNECTING_TO_PEER then
                // waits until a new one is assigned.
                dataChannel = null;
                break;
            case AWAITING_CONFIRM:
                stateChangedAt =  SystemClock.uptimeMillis();
                if (notify) notifyListener(Event.CONFIRMATION_REQUIRED);
                break;
            case AWAITING_DATA:
                stateChangedAt =  SystemClock.uptimeMillis();
                if (notify) notifyListener(Event.WAITING_FOR_DATA);
                break;
            case CONNECTED:
                if (notify) notifyListener(Event.CONNECTION_ESTABLISHED);
                break;
            case UNCONNECTED:
                // Cancels pending runs; a run() already executing also stops through its isActive
                // check.
                handler.removeCallbacks(this);
                if (notify) notifyListener(Event.CONNECTION_FAILED);
                break;
        }

        this.state = newState;
    }

    @Override
    public boolean isVersionBelow(final int major, final int minor, final int build) {
        byte[] revision = readRaw(ProtocolIds.instance.globalDomain, ProtocolIds.instance.globalRevision);
        byte[] buildMid = readRaw(ProtocolIds.instance.globalDomain, ProtocolIds.instance.globalSoftwareBuildRevision);


        if (revision == null || revision.length != 4 || buildMid == null || buildMid.length != 2) {
            // Revision data missing or malformed.
            return true;
        }

        // & 0xFF turns the signed bytes into 0..255 before comparing.
        int actualMajor = revision[1] & 0xFF;
        int actualMinor = revision[0] & 0xFF;
        int actualBuild = ((buildMid[1] & 0xFF) << 8) | (buildMid[0] & 0xFF);

        if (actualMajor < major) {
            return true;
        } else if (actualMajor == major && actualMinor < minor) {
            return true;
        } else if (actualMajor == major && actualMinor == minor) {
            return actualBuild < build;
        }

        return false;
    }

    @Override
    public boolean isHardware() {
        return !isBleDisconnected();
    }

    @Override
    public void onScanTimeout() {
        setState(State.UNCONNECTED, false);
        notifyListener(Event.DEVICE_NOT_FOUND);
    }

    @Override
    public void onConnected() {
        dataChannel = new DeviceDataModel();
        setState(State.AWAITING_DATA);
        writeMissingBleParameters();
    }

    @Override
    public void onDisconnected() {
        if (state != State.UNCONNECTED) {
            setState(State.UNCONNECTED);
        }
    }

    @Override
    public void onPacket(byte[] data) {
        if (AppReadyState.isReady()) {
            MdgBleConnection con = null;
            if (con != null) {
                con.feed(data, 0, data.length);
            }
        } else if (dataChannel != null) {
            dataChannel.receive(data, 0);
        }
    }

    public boolean isBleDisconnected() {
        return !bleConnection.isIdle();
    }

    /**
     * Puts the local id, decoded from hex, into the pending-pairing value and asks for the pairing
     * count in the same packet. It then enters AWAITING_CONFIRM, which notifies
     * CONFIRMATION_REQUIRED and restarts the 120 s clock.
     */
    private void sendConfirmRequest() {
        final byte[] mdgId = InstallationCode.hexToBytes(MdgProxy.getLocalId());
        final MessageBuilder builder = new MessageBuilder();
        builder.addPayload(
                ProtocolIds.instance.mdgDomain,
                ProtocolIds.instance.mdgPendingPairing,
                mdgId);
        builder.addEmpty(ProtocolIds.instance.mdgDomain, ProtocolIds.instance.mdgPairingCount);
        sendMessage(builder);
        setState(State.AWAITING_CONFIRM);
    }

    @Override
    public void disconnect() {
        // The state changes silently before the transport stops, so an onDisconnected callback
        // that follows finds UNCONNECTED and does not notify again.
        setState(State.UNCONNECTED, false);
        bleConnection.stop();
    }

    @Override
    public void startScan() {
        if (state == State.CONNECTED) {
            notifyListener(Event.CONNECTION_ESTABLISHED);
        } else {
            disconnect();

            if (state == State.UNCONNECTED) {
                handler.removeCallbacks(this);
                Log.d(TAG, "Started scanning for networks.");

                setState(State.SCANNING);
                handler.post(this);
            }
        }
    }

    @Override
    public <T extends Context & ConnectListener> void attachContext(T context) {
        if (this.context != null) {
            release();
        }

        listener = context;
        this.context = context;
        scanner = new WifiNetworkScanner(context);
    }

    @Override
    public void release() {
        disconnect();
        context = null;
        Log.d(TAG, "LocalConnectManager was stopped.");
    }

    @Override
    public String readString(int domainId, int exprId) {
        byte[] value = readRaw(domainId, exprId);

        // Handle first byte: Null-value or length of string value.
        if (value == null || value.length <= 1 || value[0] == 0  || value[1] == 0 || (value[0] & 0xFF) + 1 > value.length) {
            return null;
        }

        // Skip the leading length byte.
        byte[] v = Arrays.copyOfRange(value, 1, (value[0] & 0xFF) + 1);
        // Decodes value[0] bytes after the prefix as UTF-8, so any bytes past the declared length
        // are ignored.
        return new String(value, 1, value[0] & 0xFF, Charset.forName("UTF-8"));
    }

    @Override
    public byte[] readBytes(int domainId, int exprId) {
        byte[] value = readRaw(domainId, exprId);

        // Handle first byte: Null-value or length of string value.
        if (value == null || value.length <= 1 || value[0] == 0  || value[1] == 0 || (value[0] & 0xFF) + 1 > value.length) {
            return null;
        }

        // Skip the leading length byte.
        byte[] v = Arrays.copyOfRange(value, 1, (value[0] & 0xFF) + 1);
        return v;
    }

    @Override
    public boolean readFlag(int domainId, int exprId) {
        byte[] data = readRaw(domainId, exprId);
        return data != null && data.length > 0 && data[0]  == 1;
    }

    @Override
    public byte[] readRaw(int domainId, int exprId) {
        return dataChannel != null ? dataChannel.getValue(domainId, exprId) : null;
    }

    @Override
    public boolean isEmulated() {
        return true;
    }

    @Override
    public ArrayList<byte[]> getPayloads() {
        return scanner.getPrioritizedNetworks();
    }

    @Override
    public boolean connectIfReady() {
        return false;
    }

    @Override
    public void start() {
    }
}
