/*
 * Holds the settings and readings of one slot on a Thermostat: per-mode setpoints, floor limits,
 * current and override temperatures, error periods and a weekly schedule, all filled in through
 * setters. The owning Thermostat supplies eco and comfort temperatures and the timestamp.
 * getOffset and getAverageFor choose among the stored setpoints by mode. The constructor index
 * serves both as the Room id and as the slot's position in the Thermostat's list.
 */
package com.obronex.cumulus.model;

import com.obronex.cumulus.model.device.SettingsListener;
import com.obronex.cumulus.mapping.RoomSettings;
import com.obronex.cumulus.status.ConsumptionCapable;
import com.obronex.cumulus.status.ErrorSource;
import com.obronex.cumulus.status.Measurements;
import com.obronex.cumulus.status.ModeFlags;
import com.obronex.cumulus.status.SleepModeCapable;
import com.obronex.cumulus.status.Timestamped;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class Slot extends Room implements ErrorSource, Measurements, ModeFlags, Timestamped, SleepModeCapable,
        ConsumptionCapable {
    private double atHomeTemp;
    private double awayTemp;
    private double asleepTemp;
    private double currentTemp;
    /**
     * Created once per slot; the reference is final, but its fields are public and mutable.
     */
    public final State state;
    /**
     * Boxed, so it is null until setOverrideTemp runs; getTemperature and getRange (for kind 1)
     * unbox it.
     */
    private Double overrideTemp;
    private boolean active;
    private boolean pending;
    private boolean locked;
    /**
     * Feeds getPower and getAverageFor(MAX_FLOOR); minFloor in the same way feeds getEnergy and
     * getAverageFor(MIN_FLOOR).
     */
    private double maxFloor;
    private double minFloor;
    private double boostTemp;
    private double setbackTemp;
    private boolean selected;
    private ErrorSource.ErrorEntry[] periods;
    private int startIndex;
    /**
     * Kind 1 makes getRange report the override temperature, and kind 2 narrows the limits in
     * getMinFor and getMaxFor.
     */
    private int kind;
    private Calendar calendar = Calendar.getInstance();
    private Thermostat thermostat;
    /**
     * The same value is passed to Room as the id, and Thermostat.addThermostat uses it as the list
     * position.
     */
    private final int index;

    public Slot(int index2, String name, Thermostat thermostat2) {
        super(index2, name);
        state = new State();
        thermostat = thermostat2;
        index = index2;
    }

    @Override
    public House2 getHouse() {
        // The owning Thermostat serves as this slot's house.
        return getThermostat();
    }

    @Override
    public boolean isOn() {
        return selected;
    }

    public void setSelected(boolean select) {
        selected = select;
    }

    @Override
    public boolean isAvailable() {
        return locked;
    }

    @Override
    public double getPower() {
        return maxFloor;
    }

    public void setMaxFloor(double max) {
        maxFloor = max;
    }

    @Override
    public double getEnergy() {
        return (double) minFloor;
    }

    @Override
    public double getTemperature() {
        return overrideTemp;
    }

    public void setMinFloor(double min) {
        minFloor = min;
    }

    public void setPending(boolean mode) {
        pending = mode;
    }

    @Override
    public ErrorSource.ErrorEntry[] getErrors() {
        return periods;
    }

    public void setPeriods(ErrorSource.ErrorEntry[] errors) {
        periods = errors;
    }

    public void setStartIndex(int start) {
        startIndex = start;
    }

    public void setKind(int kind2) {
        kind = kind2;
    }

    public int getKind() {
        return kind;
    }

    @Override
    public Long getTimestamp() {
        // Read from the owning Thermostat and boxed, so all slots of one thermostat report the
        // same timestamp.
        return thermostat.getTimestampValue();
    }

    public void setOverrideTemp(double temp2) {
        overrideTemp = temp2;
    }

    public int getIndex() {
        return index;
    }

    @Override
    public SettingsListener getSettings() {
        return new RoomSettings(this);
    }

    @Override
    public double getMin() {
        return awayTemp;
    }

    @Override
    public double getMax() {
        return awayTemp;
    }

    @Override
    public double getAverage() {
        return (double) atHomeTemp;
    }

    @Override
    public double getMedian() {
        return (double) boostTemp;
    }

    @Override
    public double getLast() {
        return (double) setbackTemp;
    }

    public void setBoostTemp(double boost) {
        boostTemp = boost;
    }

    public void setSetbackTemp(double setback) {
        setbackTemp = setback;
    }

    @Override
    public double getMinFor(HouseMode mode) {
        // Kind 2 raises the lower limit to 7 for MAX_FLOOR; every other kind and mode gets 5.
        if (kind == 2 && mode == HouseMode.MAX_FLOOR) {
            return 7.0;
        }
        return 5.0;
    }

    @Override
    public double getMaxFor(HouseMode mode) {
        // Kind 2 lowers the upper limit to 33 for MIN_FLOOR; otherwise the limit is 35.
        if (kind == 2 && mode == HouseMode.MIN_FLOOR) {
            return 33.0;
        }
        return 35.0;
    }

    @Override
    public Double getOffset() {
        // Picks the setpoint for the current mode. Pause uses the thermostat's eco temperature and
        // Vacation its comfort temperature. Manual, AtHome and AtHomeOverride use the at-home
        // setpoint, while Away and Asleep use their own. Any other mode yields null.
        switch (getMode()) {
            case Pause:
                return (double) thermostat.getEcoTemp();
            case Manual:
                return (double) atHomeTemp;
            case Vacation:
                return (double) thermostat.getTargetTemperature();
            case AtHome:
                return (double) atHomeTemp;
            case AtHomeOverride:
                return (double) atHomeTemp;
            case Away:
                return (double) awayTemp;
            case Asleep:
                return (double) asleepTemp;
            default:
                return null;
        }
    }

    public void setCurrentTemp(double temp) {
        currentTemp = temp;
    }

    @Override
    public double getSpan() {
        return currentTemp;
    }

    @Override
    public double getRange() {
        // Kind 1 reports the override temperature; any other kind reports the current temperature.
        return getKind() == 1 ? overrideTemp.doubleValue() : currentTemp;
    }

    @Override
    public double getAverageFor(HouseMode mode) {
        // Works like getOffset but is keyed by HouseMode and adds the two floor limits; modes not
        // listed give 0.
        switch (mode) {
            case TEMPORARY_AT_HOME:
            case AT_HOME:
                return (double) atHomeTemp;
            case AWAY:
                return (double) awayTemp;
            case ASLEEP:
                return (double) asleepTemp;
            case VACATION:
                return (double) thermostat.getTargetTemperature();
            case MANUAL:
                return (double) atHomeTemp;
            case MIN_FLOOR:
                return (double) minFloor;
            case MAX_FLOOR:
                return (double) maxFloor;
            case PAUSE:
                return (double) thermostat.getEcoTemp();
            default:
                return 0;
        }
    }

    public Thermostat getThermostat() {
        return thermostat;
    }

    public void setAsleepTemp(double temp) {
        asleepTemp = temp;
    }

    public void setAwayTemp(double temp) {
        awayTemp = temp;
    }

    public void setAtHomeTemp(double temp) {
        atHomeTemp = temp;
    }

    @Override
    public boolean isCooling() {
        return active;
    }

    @Override
    public boolean isVentilating() {
        return pending;
    }

    public void setActive(boolean active2) {
        active = active2;
    }

    public void setDaySchedule(int day, List<ModeSchedule> data) {
        // When no week exists yet, a seven-entry list is created in which every day refers to the
        // same empty list, and only the given day is then replaced. For that new list, day must be
        // 0 to 6, the Monday-first range produced by the day-index helpers.
        List<List<ModeSchedule>> schedules = getSchedules();
        if (schedules == null) {
            List<List<ModeSchedule>> allDays = new ArrayList<>();
            List<ModeSchedule> weekdays = new ArrayList<>();
            for (int i = 0; i < 7; i++) {
                allDays.add(weekdays);
            }
            setSchedules(allDays);
            schedules = getSchedules();
        }
        schedules.set(day, data);
        // Passes the edited week back through setSchedules.
        setSchedules(schedules);
    }

    /**
     * Plain holder of a raw mode and two flags, with public fields and no logic.
     */
    public static class State {
        public boolean atHomeOverride;
        public RawMode mode;
        public boolean manual;
    }
}
