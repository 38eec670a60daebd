/*
 * Simulates a remote thermostat in memory and reports its state to listeners in the same message
 * format that incoming messages are parsed from. placeRemoteCall builds a demo device model for
 * the single accepted code and moves its peer from UNCONNECTED to AWAITING_INITIAL_PACKET after
 * 200 ms. Ticks on the main looper then send that peer its full state once and changed entries on
 * each later tick. Messages sent through a peer connection are parsed into the same model, and
 * each tick runs applyUpdates on it. applyUpdates picks each room's target from pause and vacation
 * plans, manual control or the day's schedule, and TemperatureSimulator moves the room temperature
 * toward that target.
 */
package com.obronex.cumulus.mapping;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.obronex.cumulus.connect.ClientOptions;
import com.obronex.cumulus.connect.ControlState;
import com.obronex.cumulus.connect.DefaultClientOptions;
import com.obronex.cumulus.connect.MdgClient;
import com.obronex.cumulus.connect.MdgWrappedException;
import com.obronex.cumulus.connect.MessageBuilder;
import com.obronex.cumulus.connect.PeerConnection;
import com.obronex.cumulus.connect.RoutingState;
import com.obronex.cumulus.model.DeviceDataModel;
import com.obronex.cumulus.model.ModeSchedule;
import com.obronex.cumulus.model.RawMode;
import com.obnefen.mdglib.MdgLibException;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * Demo implementation of the MDG client API. Used to simulate a remote thermostat.
 * Changes sent to the simulated thermostat are applied to a local data model, and
 * changes of the data model are reported to the listeners through
 * MdgClientListener.onDataReceived(...), like the real library.
 */
public class DemoClient implements MdgClient {

    /**
     * Log tag shared by every log call in this class, including the static simulator.
     */
    public static final String TAG = "d";
    /**
     * Encodes room names, the house name and pairing descriptions before they are length-prefixed.
     */
    public static final Charset charset = Charset.forName("UTF-8");

    /**
     * Created lazily by getInstance; the constructor is private, so that is the only way to get a
     * DemoClient.
     */
    private static DemoClient instance = null;

    private ClientOptions connector = new DefaultClientOptions();

    /**
     * Static, so every peer's rooms are moved by the same simulator instance.
     */
    private static TemperatureSimulator temperatureSimulator = new TemperatureSimulator();

    /**
     * Every posted runnable, including the tick, incoming-message handling and routing callbacks,
     * runs on the main looper, so those callbacks never run at the same time as each other.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Static flag read and written by applyUpdates. It records whether a pause or vacation plan
     * was active on the previous call, so setpoints are copied once when a plan starts and
     * restored once when it ends.
     */
    private static boolean setpointsCopied = false;

    /**
     * Keyed by the call code passed to placeRemoteCall; a second call with the same code replaces
     * the earlier peer.
     */
    private Map<String, Peer> peers = new HashMap<String, Peer>();

    /**
     * UNCONNECTED until the routing callback runs, AWAITING_INITIAL_PACKET until the next tick
     * sends the full state, then CONNECTED for change reports.
     */
    private enum ConnectionState { UNCONNECTED, AWAITING_INITIAL_PACKET, CONNECTED }

    /**
     * Ties a call code to its connection object, its progress through ConnectionState and its
     * simulated device model.
     */
    private class Peer {

        public String name;
        public DemoPeerConnection link;
        public ConnectionState state;

        public DeviceDataModel device;
    }

    /**
     * Connection handed back to the caller; its sendMessage applies outgoing messages to the
     * peer's model instead of sending them anywhere.
     */
    private class DemoPeerConnection implements PeerConnection {

        /**
         * Starts as null from placeRemoteCall and is set to the code only in the routing callback,
         * so messages handled before then find no peer and are dropped.
         */
        private String peerName;
        public DemoPeerConnection(String peerName) {
            this.peerName = peerName;
        }

        @Override
        public void sendMessage(final MessageBuilder message) {
            // Parsing is deferred to the main looper, so it cannot interleave with updateTask
            // modifying the same model.
            mainHandler.post(new Runnable() {

                @Override
                public void run() {
                    Peer peer = peers.get(peerName);
                    if(peer == null) {
                        return;
                    }

                    final DeviceDataModel dataModel = peer.device;
                    if(dataModel == null) {
                        return;
                    }

                    // The message is a sequence of commands, each starting with one command byte,
                    // and is read until the end of the buffer.
                    byte[] buffer = message.toBytes();

                    int pos = 0;
                    while (pos < buffer.length) {

                        int command = buffer[pos] & 0xff;

                        // Command 1 is five bytes: the command byte, an ext byte, a little-endian
                        // 16-bit entity and one byte that is skipped. For example {1, 7, 0x34,
                        // 0x12, x} passes ext 7 and entity 0x1234 = 4660 to markKnown.
                        if (command == 1) {
                            int ext = buffer[pos + 1] & 0xff;
                            int entity = 0 |
                                    (buffer[pos + 2] & 0xff) |
                                    ((buffer[pos + 3] & 0xff) << 8);

                            dataModel.markKnown(ext, entity);
                            pos += 5;

                        } else if (command == 0) {
                            pos++;
                            pos = dataModel.parseRecord(buffer, pos);

                        } else {
                            // Returning here skips syncLivingZone, while records parsed before the
                            // bad byte stay in the model.
                            Log.d(TAG, "Illegal command: " + command);
                            return;
                        }
                    }

                    // Runs after the whole message is parsed, so schedule or living-zone changes
                    // in any record reach the rooms.
                    syncLivingZone(dataModel);
                }
            });
        }

        /**
         * Raw data is ignored; only MessageBuilder messages reach the model.
         */
        @Override
        public void sendData(byte[] data, int offset, int count) {
            // NOP
        }

        @Override
        public void close() {
            // Removes by name, so after close the peer is no longer ticked and later messages on
            // this connection are dropped.
            peers.remove(peerName);
        }

        @Override
        public String getPeerId() {
            return this.peerName;
        }
    }

    /**
     * One-second tick that advances connection states and reports simulated changes; it keeps
     * rescheduling itself until disconnect removes it.
     */
    private Runnable updateTask = new Runnable() {

        @Override
        public void run() {
            // Handles progression of states on all peers
            Iterator<Peer> it = peers.values().iterator();
            while(it.hasNext()) {
                Peer peer = it.next();

                // An UNCONNECTED peer waits for its routing callback; a later tick picks it up.
                if(peer.state == ConnectionState.UNCONNECTED) {
                    continue;
                }

                // Attempts to complete the connection
                else if(peer.state == ConnectionState.AWAITING_INITIAL_PACKET) {
                    // Sends the full state and marks the peer CONNECTED, so change reports start
                    // on the following tick.
                    completeConnection(peer);
                }

                // Handles update (simulates update)
                else if(peer.state == ConnectionState.CONNECTED) {

                    // Runs the updates on the virtual device
                    DeviceDataModel dataModel = peer.device;
                    // Advances the simulation first so that this tick's changes are included in
                    // the report below.
                    applyUpdates(dataModel);

                    ByteArrayOutputStream buf = new ByteArrayOutputStream();
                    // Writes every entry that forEachKnown visits, then clear() is called on the
                    // model before the next tick.
                    DeviceDataModel.DeviceDataVisitor writer = createWriter(buf);

                    dataModel.forEachKnown(writer);
                    dataModel.clear();

                    // The changes that will be sent
                    byte[] buffer = buf.toByteArray();
                    // An empty report is not delivered, so listeners only hear from a peer when
                    // something was written.
                    if(buffer.length > 0) {

                        // Notify all listeners of the change
                        for(MdgClientListener listener : listeners) {
                            listener.onDataReceived(peer.link, buffer);
                        }
                    }

                }
            }

            // Reschedules the one-second tick.
            mainHandler.postDelayed(this, 1000);
        }
    };

    /**
     * Builds the initial packet as a single leading zero byte followed by one record per stored
     * value, in createWriter's record layout.
     */
    private byte[] serializeState(Peer peer) {

        final DeviceDataModel dataModel = peer.device;

        ByteArrayOutputStream buf = new ByteArrayOutputStream();

        buf.write(0);
        dataModel.forEachValue(createWriter(buf));

        return buf.toByteArray();
    }

    /**
     * Every listener receives the same full-state buffer before the state flips, so each listener
     * starts from a complete copy of the model.
     */
    private void completeConnection(Peer peer) {

        byte[] buffer = serializeState(peer);

        // First update with the complete state
        for(MdgClientListener listener : listeners) {
            listener.onDataReceived(peer.link, buffer);
        }

        peer.state = ConnectionState.CONNECTED;
    }

    /**
     * Notified in insertion order; a listener added twice is notified twice, and removeListener
     * removes only its first occurrence.
     */
    private List<MdgClientListener> listeners = new ArrayList<MdgClientListener>();

    private DemoClient() {
    }

    /**
     * Creates the instance on the first call and returns that same instance on every later call.
     */
    public static DemoClient getInstance() {
        if(instance == null) {
            instance = new DemoClient();
        }

        return instance;
    }

    @Override
    public void addListener(MdgClientListener listener) {
        listeners.add(listener);
    }

    @Override
    public void removeListener(MdgClientListener listener) {
        listeners.remove(listener);
    }

    @Override
    public void connect() {
        // The first tick runs 1000 ms after connect, after the control-state callback posted below
        // at 500 ms.
        mainHandler.postDelayed(updateTask, 1000);

        // Reports the control connection as connected
        mainHandler.postDelayed(new Runnable() {

            @Override
            public void run() {
                for(MdgClientListener listener : listeners) {
                    listener.onControlStateChanged(ControlState.control_connected);
                }
            }
        }, 500);
    }

    /**
     * Builds the fixed demo house: global and pairing entries, system time and zone offset,
     * house-wide plans, setpoints and schedules, and nine named rooms. It then runs one
     * applyUpdates pass and clear() so the model starts in a settled state.
     */
    private DeviceDataModel createDemoState() {

        DeviceDataModel dataModel = new DeviceDataModel();

        // BRANDID
        dataModel.storeValue(DnaSchema.ConfigGroup.DEVICEGLOBAL.id, DnaSchema.Attribute.GLOBAL_BRANDID.id, new byte[]{0}, 0, 1);

        // Pairing count is written as 4, while only three description and ID pairs follow.
        int nPairings = 4;
        dataModel.storeValue(DnaSchema.ConfigGroup.MDG.id, DnaSchema.Attribute.MDG_PAIRING_COUNT.id, new byte[] {(byte) nPairings}, 0, 1);
        
        writeLengthPrefixed(dataModel, DnaSchema.ConfigGroup.MDG.id, DnaSchema.Attribute.MDG_PAIRING_1_DESCRIPTION, "David".getBytes(charset));
        writeLengthPrefixed(dataModel, DnaSchema.ConfigGroup.MDG.id, DnaSchema.Attribute.MDG_PAIRING_2_DESCRIPTION, "Alice".getBytes(charset));
        writeLengthPrefixed(dataModel, DnaSchema.ConfigGroup.MDG.id, DnaSchema.Attribute.MDG_PAIRING_3_DESCRIPTION, "Robert".getBytes(charset));

        // Pairing IDs are stored as one-byte length-prefixed values.
        writeLengthPrefixed(dataModel, DnaSchema.ConfigGroup.MDG.id, DnaSchema.Attribute.MDG_PAIRING_1_ID, new byte[]{1});
        writeLengthPrefixed(dataModel, DnaSchema.ConfigGroup.MDG.id, DnaSchema.Attribute.MDG_PAIRING_2_ID, new byte[]{2});
        writeLengthPrefixed(dataModel, DnaSchema.ConfigGroup.MDG.id, DnaSchema.Attribute.MDG_PAIRING_3_ID, new byte[]{3});

        writeUint8(dataModel, DnaSchema.ConfigGroup.SYSTEM.id, DnaSchema.Attribute.SYSTEM_TIME_ISVALID, 1);
        writeTime(dataModel, DnaSchema.ConfigGroup.SYSTEM.id, DnaSchema.Attribute.SYSTEM_TIME, new Date());

        // Writes the local time zone offset to the SYSTEM_TIME_OFFSET
        Calendar cal = Calendar.getInstance();
        // Adds the standard and daylight offsets in milliseconds and converts to minutes. For
        // example 3600000 + 3600000 = 7200000 ms becomes 120. A negative offset such as -300 is
        // stored by writeUint16 as its low 16 bits, bytes 0xD4 0xFE.
        int clientOffsetInMinutes = (cal.get(Calendar.ZONE_OFFSET) + cal.get(Calendar.DST_OFFSET)) / 1000 / 60;
        writeUint16(dataModel, DnaSchema.ConfigGroup.SYSTEM.id, DnaSchema.Attribute.SYSTEM_TIME_OFFSET, clientOffsetInMinutes);

        writeLengthPrefixed(dataModel, DnaSchema.ConfigGroup.ALL_ROOMS.id, DnaSchema.Attribute.HOUSE_NAME, "Demo House".getBytes(charset));

        final int baseTemperature = (new Random().nextInt(10) * 100) / 2;

        // Attribute.PAUSE_PLAN,                                          # byte[15]
        byte[] pausePlan = new byte[14];
        // Written with its length prefix this makes a 15-byte value, which is the size
        // isPlanActive accepts. Bytes 1 and 8 are zero, so the plan starts inactive.
        writeLengthPrefixed(dataModel, DnaSchema.ConfigGroup.ALL_ROOMS.id, DnaSchema.Attribute.PAUSE_PLAN, pausePlan);

        // Attribute.PAUSE_SETPOINT                                       # uint16,  0.01 degrees
        writeUint16(dataModel, DnaSchema.ConfigGroup.ALL_ROOMS.id, DnaSchema.Attribute.PAUSE_SETPOINT, 700);

        // Attribute.VACATION_SETPOINT                                    # uint16,  0.01 degrees
        writeUint16(dataModel, DnaSchema.ConfigGroup.ALL_ROOMS.id, DnaSchema.Attribute.VACATION_SETPOINT, 900);

        // Livingzone
        writeLengthPrefixed(dataModel, DnaSchema.ConfigGroup.ALL_ROOMS.id, DnaSchema.Attribute.LIVINGZONE, new byte[] { (byte) 0x07, 0, 0, 0, 0, 0 });

        // ALL_ROOMS gets the same default schedule as the rooms; syncLivingZone copies these days
        // to living-zone rooms when they change.
        writeSchedules(dataModel, DnaSchema.ConfigGroup.ALL_ROOMS.id);

        // Clears the room links of all rooms
        for(int i = 0; i < 45;i++) {
            int entity = DnaSchema.ConfigGroup.ROOM_FIRST.id + i;
            byte[] disabled = new byte[] { 0, 0, 0, 0, 0, 0, (byte) 0xff };
            dataModel.storeValue(entity, DnaSchema.Attribute.BINDINGPEER.id, disabled, 0, disabled.length);
        }

        // Rooms 0 to 8 match the nine rooms that applyUpdates and syncLivingZone loop over.
        addRoom(0, "Living room", dataModel);
        addRoom(1, "Kitchen", dataModel);
        addRoom(2, "Dining room", dataModel);
        addRoom(3, "Conservatory", dataModel);
        addRoom(4, "Master bedroom", dataModel);
        addRoom(5, "Marys room", dataModel);
        addRoom(6, "Peters room", dataModel);
        addRoom(7, "Bath", dataModel);
        addRoom(8, "Garage", dataModel);

        // Copies the ALL_ROOMS schedules into the rooms whose living-zone bits are set, if
        // syncLivingZone sees those entries as known.
        syncLivingZone(dataModel);

        // Fills in the current time, room modes and heating states once, and clear() then resets
        // the model before it is first sent.
        applyUpdates(dataModel);
        dataModel.clear();


        return dataModel;
    }

    /**
     * Stores one room's defaults on entity ROOM_FIRST + roomNo: binding value, name, automatic
     * control, home mode, a random temperature, setpoint and floor limits, and the default weekly
     * schedule.
     */
    private void addRoom(int roomNo, String roomname, DeviceDataModel dataModel) {
        int entity = DnaSchema.ConfigGroup.ROOM_FIRST.id + roomNo;

        // Room links
        byte[] roomLinks = new byte[] { 0, 0, 0, 0, (byte)0x80, (byte)0x33, (byte)0x0 };
        dataModel.storeValue(entity, DnaSchema.Attribute.BINDINGPEER.id, roomLinks, 0, 7);

        // Set up basic room facts
        // Attribute.ROOM_HEATINGCOOLINGSTATE,                   # enum
        writeUint8(dataModel, entity, DnaSchema.Attribute.ROOM_HEATINGCOOLINGSTATE, 0);

        // Attribute.ROOMNAME,
        writeLengthPrefixed(dataModel, entity, DnaSchema.Attribute.ROOMNAME, roomname.getBytes(charset));

        // Attribute.ROOM_ROOMCONTROL,                           # enum
        writeUint8(dataModel, entity, DnaSchema.Attribute.ROOM_ROOMCONTROL, ROOMCONTROL_AUTOMATIC);

        // Attribute.ROOM_ROOMMODE,                              # enum
        writeUint8(dataModel, entity, DnaSchema.Attribute.ROOM_ROOMMODE, ROOMMODE_HOME);

        // Attribute.ROOM_ROOMTEMPERATURE,                       # uint16,  0.01 degrees
        int temperature = 1500 + ((new Random().nextInt(10) * 100) / 2);

        // nextInt(10) gives 0 to 9, so the value ranges from 1500 to 1950 in steps of 50. For
        // example nextInt returning 3 gives 1500 + 150 = 1650.
        writeUint16(dataModel, entity, DnaSchema.Attribute.ROOM_ROOMTEMPERATURE, temperature);

        // Attribute.ROOM_SETPOINTMINIMUM,                       # uint16,  0.01 degrees
        writeUint16(dataModel, entity, DnaSchema.Attribute.ROOM_SETPOINTMINIMUM, 500);

        // Attribute.ROOM_SETPOINTMAXIMUM,                       # uint16,  0.01 degrees
        writeUint16(dataModel, entity, DnaSchema.Attribute.ROOM_SETPOINTMAXIMUM, 3500);

        // Attribute.ROOM_SETPOINTATHOME,                        # uint16,  0.01 degrees
        writeUint16(dataModel, entity, DnaSchema.Attribute.ROOM_SETPOINTATHOME, 2100);

        // Attribute.ROOM_SETPOINTAWAY,                          # uint16,  0.01 degrees
        writeUint16(dataModel, entity, DnaSchema.Attribute.ROOM_SETPOINTAWAY, 1500);

        // Attribute.ROOM_SETPOINTASLEEP,                        # uint16,  0.01 degrees
        writeUint16(dataModel, entity, DnaSchema.Attribute.ROOM_SETPOINTASLEEP, 1700);

        // Attribute.ROOM_FLOORTEMPERATUREMINIMUM,               # uint16,  0.01 degrees
        writeUint16(dataModel, entity, DnaSchema.Attribute.ROOM_FLOORTEMPERATUREMINIMUM, 1800);

        // Attribute.ROOM_FLOORTEMPERATUREMAXIMUM,               # uint16,  0.01 degrees
        writeUint16(dataModel, entity, DnaSchema.Attribute.ROOM_FLOORTEMPERATUREMAXIMUM, 2700);

        // Rooms start with the same schedule as ALL_ROOMS.
        writeSchedules(dataModel, entity);
    }

    /** Writes the same default schedule for every day of the week. */
    private void writeSchedules(DeviceDataModel dataModel, int entity) {
        // One array is shared by all seven days; writeLengthPrefixed copies it into a new buffer
        // each time, so the stored values never alias it.
        final byte[] duplicateSchedule = { (byte)0xff, (byte)0xff, (byte)0xff, (byte)0x0, (byte)0xaa, (byte)0xaa, (byte)0xaa, (byte)0xaa,(byte)0x0, (byte)0x0, (byte)0x0, (byte)0xff };

        writeLengthPrefixed(dataModel, entity, DnaSchema.Attribute.ROOM_SCHEDULEMONDAY, duplicateSchedule);
        writeLengthPrefixed(dataModel, entity, DnaSchema.Attribute.ROOM_SCHEDULETUESDAY, duplicateSchedule);
        writeLengthPrefixed(dataModel, entity, DnaSchema.Attribute.ROOM_SCHEDULEWEDNESDAY, duplicateSchedule);
        writeLengthPrefixed(dataModel, entity, DnaSchema.Attribute.ROOM_SCHEDULETHURSDAY, duplicateSchedule);
        writeLengthPrefixed(dataModel, entity, DnaSchema.Attribute.ROOM_SCHEDULEFRIDAY, duplicateSchedule);
        writeLengthPrefixed(dataModel, entity, DnaSchema.Attribute.ROOM_SCHEDULESATURDAY, duplicateSchedule);
        writeLengthPrefixed(dataModel, entity, DnaSchema.Attribute.ROOM_SCHEDULESUNDAY, duplicateSchedule);
    }

    /**
     * Keeps only the low 8 bits, so 256 would be stored as 0.
     */
    private static void writeUint8(DeviceDataModel dataModel, int entity, DnaSchema.Attribute attribute, int value) {
        byte[] buf = { (byte)(value & 0xff) };
        dataModel.storeValue(entity, attribute.id, buf, 0, buf.length);
    }

    /**
     * Little-endian, low byte first. For example 2100 = 0x0834 is stored as {0x34, 0x08}.
     */
    private static void writeUint16(DeviceDataModel dataModel, int entity, DnaSchema.Attribute attribute, int value) {
        byte[] buf = { (byte)(value & 0xff), (byte)((value >> 8) & 0xff) };

        dataModel.storeValue(entity, attribute.id, buf, 0, buf.length);
    }

    /**
     * Stores a one-byte length followed by the data, so a 5-byte name becomes 6 bytes with byte 0
     * equal to 5. The cast to byte keeps only the low 8 bits of the length.
     */
    private static void writeLengthPrefixed(DeviceDataModel dataModel, int entity, DnaSchema.Attribute attribute, byte[] data) {

        byte[] buf = new byte[data.length + 1];
        buf[0] = (byte)data.length;

        System.arraycopy(data, 0, buf, 1, data.length);

        dataModel.storeValue(entity, attribute.id, buf, 0, buf.length);
    }

    private static void writeTime(DeviceDataModel dataModel, int entity, DnaSchema.Attribute attribute, Date time) {
        // Encoding is left to PayloadCodec.encodeDate; the whole returned array is stored.
        byte[] buf = PayloadCodec.encodeDate(time);
        dataModel.storeValue(entity, attribute.id, buf, 0, buf.length);
    }

    private static final int ROOMCONTROL_MANUAL = 0;
    private static final int ROOMCONTROL_AUTOMATIC = 1;

    private static final int ROOMMODE_HOME = 0;
    private static final int ROOMMODE_AWAY = 1;
    private static final int ROOMMODE_ASLEEP = 2;

    /**
     * Runs one simulation step on a model: stamps the current time, swaps setpoints in or out for
     * pause and vacation plans, picks each room's target temperature and lets the simulator step
     * toward it. Any exception is logged and the rest of that step is skipped.
     */
    private static void applyUpdates(DeviceDataModel dataModel) {

        try {

            byte[] date = PayloadCodec.encodeDate(new Date());
            // Only the first six bytes of the encoded date are stored.
            dataModel.storeValue(DnaSchema.ConfigGroup.RAIL_FIRST.id, DnaSchema.Attribute.RAIL_CURRENTTIME.id, date, 0, 6);

            // ---- THERMOSTAT MODELS AND HANDLING OF TEMPERATURE ----

            // The temperature model supports:
            //
            // Temperatures:
            //   - Room temperature
            //   - Floor temperature
            //
            // Setpoints:
            //    - Home setpoint.
            //    - Away setpoint.
            //    - Asleep setpoint.
            //

            final int maxRooms = 9;

            // Read once for all rooms and used below as one bit per room, laid out like
            // LIVINGZONE.
            byte[] roomLinks = dataModel.getValue(DnaSchema.ConfigGroup.ALL_ROOMS.id, DnaSchema.Attribute.EXTENDEDATHOME.id);

            byte[] pauseSetpoint = dataModel.getValue(DnaSchema.ConfigGroup.ALL_ROOMS.id, DnaSchema.Attribute.PAUSE_SETPOINT.id);
            // isPlanActive may clear an expired plan as a side effect, so these calls also change
            // the model.
            boolean pauseActive = isPlanActive(dataModel, DnaSchema.Attribute.PAUSE_PLAN);

            byte[] vacationSetpoint = dataModel.getValue(DnaSchema.ConfigGroup.ALL_ROOMS.id, DnaSchema.Attribute.VACATION_SETPOINT.id);
            boolean vacationActive = isPlanActive(dataModel, DnaSchema.Attribute.VACATION_PLAN);

            // Handles rooms 0 to 8, the nine rooms createDemoState adds.
            for(int room = 0;room < maxRooms;room++) {

                int entity = DnaSchema.ConfigGroup.ROOM_FIRST.id + room;

                boolean ignoreTemperature = pauseActive || vacationActive;


                // Update setpoints from pause vacation mode
                if(!ignoreTemperature) {
                    // Restores only on the first call after plans end, because setpointsCopied is
                    // set from this call's plan state after the loop.
                    if(setpointsCopied) {

                        // Restores the setpoints from their copies
                        byte[] setpointAtHome = dataModel.getValue(entity, DnaSchema.Attribute.SETPOINTATHOMECOPY.id);
                        byte[] setpointAway = dataModel.getValue(entity, DnaSchema.Attribute.SETPOINTAWAYCOPY.id);
                        byte[] setpointAsleep = dataModel.getValue(entity, DnaSchema.Attribute.SETPOINTASLEEPCOPY.id);

                        if(setpointAtHome != null) {
                            dataModel.storeValue(entity, DnaSchema.Attribute.ROOM_SETPOINTATHOME.id, setpointAtHome, 0, 2);
                        }

                        if(setpointAway != null) {
                            dataModel.storeValue(entity, DnaSchema.Attribute.ROOM_SETPOINTAWAY.id, setpointAway, 0, 2);
                        }

                        if(setpointAsleep != null) {
                            dataModel.storeValue(entity, DnaSchema.Attribute.ROOM_SETPOINTASLEEP.id, setpointAsleep, 0, 2);
                        }                        
                    }

                } else {
                    // Copies only on the first call with an active plan; later calls keep the
                    // saved values rather than the plan setpoints written below.
                    if(!setpointsCopied) {

                        byte[] setpointAtHome = dataModel.getValue(entity, DnaSchema.Attribute.ROOM_SETPOINTATHOME.id);
                        byte[] setpointAway = dataModel.getValue(entity, DnaSchema.Attribute.ROOM_SETPOINTAWAY.id);
                        byte[] setpointAsleep = dataModel.getValue(entity, DnaSchema.Attribute.ROOM_SETPOINTASLEEP.id);

                        if(setpointAtHome != null) {
                            dataModel.storeValue(entity, DnaSchema.Attribute.SETPOINTATHOMECOPY.id, setpointAtHome, 0, 2);
                        }

                        if(setpointAway != null) {
                            dataModel.storeValue(entity, DnaSchema.Attribute.SETPOINTAWAYCOPY.id, setpointAway, 0, 2);
                        }

                        if(setpointAsleep != null) {
                            dataModel.storeValue(entity, DnaSchema.Attribute.SETPOINTASLEEPCOPY.id, setpointAsleep, 0, 2);
                        }
                    }

                    // Updates the value of the setpoints
                    if(vacationActive) {
                        // Each setpoint is overwritten with the first two bytes of the house-wide
                        // vacation setpoint.
                        dataModel.storeValue(entity, DnaSchema.Attribute.ROOM_SETPOINTATHOME.id, vacationSetpoint, 0, 2);
                        dataModel.storeValue(entity, DnaSchema.Attribute.ROOM_SETPOINTAWAY.id, vacationSetpoint, 0, 2);
                        dataModel.storeValue(entity, DnaSchema.Attribute.ROOM_SETPOINTASLEEP.id, vacationSetpoint, 0, 2);
                    }

                    // Similar if pausemode is enabled
                    if(pauseActive) {
                        dataModel.storeValue(entity, DnaSchema.Attribute.ROOM_SETPOINTATHOME.id, pauseSetpoint, 0, 2);
                        dataModel.storeValue(entity, DnaSchema.Attribute.ROOM_SETPOINTAWAY.id, pauseSetpoint, 0, 2);
                        dataModel.storeValue(entity, DnaSchema.Attribute.ROOM_SETPOINTASLEEP.id, pauseSetpoint, 0, 2);
                    }
                }

                // Rooms without a ROOM_ROOMCONTROL value are skipped, so the simulator never
                // touches them.
                byte[] roomcontrol = dataModel.getValue(entity, DnaSchema.Attribute.ROOM_ROOMCONTROL.id);
                if(roomcontrol != null) {
                    Double newTemperature = null;

                    boolean isManual = roomcontrol[0] == ROOMCONTROL_MANUAL;


                    // Target priority is pause, then vacation, then manual control (home
                    // setpoint), then the per-room bit in EXTENDEDATHOME, then the schedule for
                    // the current time.
                    if(pauseActive) {
                        newTemperature = PayloadCodec.decodeTemperature(dataModel.getValue(DnaSchema.ConfigGroup.ALL_ROOMS.id, DnaSchema.Attribute.PAUSE_SETPOINT.id));

                    } else if(vacationActive) {
                        newTemperature = PayloadCodec.decodeTemperature(dataModel.getValue(DnaSchema.ConfigGroup.ALL_ROOMS.id, DnaSchema.Attribute.VACATION_SETPOINT.id));

                    } else if(isManual) {
                        newTemperature = PayloadCodec.decodeTemperature(dataModel.getValue(entity, DnaSchema.Attribute.ROOM_SETPOINTATHOME.id));

                    } else {

                        // Bit room & 7 of byte room/8 + 1.
                        boolean isWeekend = roomLinks != null && ((roomLinks[room / 8 + 1] >> (room & 7)) & 1) == 1;

                        if(isWeekend) {
                            newTemperature = PayloadCodec.decodeTemperature(dataModel.getValue(entity, DnaSchema.Attribute.ROOM_SETPOINTATHOME.id));

                        } else {

                            // The scheduled mode is also written back to ROOM_ROOMMODE so it
                            // appears in the next change report.
                            byte[] res = { currentRoomMode(dataModel, room) };
                            dataModel.storeValue(entity, DnaSchema.Attribute.ROOM_ROOMMODE.id, res, 0, res.length);


                            switch (res[0]) {

                                case ROOMMODE_HOME:
                                    newTemperature = PayloadCodec.decodeTemperature(dataModel.getValue(entity, DnaSchema.Attribute.ROOM_SETPOINTATHOME.id));
                                    break;

                                case ROOMMODE_AWAY:
                                    newTemperature = PayloadCodec.decodeTemperature(dataModel.getValue(entity, DnaSchema.Attribute.ROOM_SETPOINTAWAY.id));
                                    break;

                                case ROOMMODE_ASLEEP:
                                    newTemperature = PayloadCodec.decodeTemperature(dataModel.getValue(entity, DnaSchema.Attribute.ROOM_SETPOINTASLEEP.id));
                                    break;

                                // currentRoomMode returns only the three mode constants, so this
                                // branch leaves the target null.
                                default:
                                    break;
                            }
                        }
                    }

                    // A null target is passed to the simulator as 0.
                    if(newTemperature != null) {
                        // Runs the temperature simulator
                        temperatureSimulator.updateRoom(dataModel, room, newTemperature);
                    } else {
                        // Runs the temperature simulator
                        temperatureSimulator.updateRoom(dataModel, room, 0);
                    }
                }
            }

            // Set only after every room is processed, so all rooms in one call see the same copied
            // state; an exception before this line leaves the flag unchanged.
            setpointsCopied = pauseActive || vacationActive;


        } catch(Exception e) {
            Log.d(TAG, "Error while trying to do update. Ignoring.", e);
        }
    }

    /**
     * Returns true once the start date of the plan has passed while its end date has not.
     * Clears the plan when its end date has passed.
     */
    private static boolean isPlanActive(DeviceDataModel dataModel, DnaSchema.Attribute plan) {

        // Expects 15 bytes: a length byte, a start-enable byte at 1, a start date at 2 to 7, an
        // end-enable byte at 8 and an end date at 9 to 14. Any other length, or no value, counts
        // as inactive.
        byte[] pausePlan = dataModel.getValue(DnaSchema.ConfigGroup.ALL_ROOMS.id, plan.id);
        if(pausePlan == null || pausePlan.length != 15) {
            return false;
        }

        // Enabling bits
        boolean startEnabled = pausePlan[1] != 0;
        boolean endEnabled = pausePlan[8] != 0;

        Date startDate = !startEnabled ? null : PayloadCodec.decodeDate(pausePlan, 2);
        Date endDate = !endEnabled ? null : PayloadCodec.decodeDate(pausePlan, 9);

        Date ts = new Date();

        // A date counts as reached when it is not after now, so a start exactly equal to now is
        // already active.
        boolean startOk = startDate != null && !startDate.after(ts);
        boolean endOk = endDate != null && !endDate.after(ts);

        // A plan with start disabled is never active; a plan with end disabled stays active once
        // started.
        boolean activate = false;
        // Active from the start date until the end date.
        if(startOk && !endOk)
            activate = true;

        // Clears the plan
        if(endOk) {
            // Clears the plan once its end date has passed.
            byte[] empty = new byte[14];
            // The 14 zero bytes stored here fail the length-15 check on later calls, so the
            // cleared plan stays inactive.
            dataModel.storeValue(DnaSchema.ConfigGroup.ALL_ROOMS.id, plan.id, empty, 0, empty.length);
        }

        return activate;
    }

    /**
     * Returns the mode of the first schedule entry that contains the current minute of the day, or
     * away if none does. For example 14:30 gives 14 * 60 + 30 = 870.
     */
    private static byte currentRoomMode(DeviceDataModel dataModel, int room) {

        Calendar dt = Calendar.getInstance();
        int minutesOfDay = (dt.get(Calendar.HOUR_OF_DAY) * 60) + dt.get(Calendar.MINUTE);

        DnaSchema.Attribute schedulePlan = null;
        int day = dt.get(Calendar.DAY_OF_WEEK);
        // Calendar numbers Sunday as 1 and Monday as 2, so this maps Monday to 0 and Saturday (7)
        // to 5, while Sunday (1) gives 6 and falls to the default case.
        day = ((day - 2) + 7) % 7;

        switch (day) {
            case 0: schedulePlan = DnaSchema.Attribute.ROOM_SCHEDULEMONDAY; break;
            case 1: schedulePlan = DnaSchema.Attribute.ROOM_SCHEDULETUESDAY; break;
            case 2: schedulePlan = DnaSchema.Attribute.ROOM_SCHEDULEWEDNESDAY; break;
            case 3: schedulePlan = DnaSchema.Attribute.ROOM_SCHEDULETHURSDAY; break;
            case 4: schedulePlan = DnaSchema.Attribute.ROOM_SCHEDULEFRIDAY; break;
            case 5: schedulePlan = DnaSchema.Attribute.ROOM_SCHEDULESATURDAY; break;
            default: schedulePlan = DnaSchema.Attribute.ROOM_SCHEDULESUNDAY; break;
        }

        int entity = DnaSchema.ConfigGroup.ROOM_FIRST.id + room;
        byte[] buffer = dataModel.getValue(entity, schedulePlan.id);
        // Decoding of the stored day value into time ranges with modes is left to
        // HouseStatusMapper.
        List<ModeSchedule> schedule = HouseStatusMapper.decodeTemperatureValue(buffer);

        // Entries are checked in list order, so when ranges overlap the first match wins.
        for(ModeSchedule item : schedule) {

            boolean contains = item.contains(minutesOfDay);
            if(!contains) {
                continue;
            }

            RawMode mode = item.getMode();
            switch (mode) {

                case AtHome:
                    return ROOMMODE_HOME;

                case Away:
                    return ROOMMODE_AWAY;

                case Asleep:
                    return ROOMMODE_ASLEEP;
            }
        }

        // The room is out of schedule. Change to away mode
        return ROOMMODE_AWAY;
    }

    /**
     * Syncs schedules with livingzone. Copies the livingzone schedules to the livingzone rooms.
     */
    private void syncLivingZone(DeviceDataModel dataModel) {

        // Change in schedules or livingzone booleans.
        boolean changed = false;

        // The copy runs only if an ALL_ROOMS schedule day or the LIVINGZONE value is known in the
        // model, such as after markKnown for an incoming message.
        DnaSchema.Attribute[] schedules = HouseStatusMapper.SCHEDULE_DAYS;
        for(int i = 0, n = schedules.length;i < n;i++) {
            changed |= dataModel.isKnown(DnaSchema.ConfigGroup.ALL_ROOMS.id, schedules[i].id);
        }

        changed |= dataModel.isKnown(DnaSchema.ConfigGroup.ALL_ROOMS.id, DnaSchema.Attribute.LIVINGZONE.id);

        if(changed) {
            Log.d(TAG, "livingZoneScheduleDirty, copying schedule to rooms:");

            // Checks rooms 0 to 8 only, matching the rooms the demo creates.
            for(int i = 0;i < 9;i++) {
                if(isLivingZoneSet(dataModel, i)) {
                    Log.d(TAG, "livingZoneScheduleDirty, copying schedule to room " + i);
                    copyLivingZoneSchedule(dataModel, i);
                }
            }
        }
    }

    /**
     * Copy a schedules from ALL_ROOM to the specific room.
     */
    private void copyLivingZoneSchedule(DeviceDataModel dataModel, int room) {

        // Days with no ALL_ROOMS value are skipped, leaving the room's own schedule for that day.
        DnaSchema.Attribute[] schedules = HouseStatusMapper.SCHEDULE_DAYS;
        for(int i = 0, n = schedules.length;i < n;i++) {
            byte[] value = dataModel.getValue(DnaSchema.ConfigGroup.ALL_ROOMS.id, schedules[i].id);
            if(value != null) {
                dataModel.storeValue(DnaSchema.ConfigGroup.ROOM_FIRST.id + room, schedules[i].id, value, 0, value.length);
            }
        }
    }

    /**
     * True if the livingzone bit of the room is set.
     */
    private boolean isLivingZoneSet(DeviceDataModel dataModel, int room) {

        byte[] livingzone = dataModel.getValue(DnaSchema.ConfigGroup.ALL_ROOMS.id, DnaSchema.Attribute.LIVINGZONE.id);

        // Byte 0 is skipped because writeLengthPrefixed fills it with the length; room r uses bit
        // r & 7 of byte r / 8 + 1. With the demo value, byte 1 is 0x07, so rooms 0, 1 and 2 test
        // as set.
        int index = room / 8 + 1;
        // A missing or too-short value means the room is not in the living zone.
        if(livingzone == null || index >= livingzone.length) {
            return false;
        }

        byte bit = (byte)(1 << (room & 7));
        return (livingzone[index] & bit) != 0;
    }

    /**
     * Each record is one entity byte, the attribute as two little-endian bytes, a length byte and
     * the value bytes; a null value is written as length 0 with no data.
     * ByteArrayOutputStream.write(int) keeps only the low 8 bits of entity and length.
     */
    private DeviceDataModel.DeviceDataVisitor createWriter(final ByteArrayOutputStream buf) {
        return new DeviceDataModel.DeviceDataVisitor() {

            @Override
            public void visit(int entity, int attribute, byte[] value) {

                // Writes
                buf.write(entity);
                buf.write(attribute & 0xff);
                buf.write((attribute >> 8) & 0xff);

                if(value != null) {
                    buf.write(value.length);
                    buf.write(value, 0, value.length);

                } else {
                    buf.write(0);
                }
            }
        };
    }

    @Override
    public void disconnect() {
        // Stops the tick; peers and their models stay in the map.
        mainHandler.removeCallbacks(updateTask);
    }

    @Override
    public String getLocalId() {
        return "01234567890123456789012345678901";
    }

    @Override
    public void enablePairingMode(int timeout) {
        Log.d(TAG, "Ignoring call to enable pairing mode");
    }

    @Override
    public void stopPairing() {
        Log.d(TAG, "Ignoring call to disablePairingMode");
    }

    @Override
    public void placeLocalCall(String address, String user, String serviceFilter, int port, int flags) {
        Log.d(TAG, "Ignoring local call");
    }

    @Override
    public void pairRemote(String code) {
        Log.d(TAG, "Ignoring remote pair");
    }

    @Override
    public PeerConnection placeRemoteCall(final String code, String serviceFilter, int flags) throws MdgWrappedException {
        // Only the code "DnaClientDemo" is accepted; any other code throws before any peer is
        // created.
        if(!code.equals("DnaClientDemo")) {
            throw new MdgWrappedException(new MdgLibException(-1));
        }

        final DemoPeerConnection peerConnection = new DemoPeerConnection(null);

        final Peer peer = new Peer();
        peer.name = code;
        peer.link = peerConnection;
        peer.state = ConnectionState.UNCONNECTED;
        // Each call builds a fresh demo model, so reconnecting with the same code starts from the
        // default house again.
        peer.device = createDemoState();

        peers.put(code, peer);

        // After 200 ms, listeners receive the routing state, the connection gets its name and the
        // peer becomes eligible for its initial packet on the next tick.
        mainHandler.postDelayed(new Runnable()  {

            @Override
            public void run() {

                RoutingState routingState  = RoutingState.routing_connected;

                if(peer.device == null) {
                    routingState = RoutingState.routing_peer_not_available;
                    peers.remove(peer);
                }

                for(MdgClientListener listener : listeners) {
                    listener.onRoutingStateChanged(peerConnection, routingState);
                }

                // Naming the connection only here means messages sent before this callback are
                // dropped by sendMessage.
                peerConnection.peerName = code;
                peer.state = ConnectionState.AWAITING_INITIAL_PACKET;
            }
        }, 200);

        return peerConnection;
    }

    /** Possible heating modes */
    enum HeatingMode {
        OFF(0),
        HEATING(1),
        COOLING(2)
        ;

        /**
         * Holds the same numbers as ordinal(), which updateRoom writes as the heating state.
         */
        int value;
        HeatingMode(int value) {
            this.value = value;
        }
    }

    /** Simulates the temperature for a room */
    public static class TemperatureSimulator {

        /** Maximum value to change a temperature in an iteration cycle */
        final double maxStep = 0.03;

        /**
         * Updates the room state on the data model with an imported temperature.
         * Will make the temperature converge towards the target temperature.
         */
        public void updateRoom(DeviceDataModel dataModel, int roomNo, double threshold) {

            // The target is in degrees, while the stored temperature is two bytes holding
            // hundredths, as written back below with a factor of 100.
            int entity = DnaSchema.ConfigGroup.ROOM_FIRST.id + roomNo;

            // Looks up the room temperature.
            byte[] bin = dataModel.getValue(entity, DnaSchema.Attribute.ROOM_ROOMTEMPERATURE.id);
            Double temperature = PayloadCodec.decodeTemperature(bin);
            if(temperature == null) {
                return;
            }

            // We only change or check the temperature 30% of the updates
            if((threshold - temperature != 0) && Math.random() > 0.7) {

                double changeDegrees = Math.min(Math.abs(threshold - temperature), maxStep);
                double signum = Math.signum(threshold - temperature);

                Log.d(TAG, "update: changeDegrees=" + changeDegrees + ", signum=" + signum + ", diff=" + (threshold - temperature));

                double newTemperature = temperature + (changeDegrees * signum);
                writeUint16(dataModel, entity, DnaSchema.Attribute.ROOM_ROOMTEMPERATURE, (int)(newTemperature * 100));
                // Floor temperature is set to the same value as room temperature on each step.
                writeUint16(dataModel, entity, DnaSchema.Attribute.ROOM_FLOORTEMPERATURE, (int)(newTemperature * 100));
            }

            // Updates the heating state based on the difference
            HeatingMode coolingHeatingState = HeatingMode.OFF;
            // Uses the temperature from before this call's step, with a 0.1-degree band either way
            // reported as OFF. For example, a difference of 0.05 gives OFF and -0.2 gives COOLING.
            if((threshold - temperature) > 0.1) {
                coolingHeatingState = HeatingMode.HEATING;
            } else if((threshold - temperature) < -0.1) {
                coolingHeatingState = HeatingMode.COOLING;
            }

            // Only update the mode if it has changed
            byte[] temperaturemode = dataModel.getValue(entity, DnaSchema.Attribute.ROOM_HEATINGCOOLINGSTATE.id);
            // Writing only on a change keeps the heating state out of the next change report when
            // it stays the same.
            if(temperaturemode[0] != coolingHeatingState.ordinal()) {
                writeUint8(dataModel, entity, DnaSchema.Attribute.ROOM_HEATINGCOOLINGSTATE, coolingHeatingState.ordinal());
            }
        }
    }
}
