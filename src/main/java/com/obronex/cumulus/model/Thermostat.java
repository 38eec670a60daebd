/*
 * Represents one connected thermostat device that owns Slot rooms placed by slot index. It also
 * holds device-wide settings such as comfort and eco temperatures, vacation and period dates,
 * clock time and time zone. syncWith registers the device with ConnectManager under its peer id,
 * with a HouseStatusMapper feeding data back in, and connection checks ask ConnectManager about
 * that same peer id. Schedule and mode queries delegate to living slots. The current weekday comes
 * from the time given to setTime, in the zone set by setTimezoneOffset, so setTime must run before
 * schedules are read.
 */
package com.obronex.cumulus.model;

import com.obronex.cumulus.model.device.MeasurementListener;
import com.obronex.cumulus.connect.ConnectManager;
import com.obronex.cumulus.mapping.HouseStatusMapper;
import com.obronex.cumulus.mapping.ThermostatListener;
import com.obronex.cumulus.status.ErrorSource;
import com.obronex.cumulus.status.Schedule;
import com.obronex.shared.model.Dimensions;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;

public class Thermostat implements ErrorSource, Schedule, House2<Slot> {
    private Date periodStart;
    private Date periodEnd;
    private Date vacationStart;
    private Date vacationEnd;
    private ErrorSource.ErrorEntry[] periods;
    private final int id;
    private String name;
    private Date time;
    /**
     * The reference is final, but setTimezoneOffset changes the object's raw offset in place.
     */
    private final TimeZone zone;
    private int position;
    private int revision;
    private long timestamp;
    private final boolean enabled;
    private int priority;
    /**
     * Indexed by slot index and padded with nulls by addThermostat, so positions can be empty;
     * getThermostats returns only the real slots.
     */
    private List<Slot> slots;
    /**
     * Starts at 15.0 and serves as the target temperature, the VACATION setpoint and the value
     * slots use for Vacation.
     */
    private double comfortTemp;
    private double setpoint;
    private int selected;
    private String tag;
    private String title;
    private String note;
    private final String peerId;
    /**
     * Starts at 7.5; slots use it for Pause and PAUSE.
     */
    private double ecoTemp;
    private Listener listener;
    private String subtitle;

    public Thermostat(int i, String n, int pos, boolean enabled, String peerId) {
        // The capacity of 45 only presizes the list, which still starts empty.
        slots = new ArrayList<>(45);
        comfortTemp = 15.0d;
        ecoTemp = 7.5d;
        // Holds a -8 hour offset until setTimezoneOffset sets the device's own.
        zone = TimeZone.getTimeZone("GMT-08:00");
        id = i;
        name = n;
        position = pos;
        this.enabled = enabled;
        this.peerId = peerId;
    }

    @Override
    public Room getThermostat(int index) {
        // Returns null when the index is out of range or the position holds padding.
        return getSlot(index);
    }

    @Override
    public List<Slot> getThermostats() {
        // Fresh read-only copy without the null padding, so positions in it need not match slot
        // indexes.
        List<Slot> copy = new ArrayList<>(slots.size());
        for (Slot slot : this.slots) {
            if (slot != null) {
                copy.add(slot);
            }
        }
        return Collections.unmodifiableList(copy);
    }

    public List<Slot> getActiveSlots() {
        // Mutable copy of the non-null slots that are living.
        List<Slot> copy = new ArrayList<>(slots.size());
        for (Slot thermostat : this.slots) {
            if (thermostat != null) {
                if (thermostat.isLiving()) {
                    copy.add(thermostat);
                }
            }
        }
        return copy;
    }

    public Slot getSlot(int index) {
        // The bounds check returns null instead of throwing for negative or too-large indexes.
        if (index >= 0 && index < slots.size()) {
            return slots.get(index);
        }
        return null;
    }

    @Override
    public List<ModeSchedule> getSchedules() {
        // The first living slot with a schedule week decides. Today's entry is chosen by
        // dayOfWeekIndex, which throws if setTime has not run.
        for (Room room : getActiveSlots()) {
            List<List<ModeSchedule>> schedules = room.getSchedules();
            if (schedules != null) {
                return schedules.get(dayOfWeekIndex());
            }
        }
        return Collections.emptyList();
    }

    @Override
    public List<Dimensions> getAlerts() {
        return toEntries(getSchedules());
    }

    private int dayOfWeekIndex() {
        Calendar time = Calendar.getInstance();
        // Setting the zone after the instant makes the calendar recompute its fields in the device
        // zone. For example, Wednesday 4 gives (4-2+7)%7 = 2.
        time.setTimeInMillis(getLastUpdate());
        time.setTimeZone(getTimeZone());
        // SUN MON THUE WED THU FRI SAT
        // 01  02  ..  .. ..  ..  07
        return (time.get(Calendar.DAY_OF_WEEK) - 2 + 7) % 7;
    }

    /**
     * Keeps AtHome entries only, each mapped to its start and its length (end minus start).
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

    @Override
    public boolean isReady() {
        // True when no slot is living, including when there are no slots.
        for (Slot slot : getThermostats()) {
            if (slot.isLiving()) {
                return false;
            }
        }
        return true;
    }

    @Override
    public RawMode getMode() {
        List<Slot> slots = getThermostats();
        // Prefers the first living slot's mode. Failing that it uses the first non-living slot's
        // mode, and AtHome when there are no slots.
        Iterator<Slot> it = slots.iterator();
        while (it.hasNext()) {
            Slot thermostat = it.next();
            if (thermostat.isLiving()) {
                return thermostat.getMode();
            }
        }
        it = slots.iterator();
        while (it.hasNext()) {
            Slot thermostat = it.next();
            if (!thermostat.isLiving()) {
                return thermostat.getMode();
            }
        }
        return RawMode.AtHome;
    }

    @Override
    public RawMode getModeAt(int index) {
        // Returns the current mode of the first living slot, or Fatal when no slot is living.
        Iterator<Slot> it = getThermostats().iterator();
        while (it.hasNext()) {
            Slot thermostat = it.next();
            if (thermostat.isLiving()) {
                return thermostat.getMode();
            }
        }
        return RawMode.Fatal;
    }

    @Override
    public int getId() {
        return id;
    }

    @Override
    public ErrorSource.ErrorEntry[] getErrors() {
        return periods;
    }

    public void setPeriods(ErrorSource.ErrorEntry[] errors) {
        periods = errors;
    }

    @Override
    public void removeThermostat(Room thermostat) {

    }

    @Override
    public String getDescription() {
        return name;
    }

    @Override
    public void setNotificationMask(int mask) {
        // The notification mask is kept in position, which the constructor also fills.
        position = mask;
    }

    @Override
    public long getLastUpdate() {
        Date time = this.time;
        // Throws until setTime has stored a device time; dayOfWeekIndex, and through it
        // getSchedules and getAlerts, depend on this.
        if (time == null) {
            throw new RuntimeException("Time not set yet!");
        }
        return time.getTime();
    }

    @Override
    public void addThermostat(Room thermostat) {
        // Only Slot arguments are accepted; the cast throws otherwise. The list is padded with
        // nulls up to the slot's index, so slot 3 added to an empty list first adds four nulls and
        // then fills position 3. A slot already at that index is replaced.
        Slot slot = (Slot) thermostat;
        while (slots.size() <= slot.getIndex()) {
            slots.add(null);
        }
        slots.set(slot.getIndex(), slot);
    }

    @Override
    public void syncWith(ConnectManager mgr) {
        // Registers this device under its peer id with a HouseStatusMapper bound to this object.
        mgr.addPeer(new DeviceConnection(peerId, new HouseStatusMapper(this)));
    }

    @Override
    public MeasurementListener getSettings() {
        return new ThermostatListener(this);
    }

    public String getPeerId() {
        return peerId;
    }

    @Override
    public void setName(String newName) {
        name = newName;
    }

    @Override
    public double getMinTemperature(HouseMode mode) {
        // Every mode gives 5 as the lower bound, just as getMaxTemperature gives 35 for every
        // mode.
        switch (mode) {
            case AT_HOME:
                return 5;
            case AWAY:
                return 5;
            case VACATION:
            default:
                return 5;
        }
    }

    @Override
    public double getMaxTemperature(HouseMode mode) {
        switch (mode) {
            case AT_HOME:
            case AWAY:
            case VACATION:
            default:
                return 35;
        }
    }

    @Override
    public double getSetpointFor(HouseMode mode) {
        // Only VACATION has a setpoint here, the comfort temperature; other modes give 0.
        if (mode == HouseMode.VACATION) {
            return comfortTemp;
        }
        return 0;
    }

    /**
     * Follows the at-home setpoint of the slots.
     */
    public void updateSetpoint(double setpoint) {
        this.setpoint = setpoint;
    }

    public void setComfortTemp(double setpoint) {
        comfortTemp = setpoint;
    }

    public void setVacation(Date startDate, Date endDate) {
        vacationStart = startDate;
        vacationEnd = endDate;
    }

    @Override
    public Date getStartDate() {
        return vacationStart;
    }

    @Override
    public Date getEndDate() {
        return vacationEnd;
    }

    @Override
    public boolean isActive() {
        // A vacation counts as set when either date is present.
        return vacationStart != null || vacationEnd != null;
    }

    @Override
    public double getTargetTemperature() {
        return comfortTemp;
    }

    public double getEcoTemp() {
        return ecoTemp;
    }

    public void setEcoTemp(Double ecoTemp2) {
        // Unboxes the argument, so it must not be null.
        ecoTemp = ecoTemp2.doubleValue();
    }

    @Override
    public boolean containsThermostat(Room thermostat) {
        // Answers from this device's peer connection alone, whatever room is passed; isCurrent
        // gives the same answer.
        return ConnectManager.getInstance().isPeerConnected(getPeerId());
    }

    @Override
    public boolean hasThermostat(Room thermostat) {
        return false;
    }

    public void setPeriod(Date startDate, Date endDate) {
        periodStart = startDate;
        periodEnd = endDate;
    }

    public Date getPeriodStart() {
        return periodStart;
    }

    public Date getPeriodEnd() {
        return periodEnd;
    }

    public boolean isCurrent() {
        return ConnectManager.getInstance().isPeerConnected(getPeerId());
    }

    public void setTime(Date time2) {
        time = time2;
    }

    public Date getTimeValue() {
        return time;
    }

    public void setTimezoneOffset(int minutes) {
        // Converts minutes to milliseconds on the object getTimeZone returns, so earlier callers
        // see the change too. For example, 120 becomes 7,200,000 ms, i.e. UTC+2, which can also
        // shift the day chosen by dayOfWeekIndex.
        zone.setRawOffset(minutes * 60 * 1000);
    }

    @Override
    public TimeZone getTimeZone() {
        return zone;
    }

    @Override
    public int getNotificationMask() {
        return position;
    }

    public void setTitle(String tm) {
        title = tm;
    }

    public void setSubtitle(String sub) {
        subtitle = sub;
    }

    public String getTitle() {
        return title;
    }

    public String getSubtitle() {
        return subtitle;
    }

    @Override
    public boolean isOnline() {
        return enabled;
    }

    public void setRevision(int rev) {
        revision = rev;
    }

    public int getRevision() {
        return revision;
    }

    public void setTimestamp(long stamp) {
        timestamp = stamp;
    }

    public long getTimestampValue() {
        return timestamp;
    }

    public void setTag(String method) {
        tag = method;
    }

    public void setNote(String note2) {
        note = note2;
    }

    public String getTag() {
        return tag;
    }

    public String getNote() {
        return note;
    }

    public void setPriority(int priority2) {
        priority = priority2;
    }

    public int getPriority() {
        return priority;
    }

    public void setListener(Listener listener2) {
        listener = listener2;
    }

    public void setSelected(int channel) {
        // Stores the channel first, then calls the listener directly if one is set.
        selected = channel;
        if (listener != null) {
            listener.onSelected(channel);
        }
    }

    /**
     * Single callback, fired by setSelected with the new value.
     */
    public interface Listener {
        void onSelected(int i);
    }
}
