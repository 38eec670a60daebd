/*
 * Simulates a set of heating devices locally behind the MdgClient interface. A singleton builds
 * nine in-memory room models with fixed starting values, and placeRemoteCall opens a session on
 * one of them by peer id. After connect starts the poll task, each pass sends a full snapshot to
 * sessions awaiting their first packet. For connected sessions it derives the scheduler mode,
 * moves the room temperature towards the chosen setpoint and sends what forEachKnown visits.
 * Messages sent through a session's connection are parsed on the same main-looper handler as the
 * poll task and the delayed routing report, so these runnables never overlap one another.
 */
package com.obronex.cumulus.mapping;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.obronex.cumulus.app.firstuse.setup.SetupActivity;
import com.obronex.cumulus.app.firstuse.setup.screens.SettingsHelper;
import com.obronex.cumulus.connect.ClientOptions;
import com.obronex.cumulus.connect.ControlState;
import com.obronex.cumulus.connect.DefaultClientOptions;
import com.obronex.cumulus.connect.MdgClient;
import com.obronex.cumulus.connect.MdgClient.MdgClientListener;
import com.obronex.cumulus.connect.MessageBuilder;
import com.obronex.cumulus.connect.PeerConnection;
import com.obronex.cumulus.connect.RoutingState;
import com.obronex.cumulus.mapping.DominionProtocol.DeviceGroup;
import com.obronex.cumulus.mapping.DominionProtocol.PairingMessageType;
import com.obronex.cumulus.mapping.DominionRequest.ScheduleState;
import com.obronex.cumulus.model.DeviceDataModel;
import com.obronex.cumulus.model.DeviceDataModel.DeviceDataVisitor;
import com.obronex.cumulus.model.ModeSchedule;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * Demo client simulating rooms
 * - Random room temp
 * - Target Temperature (from scheduler state)
 * - Regulator: bang + inertia
 */

public class DominionClient implements MdgClient {
    // Singleton
    private static DominionClient instance;

    // Handler
    private Handler handler = new Handler(Looper.getMainLooper());

    // Settings
    private ClientOptions settings = new DefaultClientOptions();

    // Rooms
    private Map<String, DeviceDataModel> devices;

    // Sessions
    private Map<String, PeerSession> sessions = new HashMap<>();

    // Listeners
    private List<MdgClientListener> listeners = new ArrayList<>();

    // Regulator
    private RoomTemperatureRegulator regulator = new RoomTemperatureRegulator();

    // Poll task
    private Runnable pollTask = new Runnable() {
        // Each pass handles every session by its state and then reposts itself 1000 ms later, so
        // polling repeats until disconnect removes it from the handler.
        @Override
        public void run() {
            // Run for all open sessions
            for (PeerSession session : sessions.values()) {
                // Skip unconnected
                if (session.state == ConnectionState.UNCONNECTED) continue;

                // Initial send
                if (session.state == ConnectionState.AWAITING_INITIAL_PACKET) {
                    // pushState sends the full snapshot and marks the session CONNECTED, so
                    // schedule and delta handling for it begin on the next pass.
                    pushState(session);
                    continue;
                }

                if (session.state == ConnectionState.CONNECTED) {
                    // Grab room data
                    DeviceDataModel room = session.data;

                    // Try to update data
                    applySchedule(room);

                    // Capture changes
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    // Each visited value becomes a record in the createWriter format; an empty
                    // stream leads to no listener call below.
                    room.forEachKnown(createWriter(out));
                    room.clear();

                    // Get byte array
                    byte[] data = out.toByteArray();

                    // Push data
                    if (data.length > 0)
                        for (MdgClientListener l : listeners)
                            l.onDataReceived(session.connection, data);
                }
            }

            // Reposting sits after the loop, so it happens even when there are no sessions at all.
            handler.postDelayed(this, 1000);
        }
    };

    /**
     * Fills devices with nine rooms keyed PEER_ID_1 to PEER_ID_9 before the instance is handed
     * out.
     */
    private DominionClient() {
        // Load rooms
        devices = new HashMap<>();
        populateRooms();
    }

    /**
     * Creates the one instance on the first call and returns it afterwards, so the rooms and their
     * random start temperatures are fixed from then on.
     */
    public static DominionClient getInstance() {
        if (instance == null)
            instance = new DominionClient();

        return instance;
    }

    /**
     * Populates room database
     */
    private void populateRooms() {
        // Predefined rooms
        createRoom(1, "Living room", "Living");
        createRoom(2, "Kitchen", "Living");
        createRoom(3, "Dining room", "Living");
        createRoom(4, "Conservatory", "None");
        createRoom(5, "Master bedroom", "None");
        createRoom(6, "Marys room", "None");
        createRoom(7, "Peters room", "None");
        createRoom(8, "Bath", "None");
        createRoom(9, "Garage", "None");
    }

    /**
     * Creates room and stores in database
     */
    private void createRoom(int index, String name, String zone) {
        // The key placeRemoteCall must receive to reach this room, e.g. index 3 gives PEER_ID_3.
        String peerId = "PEER_ID_" + index;

        // Values are stored by group id and message code; each helper below fixes the byte layout
        // of one value kind.
        DeviceDataModel room = new DeviceDataModel();

        // Globals
        room.storeValue(DeviceGroup.DEVICEGLOBAL.id, PairingMessageType.GLOBAL_BRANDID.code, new byte[]{0x00}, 0, 1);

        // 5. Pairing count
        room.storeValue(DeviceGroup.MDG.id, PairingMessageType.MDG_PAIRING_COUNT.code, new byte[]{0x04}, 0, 1);

        // 6. MDG Pairing
        putBytes(room, DeviceGroup.MDG, PairingMessageType.MDG_PAIRING_1_DESCRIPTION, "David".getBytes(Charset.forName("UTF-8")));
        putBytes(room, DeviceGroup.MDG, PairingMessageType.MDG_PAIRING_2_DESCRIPTION, "Alice".getBytes(Charset.forName("UTF-8")));
        putBytes(room, DeviceGroup.MDG, PairingMessageType.MDG_PAIRING_3_DESCRIPTION, "Robert".getBytes(Charset.forName("UTF-8")));
        putBytes(room, DeviceGroup.MDG, PairingMessageType.MDG_PAIRING_1_ID, new byte[]{1});
        putBytes(room, DeviceGroup.MDG, PairingMessageType.MDG_PAIRING_2_ID, new byte[]{2});
        putBytes(room, DeviceGroup.MDG, PairingMessageType.MDG_PAIRING_3_ID, new byte[]{3});

        // 7. Relay and on time
        putInt(room, DeviceGroup.DOMINION_SYSTEM, PairingMessageType.SYSTEM_RUNTIME_INFO_RELAY_COUNT, 741);
        putInt(room, DeviceGroup.DOMINION_SYSTEM, PairingMessageType.SYSTEM_RUNTIME_INFO_RELAY_ON_TIME, 2575380);

        // 8. Time is valid
        putByte(room, DeviceGroup.DOMINION_SYSTEM, PairingMessageType.SYSTEM_TIME_ISVALID, 1);

        // 9. Time
        putDate(room, DeviceGroup.DOMINION_SYSTEM, PairingMessageType.SYSTEM_TIME, new Date());

        // 10. Time offset
        Calendar c = Calendar.getInstance();
        // Offset in minutes from two millisecond offsets, e.g. ZONE_OFFSET 3600000 plus DST_OFFSET
        // 3600000 gives 7200000 / 1000 / 60 = 120; a negative result is kept as its 16-bit two's
        // complement by putShort, so -60 is stored as 0xFFC4.
        putShort(room, DeviceGroup.DOMINION_SYSTEM, PairingMessageType.SYSTEM_TIME_OFFSET, (c.get(Calendar.DST_OFFSET) + c.get(Calendar.ZONE_OFFSET)) / 1000 / 60);

        // 11. Wizard info
        putBytes(room, DeviceGroup.DOMINION_SYSTEM, PairingMessageType.SYSTEM_WIZARD_INFO, SettingsHelper.encodeSettings(SetupActivity.DEFAULT_SETTINGS));

        // 12. Heating state
        putByte(room, DeviceGroup.DOMINION_SYSTEM, PairingMessageType.SYSTEM_HEATING_INFO, 0);

        // 13. Alarm information
        putByte(room, DeviceGroup.DOMINION_SYSTEM, PairingMessageType.SYSTEM_ALARM_INFO, 0);

        // 14. Window open
        putByte(room, DeviceGroup.DOMINION_SYSTEM, PairingMessageType.SYSTEM_WINDOW_OPEN, 0);

        // 15. Info Forecast enabled
        putByte(room, DeviceGroup.DOMINION_SYSTEM, PairingMessageType.SYSTEM_INFO_FORECAST_ENABLED, 0);

        // 16. Info Breakout
        putByte(room, DeviceGroup.DOMINION_SYSTEM, PairingMessageType.SYSTEM_INFO_BREAKOUT, 0);

        // 17. Info window open detection
        putByte(room, DeviceGroup.DOMINION_SYSTEM, PairingMessageType.SYSTEM_INFO_WINDOW_OPEN_DETECTION, 0);

        // 18. Ui safety lock
        putByte(room, DeviceGroup.DOMINION_SYSTEM, PairingMessageType.SYSTEM_UI_SAFETY_LOCK, 0);

        // 19. Ui brightness
        putByte(room, DeviceGroup.DOMINION_SYSTEM, PairingMessageType.SYSTEM_UI_BRIGTHNESS, 100);

        // 20. System room name
        putBytes(room, DeviceGroup.DOMINION_SYSTEM, PairingMessageType.SYSTEM_ROOM_NAME, name.getBytes(Charset.forName("UTF-8")));

        // 21. System zone name
        putBytes(room, DeviceGroup.DOMINION_SYSTEM, PairingMessageType.SYSTEM_ZONE_NAME, zone.getBytes(Charset.forName("UTF-8")));

        // 22. Scheduler control info
        putByte(room, DeviceGroup.DOMINION_SCHEDULER, PairingMessageType.SCHEDULER_CONTROL_INFO, 2);

        // 22. Scheduler control mode
        putByte(room, DeviceGroup.DOMINION_SCHEDULER, PairingMessageType.SCHEDULER_CONTROL_MODE, 0);

        // 23. Cur temp
        int initTemp = (1500 + (new Random().nextInt(10) * 100 / 2));
        // nextInt(10) gives 0 to 9, times 100 / 2 gives 0 to 450 in steps of 50, so the start is
        // 1500 to 1950; the regulator writes degrees times 100 into these keys, so this reads as
        // 15.00 to 19.50 degrees.
        putShort(room, DeviceGroup.DOMINION_HEATING, PairingMessageType.HEATING_TEMPERATURE_FLOOR, initTemp);

        // 24. Init temp
        putShort(room, DeviceGroup.DOMINION_HEATING, PairingMessageType.HEATING_TEMPERATURE_ROOM, initTemp);

        // 24. Scheduler set comfort
        putShort(room, DeviceGroup.DOMINION_SCHEDULER, PairingMessageType.SCHEDULER_SETPOINT_COMFORT, 2100);

        // 25. Scheduler set economy
        putShort(room, DeviceGroup.DOMINION_SCHEDULER, PairingMessageType.SCHEDULER_SETPOINT_ECONOMY, 1800);

        // 26. Scheduler set manual
        putShort(room, DeviceGroup.DOMINION_SCHEDULER, PairingMessageType.SCHEDULER_SETPOINT_MANUAL, 2200);

        // 27. Scheduler set away
        putShort(room, DeviceGroup.DOMINION_SCHEDULER, PairingMessageType.SCHEDULER_SETPOINT_AWAY, 1500);

        // 28. Scheduler set frost protection
        putShort(room, DeviceGroup.DOMINION_SCHEDULER, PairingMessageType.SCHEDULER_SETPOINT_FROST_PROTECTION, 700);

        // 29. Scheduler floor comfort
        putShort(room, DeviceGroup.DOMINION_SCHEDULER, PairingMessageType.SCHEDULER_SETPOINT_FLOOR_COMFORT, 2000);

        // 30. Scheduler floor comfort enabled
        putByte(room, DeviceGroup.DOMINION_SCHEDULER, PairingMessageType.SCHEDULER_SETPOINT_FLOOR_COMFORT_ENABLED, 0);

        // 31. Max floor
        putShort(room, DeviceGroup.DOMINION_SCHEDULER, PairingMessageType.SCHEDULER_SETPOINT_MAX_FLOOR, 3200);

        // 31. Scheduler temporary
        putShort(room, DeviceGroup.DOMINION_SCHEDULER, PairingMessageType.SCHEDULER_SETPOINT_TEMPORARY, 2100);

        // 32. Scheduler away is planned
        putByte(room, DeviceGroup.DOMINION_SCHEDULER, PairingMessageType.SCHEDULER_AWAY_ISPLANNED, 0);

        // 33. Scheduler away
        putBytes(room, DeviceGroup.DOMINION_SCHEDULER, PairingMessageType.SCHEDULER_AWAY, new byte[14]);

        // 34. Logs energy
        putInt(room, DeviceGroup.DOMINION_LOGS, PairingMessageType.LOG_ENERGY_CONSUMPTION_TOTAL, 2575380);
        putInt(room, DeviceGroup.DOMINION_LOGS, PairingMessageType.LOG_ENERGY_CONSUMPTION_30DAYS, 18420);
        putInt(room, DeviceGroup.DOMINION_LOGS, PairingMessageType.LOG_ENERGY_CONSUMPTION_7DAYS, 4980);

        // 35. Schedules
        byte[] weekSchedule = SettingsHelper.buildWeekSchedule();
        // Goes through putBytes, so the schedule gets a one-byte length prefix like the other byte
        // fields.
        putBytes(room, DeviceGroup.DOMINION_SCHEDULER, PairingMessageType.SCHEDULER_WEEK, weekSchedule);

        // clear runs after every initial value is stored and before the first applySchedule, the
        // same order the poll task follows after capturing a packet.
        room.clear();
        // Derives the scheduler state and runs one regulator step before any session exists.
        applySchedule(room);

        // Add room to database
        devices.put(peerId, room);
    }

    /** Helper functions */
    private static void putByte(DeviceDataModel room, DeviceGroup group, PairingMessageType message, int value) {
        // Only the low 8 bits survive, e.g. 300 is stored as 44.
        value &= 0xFF;
        byte[] data = new byte[]{
                (byte) (value & 0xFF),
        };

        room.storeValue(group.id, message.code, data, 0, 1);
    }

    private static void putShort(DeviceDataModel room, DeviceGroup group, PairingMessageType message, int value) {
        // Two bytes, low byte first: 2100 = 0x0834 is stored as 0x34, 0x08.
        value &= 0xFFFF;
        byte[] data = new byte[]{
                (byte) (value & 0xFF),
                (byte) ((value >> 8) & 0xFF)
        };

        room.storeValue(group.id, message.code, data, 0, 2);
    }

    private static void putInt(DeviceDataModel room, DeviceGroup group, PairingMessageType message, int value) {
        // Four bytes, low byte first: 741 = 0x02E5 is stored as 0xE5, 0x02, 0x00, 0x00.
        byte[] data = new byte[]{
                (byte) (value & 0xFF),
                (byte) ((value >> 8) & 0xFF),
                (byte) ((value >> 16) & 0xFF),
                (byte) ((value >> 24) & 0xFF)
        };

        room.storeValue(group.id, message.code, data, 0, 4);
    }

    private static void putBytes(DeviceDataModel room, DeviceGroup group, PairingMessageType message, byte[] value) {
        // One length byte then the content, e.g. "David" gives 0x05 followed by its five bytes;
        // the length is cast to a byte, so content over 255 bytes would not fit the prefix.
        byte[] data = new byte[value.length + 1];
        data[0] = (byte) value.length;
        System.arraycopy(value, 0, data, 1, value.length);

        room.storeValue(group.id, message.code, data, 0, data.length);
    }

    private static void putDate(DeviceDataModel room, DeviceGroup group, PairingMessageType message, Date date) {
        // Unlike putBytes, the encoded date is stored as returned, with no length prefix.
        byte[] data = PayloadCodec.encodeDate(date);

        room.storeValue(group.id, message.code, data, 0, data.length);
    }

    /** Public functions */

    @Override
    public void addListener(MdgClientListener listener) {
        // Listeners are called in the order added; adding one twice makes it receive each event
        // twice.
        listeners.add(listener);
    }

    @Override
    public void removeListener(MdgClientListener listener) {
        // Only the first matching entry is removed.
        listeners.remove(listener);
    }

    /**
     * Reports the control connection after 200 ms and starts polling after 500 ms, so listeners
     * hear of the connection before the first poll.
     */
    @Override
    public void connect() {
        // Start task
        handler.postDelayed(pollTask, 500);

        // Report control connection
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                for (MdgClientListener l : listeners)
                    l.onControlStateChanged(ControlState.control_connected);
            }
        }, 200);
    }

    /**
     * Picks the room's effective scheduler state, writes it back when it differs from the stored
     * one and regulates the room towards the setpoint of that state.
     */
    private void applySchedule(DeviceDataModel room) {
        // Any exception, such as a mode byte outside the ScheduleState range, is logged and the
        // whole pass for this room is skipped.
        try {
            // Read scheduler state
            byte desired = room.getValue(DeviceGroup.DOMINION_SCHEDULER.id, PairingMessageType.SCHEDULER_CONTROL_INFO.code)[0];

            // Current local scheduler state
            byte current = desired;
            // When the mode key is present it decides the state alone; the stored control info
            // only serves as the comparison value below.
            if (room.isKnown(DeviceGroup.DOMINION_SCHEDULER.id, PairingMessageType.SCHEDULER_CONTROL_MODE.code)) {
                ScheduleState state = ScheduleState.values()[room.getValue(DeviceGroup.DOMINION_SCHEDULER.id, PairingMessageType.SCHEDULER_CONTROL_MODE.code)[0]];

                // Sync local state
                switch (state) {
                    case WEEKLY_SCHEDULE_OFF:
                        current = 1;  // Manual
                        break;
                    case OFF_STATE_ON:
                        current = 7;
                        break;
                    case FROST_PROTECTION_ON:
                        current = 6;
                        break;
                    case TEMPORARY_HOME_ON:
                        current = 8;
                        break;
                    default:
                        // Every state not listed above, WEEKLY_SCHEDULE_ON included, maps to
                        // comfort.
                        current = 2;  // WEEKLY_SCHEDULE_ON
                        break;
                }
            }

            // Weekly schedule states follow the away period and the schedule slots
            if (current == 2 || current == 3 || current == 4) {
                // For the weekly states 2, 3 and 4 an active away period wins; otherwise the time
                // of day picks comfort 2 or economy 3.
                if (isAwayActive(room))
                    current = 4;
                else
                    current = currentScheduleMode(room);
            }

            // Write back state
            if (desired != current)
                putByte(room, DeviceGroup.DOMINION_SCHEDULER, PairingMessageType.SCHEDULER_CONTROL_INFO, current);

            // States 7 (off) and any value not listed leave the setpoint null, so no regulation
            // happens and the room temperature stays where it is.
            PairingMessageType setpoint = null;
            switch (current) {
                case 1:
                    setpoint = PairingMessageType.SCHEDULER_SETPOINT_MANUAL;
                    break;
                case 2: // == 0x02 == schedule comfort
                    setpoint = PairingMessageType.SCHEDULER_SETPOINT_COMFORT;
                    break;
                case 3: // == 0x03 == schedule economy
                    setpoint = PairingMessageType.SCHEDULER_SETPOINT_ECONOMY;
                    break;
                case 4: // == 0x04 == schedule away
                    setpoint = PairingMessageType.SCHEDULER_SETPOINT_AWAY;
                    break;
                case 6:
                    setpoint = PairingMessageType.SCHEDULER_SETPOINT_FROST_PROTECTION;
                    break;
                case 8:
                    setpoint = PairingMessageType.SCHEDULER_SETPOINT_TEMPORARY;
                    break;
            }

            if (setpoint != null) {
                // A setpoint that decodes to null also skips regulation.
                Double newAirTemperature = PayloadCodec.decodeTemperature(room.getValue(DeviceGroup.DOMINION_SCHEDULER.id, setpoint.code));

                if (newAirTemperature != null) {
                    regulator.regulate(room, newAirTemperature);
                }
            }
        } catch (Exception ex) {
            Log.d("DominionClientDemo", "Error while trying to do update. Ignoring.", ex);
        }
    }

    /**
     * Reports whether a planned away period has started and not yet ended, clearing the plan flag
     * once it has ended; with the flag not 1 it returns false and changes nothing.
     */
    private boolean isAwayActive(DeviceDataModel room) {
        boolean ANSWER = false;
        Date now = new Date();
        if (room.getValue(DeviceGroup.DOMINION_SCHEDULER.id, PairingMessageType.SCHEDULER_AWAY_ISPLANNED.code)[0] == 0x01) {
            byte[] away = room.getValue(DeviceGroup.DOMINION_SCHEDULER.id, PairingMessageType.SCHEDULER_AWAY.code);
            boolean planned = true, active = true;
            // createRoom's 14 bytes plus the putBytes length prefix give 15; a zero at offset 1 or
            // 8 counts as no start or no end date, and the dates are decoded from offsets 2 and 9.
            // Any other length keeps both flags true, which counts as ended.
            if (away.length == 15) {
                Date from = away[1] == 0 ? null : PayloadCodec.decodeDate(away, 2);
                Date to = away[8] == 0 ? null : PayloadCodec.decodeDate(away, 9);
                // A missing start date counts as already started. The away period is over once its
                // end date has passed.
                planned = (from == null || !from.after(now));
                // active is true once an end date exists and is at or before now.
                active = (to != null && !to.after(now));
            }
            // Started and not over gives away. Started and over clears the plan flag and gives no
            // away.
            if (planned && !active) {
                // Started and no end reached: away applies.
                ANSWER = true;
            } else if (planned && active) {
                // deactivate
                putByte(room, DeviceGroup.DOMINION_SCHEDULER, PairingMessageType.SCHEDULER_AWAY_ISPLANNED, 0);

                // Started and ended: the plan flag has been cleared, so later passes skip the date
                // check.
                ANSWER = false;
            }
        }
        return ANSWER;
    }

    /**
     * Returns comfort 2 when the current minute falls in any slot of today's list and economy 3
     * otherwise.
     */
    private byte currentScheduleMode(DeviceDataModel room) {
        Calendar calendar = Calendar.getInstance();
        // Minutes since midnight, e.g. 07:30 gives 450.
        int minuteOfWeek = 60 * calendar.get(Calendar.HOUR_OF_DAY) + calendar.get(Calendar.MINUTE);
        // Turns Calendar's Sunday = 1 to Saturday = 7 into Monday = 0 to Sunday = 6: Monday gives
        // (7 + 0) % 7 = 0, Sunday gives (7 - 1) % 7 = 6.
        int dayOfWeek = (7 + (calendar.get(Calendar.DAY_OF_WEEK) - 2)) % 7;
        byte[] scheduler = room.getValue(DeviceGroup.DOMINION_SCHEDULER.id, PairingMessageType.SCHEDULER_WEEK.code);

        // The decoded week is indexed by the day number above, so it must hold seven day lists.
        List<List<ModeSchedule>> slots = RoomDataMapper.decodeTemperatureValue(scheduler);
        for (ModeSchedule mode : slots.get(dayOfWeek)) {
            if (mode.contains(minuteOfWeek)) {
                return 2; // Comfort
            }
        }

        return 3; // Economy
    }

    /**
     * Sends the whole room state once and moves the session to CONNECTED so later polls send
     * changes only.
     */
    private void pushState(PeerSession session) {
        // Capture initial state
        byte[] data = serializeState(session);

        // Push data
        for (MdgClientListener l : listeners)
            l.onDataReceived(session.connection, data);

        // Change state
        session.state = ConnectionState.CONNECTED;
    }

    /**
     * Only the poll task is removed; sessions and listeners stay, and a later connect starts
     * polling again.
     */
    @Override
    public void disconnect() {
        // Stop poll task
        handler.removeCallbacks(pollTask);
    }

    /**
     * These pairing and local-call methods only log and have no effect on sessions or rooms.
     */
    @Override
    public void enablePairingMode(int i) {
        Log.d("DominionClientDemo", "Ignoring call to enable pairing mode");
    }

    @Override
    public void stopPairing() {
        Log.d("DominionClientDemo", "Ignoring call to disablePairingMode");
    }

    @Override
    public void placeLocalCall(String name, String pairingStringCode, String appVersion, int arg3, int protocolVersion) {
        Log.d("DominionClientDemo", "Ignoring local call");
    }

    @Override
    public void pairRemote(String peerId) {
        Log.d("DominionClientDemo", "Ignoring remote pair");
    }

    /**
     * Registers the session at once but reports routing and sets its state after 200 ms, returning
     * the connection immediately.
     */
    @Override
    public PeerConnection placeRemoteCall(String peerId, String arg1, int i) {
        // Created with a null peer id, which the delayed report fills in; until then sendMessage
        // finds no session and drops the message.
        final LocalPeerConnection connection = new LocalPeerConnection(null);

        final PeerSession session = new PeerSession();
        session.peerId = peerId;
        session.connection = connection;
        session.state = ConnectionState.UNCONNECTED;
        // An unknown peer id leaves data null, which the delayed report turns into
        // routing_peer_not_available.
        session.data = devices.get(peerId);

        sessions.put(peerId, session);

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                RoutingState routingState = RoutingState.routing_connected;
                // The session is removed for an unknown peer, so the poll task never sees it even
                // though its state is set below.
                if (session.data == null) {
                    routingState = RoutingState.routing_peer_not_available;
                    sessions.remove(peerId);
                }
                for (MdgClientListener l : listeners)
                    l.onRoutingStateChanged(connection, routingState);

                connection.peerId = peerId;
                // The next poll pass sends this session its full snapshot.
                session.state = ConnectionState.AWAITING_INITIAL_PACKET;
            }
        }, 200);

        return connection;
    }

    /**
     * Builds the first packet: a leading 0x00 byte, then a record for every value from
     * forEachValue rather than only those forEachKnown visits.
     */
    private byte[] serializeState(PeerSession session) {
        // Grab room data
        DeviceDataModel room = session.data;

        // Capture changes
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0x00); // First data packet
        room.forEachValue(createWriter(out));

        // Get byte array
        byte[] data = out.toByteArray();
        return data;
    }
    /**
     * Record layout: group as one byte, key as two bytes low first, value length as one byte, then
     * the value; ByteArrayOutputStream.write(int) keeps only the low 8 bits of group and length.
     */
    private DeviceDataVisitor createWriter(final ByteArrayOutputStream out) {
        return new DeviceDataVisitor() {
            @Override
            public void visit(int group, int key, byte[] value) {
                out.write(group);
                out.write(key & 0xFF);
                out.write((key >> 8) & 0xFF);
                out.write(value.length);
                out.write(value, 0, value.length);
            }
        };
    }

    @Override
    public String getLocalId() {
        // A fixed 32-character id, the same for every call.
        return "01234567890123456789012345678901";
    }

    /**
     * Ties a peer id to its connection, its connection state and its room model, which is null for
     * an unknown peer id.
     */
    private class PeerSession {
        public String peerId;
        public LocalPeerConnection connection;
        public ConnectionState state;
        public DeviceDataModel data;
    }

    /**
     * Routes messages sent by the app back into the room model of the session that has this peer
     * id.
     */
    private class LocalPeerConnection implements PeerConnection {
        private String peerId;
        public LocalPeerConnection(String peerId) {
            this.peerId = peerId;
        }

        /**
         * Raw data is ignored; only sendMessage is handled.
         */
        @Override
        public void sendData(byte[] dataArray, int arg1, int arg2) {
        }

        @Override
        public void sendMessage(MessageBuilder message) {
            // Parsing is posted to the main-looper handler so it runs between poll passes, never
            // during one.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The lookup uses the peer id set by the routing report, so a closed or
                    // never-routed session ends the message here.
                    PeerSession session = sessions.get(peerId);
                    if (session == null) return;

                    DeviceDataModel room = session.data;
                    if (room == null) return;

                    byte[] data = message.toBytes();
                    int i = 0;

                    // Loop from beginning to end
                    while (i < data.length) {
                        // Each step starts with a command byte: 0x01 is a request and 0x00 starts
                        // a record.
                        int command = data[i] & 0xFF;
                        if (command == 0x01) { // Request: store the value again so it is resent
                            int group = (data[i + 1] & 0xFF);
                            // Key is two bytes, low byte first: bytes 0x34, 0x12 give key 0x1234.
                            int key = (data[i + 2] & 0xFF | 0) | ((data[i + 3] & 0xFF) << 8);
                            // Storing the existing bytes again leaves the value unchanged.
                            byte[] value = room.getValue(group, key);
                            if (value != null)
                                room.storeValue(group, key, value, 0, value.length);
                            // A request takes five bytes: command, group, two key bytes and one
                            // byte that is not read.
                            i += 5;
                        } else if (command == 0x00) { // Record: store into the room data
                            i++;
                            // parseRecord returns the index after the record it consumed, which
                            // drives the loop.
                            i = room.parseRecord(data, i);
                        } else {
                            // An unknown command abandons the rest of the message; records already
                            // stored from it are kept.
                            Log.d("DominionClientDemo", "Illegal command: " + command);
                            return;
                        }
                    }
                }
            });
        }

        @Override
        public void close() {
            // The poll task no longer sees the session once it is removed from the map.
            sessions.remove(peerId);
        }

        @Override
        public String getPeerId() {
            return peerId;
        }
    }

    /**
     * State Mapper
     */
    private enum ConnectionState {
        /**
         * Set by placeRemoteCall until its delayed routing report runs; the poll task skips
         * sessions in this state.
         */
        UNCONNECTED,
        /**
         * Set by the routing report; the next poll sends the full snapshot.
         */
        AWAITING_INITIAL_PACKET,
        /**
         * Set by pushState; later polls send what forEachKnown visits.
         */
        CONNECTED
    }

    /**
     * Temperature regulator
     */
    public static class RoomTemperatureRegulator {
        /**
         * Caps how far one call moves the room temperature, in degrees.
         */
        final double maxStepDegrees = 0.03D; // 0.03 C per update

        public void regulate(DeviceDataModel room, double desired) {
            Double currentTemperature = PayloadCodec.decodeTemperature(room.getValue(DeviceGroup.DOMINION_HEATING.id, PairingMessageType.HEATING_TEMPERATURE_ROOM.code));
            if (currentTemperature == null) return;

            // Update temp
            double updatedTemperature = currentTemperature;
            double diff = desired - currentTemperature;

            // Math.random() above 0.7 lets roughly three in ten calls move the temperature, which
            // slows the approach.
            if (diff != 0D && (Math.random() > 0.7)) {
                // The step is the smaller of the gap and 0.03, e.g. 19.00 towards 21.00 moves to
                // 19.03, while a gap of 0.02 is closed exactly.
                double changeDegrees = Math.min(Math.abs(diff), maxStepDegrees);
                double signum = Math.signum(diff);

                Log.d("DominionClientDemo", "update: changeDegrees=" + changeDegrees + ", signum=" + signum + ", diff=" + diff);

                updatedTemperature = currentTemperature + (changeDegrees * signum);
                // Room and floor get the same value; the int cast truncates, so a product just
                // below a whole number loses one hundredth.
                putShort(room, DeviceGroup.DOMINION_HEATING, PairingMessageType.HEATING_TEMPERATURE_ROOM, (int) (updatedTemperature * 100D));
                putShort(room, DeviceGroup.DOMINION_HEATING, PairingMessageType.HEATING_TEMPERATURE_FLOOR, (int) (updatedTemperature * 100D));
            }

            // Heat on/off
            boolean heatingOn = (desired - updatedTemperature) > 0.1D;

            // Heating is on only while the target exceeds the temperature by more than 0.1, e.g.
            // 21.00 against 20.85 turns it on and against 20.95 turns it off; the flag is written
            // only when it changes.
            if (room.getValue(DeviceGroup.DOMINION_SYSTEM.id, PairingMessageType.SYSTEM_HEATING_INFO.code)[0] != (heatingOn ? 1 : 0)) {
                putByte(room, DeviceGroup.DOMINION_SYSTEM, PairingMessageType.SYSTEM_HEATING_INFO, heatingOn ? 1 : 0);
            }
        }
    }
}
