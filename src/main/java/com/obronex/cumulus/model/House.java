/*
 * Models a house as a list of thermostat devices (rooms) and answers house-level questions by
 * delegating to them. syncWith loads the house's pairings from the home repository, attaches each
 * device to this house and registers one peer connection per serial number, while removeThermostat
 * drops both the pairing and the peer. Schedule, mode and temperature queries use the first room
 * that is living, or the first whose peer ConnectManager reports connected. When no room qualifies
 * they fall back to Off, 0, an empty list, the system clock or a fixed GMT-08:00 zone. The room
 * list is replaced as a whole rather than edited in place.
 */
package com.obronex.cumulus.model;

import android.util.Log;

import com.obronex.cumulus.model.device.MeasurementListener;
import com.obronex.cumulus.connect.ConnectManager;
import com.obronex.cumulus.mapping.RoomDataMapper;
import com.obronex.cumulus.mapping.ScheduleController;
import com.obronex.cumulus.status.Schedule;
import com.obronex.cumulus.home.storage.HomeManager;
import com.obronex.shared.model.Dimensions;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;

public class House implements Schedule, House2 {
    final String logTag = "DominionHouse";
    final int id;
    private String name;
    /**
     * Replaced as a whole by setRooms, which stores an unmodifiable wrapper, so any edit must work
     * on a copy first, as removeThermostat does.
     */
    private List<ThermostatDevice> rooms = new ArrayList<>();
    /**
     * Read and written through getNotificationMask and setNotificationMask.
     */
    private int level;
    /**
     * Reported by isOnline; in this class it is set only by the constructor.
     */
    private boolean active;

    public House(int i, String n, int level2, boolean active2) {
        id = i;
        name = n;
        level = level2;
        active = active2;
    }

    @Override
    public Room getThermostat(int n) {
        // Returns null, after logging an error, when no room has that id.
        return findRoom(n);
    }

    @Override
    public void setName(String newName) {
        name = newName;
    }

    @Override
    public int getId() {
        return id;
    }

    @Override
    public String getDescription() {
        return name;
    }

    @Override
    public void removeThermostat(Room thermostat) {
        // Works on a copy because rooms may be an unmodifiable wrapper after setRooms.
        List<ThermostatDevice> newRooms = new ArrayList<>(rooms);
        // Removal matches by equals, and the cleanup below runs only when the argument is a
        // ThermostatDevice that was actually in the list.
        if ((thermostat instanceof ThermostatDevice) && newRooms.remove(thermostat)) {
            ThermostatDevice room = (ThermostatDevice) thermostat;
            // Publishing the new list also sets this house as parent of each remaining room.
            setRooms(newRooms);
            // Both the stored pairing and the live peer are keyed by the device serial number.
            HomeManager.getRepository().removePairing(room.getSerialNumber());
            ConnectManager.getInstance().removePeer(room.getSerialNumber());
            Log.d(logTag, "Removed room " + thermostat.getId());
        }
    }

    @Override
    public void addThermostat(Room thermostat) {
        // Only a room already in the list, matched by id, is updated: it takes the argument's
        // name, room type and floor, and the pairing is saved through the repository. An unknown
        // id is logged and nothing is added.
        Room room = findRoom(thermostat.getId());
        if (room != null) {
            room.setName(thermostat.getDescription());
            room.setRoomType(thermostat.getRoomType());
            room.setFloor(thermostat.getFloor());
            HomeManager.getRepository().updatePairing(thermostat);
            return;
        }
        Log.e(logTag, "no existing room " + thermostat.getId());
    }

    /**
     * Linear scan that returns the first room whose id equals n. It returns null, with an error
     * log, when none matches or the list is empty.
     */
    public ThermostatDevice findRoom(int n) {
        ThermostatDevice room = null;
        Iterator<ThermostatDevice> it = rooms.iterator();
        while (true) {
            if (it.hasNext()) {
                ThermostatDevice r = it.next();
                if (r.getId() == n) {
                    room = r;
                    break;
                }
            } else {
                break;
            }
        }
        if (room == null) {
            Log.e(logTag, "getRoom: no room for id " + n);
        }
        return room;
    }

    public ThermostatDevice findRoomByPeerId(String peerId) {
        ThermostatDevice room = null;
        // Unlike findRoom, the loop does not stop at a match, so when several rooms share a serial
        // number the last one is returned.
        for (ThermostatDevice r : rooms) {
            if (r.getSerialNumber().equals(peerId)) {
                room = r;
            }
        }
        if (room == null) {
            Log.e(logTag, "getRoom: no room for peerId " + peerId);
        }
        return room;
    }

    @Override
    public List<ThermostatDevice> getThermostats() {
        // Read-only view over the list held now; after a later setRooms, this view still shows the
        // old rooms.
        return Collections.unmodifiableList(rooms);
    }

    private void setRooms(List<ThermostatDevice> newRooms) {
        // Every device in the new list gets this house as parent before the list is stored.
        for (ThermostatDevice r : newRooms) {
            r.setParentHouse(this);
        }
        rooms = Collections.unmodifiableList(newRooms);
    }

    @Override
    public boolean equals(Object o) {
        // Identity rests on id alone, matching hashCode, so two House objects with the same id are
        // equal whatever their name or rooms.
        if (o == null || !(o instanceof House)) {
            return false;
        }
        return id == ((House) o).id;
    }

    @Override
    public int getNotificationMask() {
        return level;
    }

    @Override
    public int hashCode() {
        return id;
    }

    @Override
    public List<Dimensions> getAlerts() {
        return toEntries(getSchedules());
    }

    @Override
    public List<ModeSchedule> getSchedules() {
        // Uses the first living room that has a schedule week and returns that room's list for
        // today, chosen by getDayIndex. Rooms without schedules are skipped, and an empty list
        // comes back when none qualifies.
        for (Room room : rooms) {
            if (room.isLiving()) {
                List<List<ModeSchedule>> slots = room.getSchedules();
                if (slots != null) {
                    return slots.get(getDayIndex());
                }
            }
        }
        return Collections.emptyList();
    }

    public List<List<ModeSchedule>> getActivePeriods() {
        // Picks the room the same way as getSchedules but returns the whole week, or null instead
        // of an empty list.
        for (Room room : rooms) {
            if (room.isLiving()) {
                List<List<ModeSchedule>> slots = room.getSchedules();
                if (slots != null) {
                    return slots;
                }
            }
        }
        return null;
    }

    /**
     * Keeps only AtHome entries and turns each into a Dimensions of start and length, in the
     * original order. For example, an entry from 420 to 540 becomes (420, 120).
     */
    public List<Dimensions> toEntries(List<ModeSchedule> activeSlice) {
        List<Dimensions> mapped = new ArrayList<>();
        RawMode filterMode = RawMode.AtHome;
        for (int index = 0; index < activeSlice.size(); index++) {
            ModeSchedule next = activeSlice.get(index);
            if (next.getMode() == filterMode) {
                mapped.add(new Dimensions(next.getStart(), next.getEnd() - next.getStart()));
            }
        }
        return mapped;
    }

    private int getDayIndex() {
        // The instant is the active room's device time or the current clock. Setting the zone
        // after the time makes the calendar recompute its fields in the room's zone. The formula
        // turns Calendar's Sunday=1..Saturday=7 into a Monday-first index: Monday 2 gives 0,
        // Saturday 7 gives 5, and Sunday 1 gives (1-2+7)%7 = 6.
        Calendar time = Calendar.getInstance();
        time.setTimeInMillis(getLastUpdate());
        time.setTimeZone(getTimeZone());
        return (time.get(Calendar.DAY_OF_WEEK) - 2 + 7) % 7;
    }

    @Override
    public RawMode getModeAt(int slot) {
        // Answers with the first living room's scheduled mode for the slot, or Off when no room is
        // living.
        Iterator<ThermostatDevice> it = getActiveRooms().iterator();
        if (!it.hasNext()) {
            return RawMode.Off;
        }
        return it.next().getScheduledMode(slot);
    }

    @Override
    public long getLastUpdate() {
        // Uses the active room's device time when there is one, otherwise the current system time.
        ThermostatDevice room = findActiveRoom();
        if (room != null) {
            return room.getDeviceTime();
        }
        return System.currentTimeMillis();
    }

    @Override
    public TimeZone getTimeZone() {
        ThermostatDevice room = findActiveRoom();
        if (room != null) {
            return room.getTimeZone();
        }
        // Fixed-offset fallback used when no active room is found.
        return TimeZone.getTimeZone("GMT-08:00");
    }

    public List<ThermostatDevice> getActiveRooms() {
        // Builds a new mutable list on each call, skipping null entries and rooms that are not
        // living.
        List<ThermostatDevice> copy = new ArrayList<>(rooms.size());
        for (ThermostatDevice room : rooms) {
            if (room != null) {
                if (room.isLiving()) {
                    copy.add(room);
                }
            }
        }
        return copy;
    }

    private ThermostatDevice findActiveRoom() {
        for (ThermostatDevice room : rooms) {
            // Membership is checked against whichever house HouseManager has selected, not against
            // this one, so the result depends on that global selection.
            if (HouseManager.getInstance().getSelectedHouse().containsThermostat(room) && room.isLiving()) {
                return room;
            }
        }
        return null;
    }

    @Override
    public void setNotificationMask(int mask) {
        level = mask;
    }

    @Override
    public boolean isOnline() {
        return active;
    }

    @Override
    public void syncWith(ConnectManager connector) {
        // Replaces the room list with this house's pairings from the repository, then registers
        // one peer per room. The loop reads the newly set list, so this order is required.
        setRooms((List) HomeManager.getRepository().getPairingsByHouse(id));
        for (ThermostatDevice room : getThermostats()) {
            // Each peer is keyed by serial number and hands its data to a RoomDataMapper bound to
            // that room.
            connector.addPeer(new DeviceConnection(room.getSerialNumber(), new RoomDataMapper(room)));
        }
    }

    @Override
    public MeasurementListener getSettings() {
        return new ScheduleController(this);
    }

    @Override
    public boolean containsThermostat(Room thermostat) {
        ThermostatDevice room = findRoom(thermostat.getId());
        return room == null || ConnectManager.getInstance().isPeerConnected(room.getSerialNumber());
    }

    @Override
    public boolean hasThermostat(Room thermostat) {
        ThermostatDevice device = findRoom(thermostat.getId());
        // True only when a room with that id is in this house and ConnectManager reports its peer
        // active.
        return device != null && ConnectManager.getInstance().isPeerActive(device.getSerialNumber());
    }

    @Override
    public double getSetpointFor(HouseMode mode) {
        // Takes the value from the first room that containsThermostat accepts, or 0 when none
        // does. getMinTemperature and getMaxTemperature follow the same rule.
        for (ThermostatDevice thermostat : getThermostats()) {
            if (containsThermostat(thermostat)) {
                return (double) thermostat.getAverageFor(mode);
            }
        }
        return 0;
    }

    @Override
    public double getMinTemperature(HouseMode mode) {
        for (ThermostatDevice thermostat : getThermostats()) {
            if (containsThermostat(thermostat)) {
                return (double) thermostat.getMinFor(mode);
            }
        }
        return 0;
    }

    @Override
    public double getMaxTemperature(HouseMode mode) {
        for (ThermostatDevice thermostat : getThermostats()) {
            if (containsThermostat(thermostat)) {
                return (double) thermostat.getMaxFor(mode);
            }
        }
        return 0;
    }

    @Override
    public boolean isReady() {
        // True when no room is living, which includes a house with no rooms.
        for (ThermostatDevice room : getThermostats()) {
            if (room.isLiving()) {
                return false;
            }
        }
        return true;
    }

    @Override
    public RawMode getMode() {
        // ready is true when at least one room is living. In that case only living rooms are
        // considered, otherwise only non-living ones.
        boolean ready = !isReady();
        for (ThermostatDevice room : getThermostats()) {
            if (containsThermostat(room) && room.isLiving() == ready) {
                // Returns the first qualifying room's mode when it is one of the seven listed. Any
                // other mode, such as Off, moves the loop on to the next room, and Off is returned
                // when nothing matches.
                switch (room.getMode()) {
                    case AtHome:
                    case AtHomeOverride:
                    case Manual:
                    case Away:
                    case Asleep:
                    case Vacation:
                    case Pause:
                        return room.getMode();
                }
            }
        }
        return RawMode.Off;
    }

    @Override
    public double getTargetTemperature() {
        // The first room that is both connected and living supplies the target; otherwise the
        // result is 0.
        for (ThermostatDevice thermostat : getThermostats()) {
            if (containsThermostat(thermostat) && thermostat.isLiving()) {
                return thermostat.getTargetTemperature();
            }
        }
        return 0;
    }

    @Override
    public Date getStartDate() {
        // No date range is kept at house level: both dates are null and isActive is always false.
        return null;
    }

    @Override
    public Date getEndDate() {
        return null;
    }

    @Override
    public boolean isActive() {
        return false;
    }
}
