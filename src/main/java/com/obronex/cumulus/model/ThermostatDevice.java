/*
 * Holds one thermostat room's last known settings, readings, timestamps and setup values. They are
 * filled through plain setters and read back through the status interfaces the class implements,
 * whose getters often map to fields of other names. Temperature limits are derived from the
 * current mode, floor type, control mode and extended-range flag. Vacation and schedule answers
 * depend on the device clock: setDeviceTime stores the device time and its offset from the phone
 * clock, and setTimeZoneOffset adjusts the zone used to find today's schedule.
 */
package com.obronex.cumulus.model;

import com.obronex.cumulus.app.firstuse.InstallationCode;
import com.obronex.cumulus.connect.ConnectManager;
import com.obronex.cumulus.mapping.ThermostatCommands;
import com.obronex.cumulus.model.device.SettingsListener;
import com.obronex.cumulus.status.ConfirmableRoom;
import com.obronex.cumulus.status.Connectable;
import com.obronex.cumulus.status.ConsumptionCapable;
import com.obronex.cumulus.status.ErrorSource;
import com.obronex.cumulus.status.Measurements;
import com.obronex.cumulus.status.ModeFlags;
import com.obronex.cumulus.status.Schedule;
import com.obronex.cumulus.status.Switchable;
import com.obronex.cumulus.status.ThermostatStatus;
import com.obronex.cumulus.status.Timestamped;

import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

/**
 * A thermostat room. Holds device-specific parameters and behaviors.
 */
public class ThermostatDevice extends Room implements ThermostatStatus, ErrorSource, Switchable, ConfirmableRoom, Measurements,
        ModeFlags, Timestamped, Schedule, Connectable, ConsumptionCapable {

    private Integer sensorOffset;
    private boolean optimumStart;
    private String description;
    private double floorTemperature;
    private int statusCode;
    private ErrorSource.ErrorEntry[] errors;
    private long lastUpdateTime;
    private long lastSyncTime;
    private long lastRequestTime;
    private long lastDemandTime;
    private long lastChangeTime;
    private boolean pendingWrite;
    private ConfirmableRoom.ConfirmResult confirmResult;
    private Long lastSeen;
    private long errorDetectedTime;
    private double warningTemperature;
    private House house;
    private boolean windowOpen;
    private boolean extendedRange;
    private InstallationCode.SelectedSetupValues setupValues;

    // temperatures
    private double airTemperature;
    private double atHomeTemperature;
    private double awayTemperature;
    private double manualTemperature;
    private double vacationTemperature;
    private double pauseTemperature;
    private double temporaryTemperature;

    // demand and power toggle state
    private boolean heatingDemand;
    private boolean locked;

    // floor heating constraints
    private double minFloorTemperature;
    private double maxFloorTemperature;
    private boolean minFloorEnabled;

    // vacation settings
    private Date vacationStart;
    private Date vacationEnd;
    private boolean vacationEnabled;
    private String label;

    // time sync info
    private Calendar calendar = Calendar.getInstance();
    /**
     * Milliseconds by which the device clock is ahead of the phone clock; negative when it is
     * behind.
     */
    private long clockOffset = 0L;
    /**
     * A mutable zone whose raw offset setTimeZoneOffset overwrites; getTimeZone hands out this
     * same object, so holders see later changes.
     */
    private TimeZone timeZone = TimeZone.getTimeZone("GMT-08:00");

    private final String serialNumber;

    @Override
    public SettingsListener getSettings() {
        // Each call wraps this device in a new ThermostatCommands.
        return createController();
    }

    public ThermostatDevice(int id, String serial, String name) {
        super(id, name);
        serialNumber = serial;
    }

    @Override
    public double getMedian() {
        // Gives the lowest allowed setpoint for the current mode, or 5.0 when the mode has no
        // HouseMode.
        HouseMode type = HouseMode.fromMode(getMode());
        if (type != null) {
            return getMinFor(type);
        }
        return 5.0;
    }

    @Override
    public double getLast() {
        // Gives the highest allowed setpoint for the current mode, or 33.0 when the mode has no
        // HouseMode.
        HouseMode type = HouseMode.fromMode(getMode());
        if (type != null) {
            return getMaxFor(type);
        }
        return 33.0;
    }

    @Override
    public double getMinFor(HouseMode type) {
        switch (type) {
            case TEMPERATURE_WARNING:
                return 0.0;
            case AT_HOME:
                return 5.0;
            case TEMPORARY_AT_HOME:
                return 5.0;
            case AWAY:
                return 5.0;
            case VACATION:
                return 10.0;
            case MIN_FLOOR:
                return 7.0;
            case MAX_FLOOR:
                // With min floor enabled, the lower bound of the max-floor setting follows the
                // current min-floor temperature.
                if (isEnabled()) {
                    return getEnergy();
                }
                return 7.0;
            default:
                return 5.0;
        }
    }

    @Override
    public double getMaxFor(HouseMode type) {
        // PAUSE and TEMPERATURE_WARNING have fixed maxima whatever the setup values are.
        if (type == HouseMode.PAUSE) {
            return 9.0;
        }
        if (type == HouseMode.TEMPERATURE_WARNING) {
            return 10.0;
        }
        InstallationCode.SelectedSetupValues values = getSetupState();
        // Without setup values, every other mode is capped at 33.0.
        if (values == null) {
            return 33.0;
        }
        // wooden floors allow a lower maximum, the extended range raises it
        double floorLimit;
        if (values.flooringType != InstallationCode.FlooringType.HARDWOOD
                && values.flooringType != InstallationCode.FlooringType.LAMINATE) {
            floorLimit = 35.0;
        } else {
            floorLimit = 33.0;
        }
        // Example: laminate gives 33.0 and other floor types give 35.0, but with the extended
        // range either one becomes 45.0.
        if (isReady()) {
            floorLimit = 45.0;
        }
        if (values.controlMode == InstallationCode.ControlMode.FLOOR) {
            if (type == HouseMode.MAX_FLOOR) {
                return floorLimit;
            }
            double maxFloor = getPower();
            // Returns the smaller of the max-floor setting and the floor limit: with a limit of
            // 35.0, a setting of 40.0 gives 35.0 and 28.0 gives 28.0. A NaN setting also yields
            // the limit.
            return !(maxFloor < floorLimit) ? floorLimit : maxFloor;
        }
        switch (type) {
            case AT_HOME:
            case TEMPORARY_AT_HOME:
            case AWAY:
            case VACATION:
            case MANUAL:
                return 35.0;
            case MIN_FLOOR:
                // Under air control, the min-floor setting may go up to the current max-floor
                // setting.
                return getPower();
            case MAX_FLOOR:
                return floorLimit;
            default:
                return 33.0;
        }
    }

    @Override
    public Double getOffset() {
        // Gives the stored setpoint of the current mode, or null for modes that have none.
        switch (getMode()) {
            case AtHome:
                return atHomeTemperature;
            case AtHomeOverride:
                return temporaryTemperature;
            case Away:
                return awayTemperature;
            case Manual:
                return manualTemperature;
            case Vacation:
                return vacationTemperature;
            case Pause:
                return pauseTemperature;
            default:
                return null;
        }
    }

    public void setAirTemperature(double temperature) {
        airTemperature = temperature;
    }

    @Override
    public double getRange() {
        InstallationCode.SelectedSetupValues values = this.setupValues;
        // Reports the floor reading under floor control and the air reading otherwise, including
        // when no setup values are known.
        if (values != null && values.controlMode == InstallationCode.ControlMode.FLOOR) {
            return floorTemperature;
        }
        return airTemperature;
    }

    @Override
    public double getAverageFor(HouseMode type) {
        switch (type) {
            case TEMPERATURE_WARNING:
                return warningTemperature;
            case AT_HOME:
                return atHomeTemperature;
            case TEMPORARY_AT_HOME:
                return temporaryTemperature;
            case AWAY:
                return awayTemperature;
            case VACATION:
                return vacationTemperature;
            case MIN_FLOOR:
                return minFloorTemperature;
            case MAX_FLOOR:
                return maxFloorTemperature;
            case PAUSE:
                return pauseTemperature;
            case MANUAL:
                return manualTemperature;
            default:
                return 0.0;
        }
    }

    @Override
    public double getSpan() {
        return airTemperature;
    }

    @Override
    public double getTemperature() {
        return floorTemperature;
    }

    public void setAtHomeTemperature(double temperature) {
        atHomeTemperature = temperature;
    }

    @Override
    public double getAverage() {
        return atHomeTemperature;
    }

    public void setAwayTemperature(double temperature) {
        awayTemperature = temperature;
    }

    @Override
    public double getMin() {
        return awayTemperature;
    }

    public void setManualTemperature(double manualTemperature) {
        this.manualTemperature = manualTemperature;
    }

    @Override
    public double getTargetTemperature() {
        return vacationTemperature;
    }

    public void setVacationTemperature(double vacationTemperature) {
        this.vacationTemperature = vacationTemperature;
    }

    @Override
    public boolean isCooling() {
        return heatingDemand;
    }

    public void setHeatingDemand(boolean heatingDemand) {
        this.heatingDemand = heatingDemand;
    }

    @Override
    public boolean isLocked() {
        return locked;
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public void setPauseTemperature(double temperature) {
        pauseTemperature = temperature;
    }

    @Override
    public double getMax() {
        return pauseTemperature;
    }

    /**
     * Looks up the scheduled mode of today for the given slot of 15 minutes.
     */
    public RawMode getScheduledMode(int slot) {
        // Example: slot 34 is minute 510. Any period of today's list that contains it gives AtHome
        // whatever the period's own mode; no match, or no schedules at all, gives Away.
        int minute = slot * 15;
        if (getSchedules() != null) {
            // The outer list is indexed by getDayIndex, so it needs seven entries starting with
            // Monday.
            for (ModeSchedule period : getSchedules().get(getDayIndex())) {
                if (period.contains(minute)) {
                    return RawMode.AtHome;
                }
            }
        }
        return RawMode.Away;
    }

    @Override
    public double getEnergy() {
        return minFloorTemperature;
    }

    @Override
    public double getPower() {
        return maxFloorTemperature;
    }

    public void setMinFloorTemperature(double minFloorTemperature) {
        this.minFloorTemperature = minFloorTemperature;
    }

    public void setMaxFloorTemperature(double maxFloorTemperature) {
        this.maxFloorTemperature = maxFloorTemperature;
    }

    @Override
    public boolean isAvailable() {
        InstallationCode.SelectedSetupValues values = this.setupValues;
        // True unless the setup values are known and the control mode is ROOM.
        return values == null || values.controlMode != InstallationCode.ControlMode.ROOM;
    }

    @Override
    public boolean isEnabled() {
        return minFloorEnabled;
    }

    public void setMinFloorEnabled(boolean minFloorEnabled) {
        this.minFloorEnabled = minFloorEnabled;
    }

    public void setVacationPeriod(Date vacationStart, Date vacationEnd) {
        this.vacationStart = vacationStart;
        this.vacationEnd = vacationEnd;
    }

    @Override
    public Date getStartDate() {
        // Dates are reported only while the stored device time is before the vacation end. With no
        // end, both getters return null even when vacation is enabled.
        if (vacationEnd != null) {
            Calendar deviceTime = calendar;
            if (deviceTime != null && deviceTime.getTime().before(vacationEnd)) {
                return vacationStart;
            }
        }
        return null;
    }

    @Override
    public Date getEndDate() {
        if (vacationEnd != null) {
            Calendar deviceTime = calendar;
            if (deviceTime != null && deviceTime.getTime().before(vacationEnd)) {
                return vacationEnd;
            }
        }
        return null;
    }

    public void setVacationEnabled(boolean vacationEnabled) {
        this.vacationEnabled = vacationEnabled;
    }

    @Override
    public boolean isActive() {
        // An enabled vacation with no end counts as active with no time limit.
        if (vacationEnabled) {
            if (vacationEnd == null) {
                return true;
            }
            Calendar deviceTime = calendar;
            if (deviceTime != null) {
                return deviceTime.getTime().before(vacationEnd);
            }
        }
        return false;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setSensorOffset(Integer offset) {
        sensorOffset = offset;
    }

    @Override
    public boolean isConnected() {
        return windowOpen;
    }

    public void setWindowOpen(boolean windowOpen) {
        this.windowOpen = windowOpen;
    }

    @Override
    public boolean isReady() {
        return extendedRange;
    }

    public void setExtendedRange(boolean extendedRange) {
        this.extendedRange = extendedRange;
    }

    @Override
    public InstallationCode.SelectedSetupValues getSetupState() {
        return setupValues;
    }

    public void setSetupValues(InstallationCode.SelectedSetupValues setupValues) {
        this.setupValues = setupValues;
    }

    public void setOptimumStart(boolean enabled) {
        optimumStart = enabled;
    }

    @Override
    public boolean isOn() {
        return optimumStart;
    }

    public void setDescription(String desc) {
        description = desc;
    }

    public void setTemporaryTemperature(double temporaryTemperature) {
        this.temporaryTemperature = temporaryTemperature;
    }

    public void setFloorTemperature(double temperature) {
        floorTemperature = temperature;
    }

    @Override
    public ErrorSource.ErrorEntry[] getErrors() {
        return errors;
    }

    public void setErrors(ErrorSource.ErrorEntry[] entries) {
        errors = entries;
    }

    public void setDeviceTime(Date date) {
        // Example: the device reports 10:00:30 while the phone reads 10:00:00, so the offset is
        // 30000 ms.
        clockOffset = date.getTime() - System.currentTimeMillis();
        calendar.setTimeInMillis(date.getTime());
    }

    public void setTimeZoneOffset(int minutes) {
        // Converts minutes to milliseconds: 60 becomes 3600000 and -480 becomes -28800000. This
        // raw offset is what LivingZoneSync reads through the house.
        timeZone.setRawOffset(minutes * 60 * 1000);
    }

    @Override
    public long getDeviceTime() {
        // Estimates the current device time by applying the offset to the phone clock, so it keeps
        // advancing, unlike calendar.
        return System.currentTimeMillis() + clockOffset;
    }

    // day of week of the device clock, Monday being 0
    private int getDayIndex() {
        Calendar now = Calendar.getInstance(timeZone);
        now.setTimeInMillis(getDeviceTime());
        // DAY_OF_WEEK runs from Sunday as 1 to Saturday as 7: Monday 2 maps to 0 and Sunday 1 maps
        // to (1 - 2 + 7) % 7 = 6.
        return (now.get(Calendar.DAY_OF_WEEK) - 2 + 7) % 7;
    }

    public TimeZone getTimeZone() {
        return timeZone;
    }

    public void setLastUpdateTime(long time) {
        lastUpdateTime = time;
    }

    public void setLastRequestTime(long time) {
        lastRequestTime = time;
    }

    /**
     * Energy used in the last 30 days.
     */
    public long getLastRequestTime() {
        return lastRequestTime;
    }

    public void setLastSyncTime(long time) {
        lastSyncTime = time;
    }

    /**
     * Energy used in the last 7 days.
     */
    public long getLastSyncTime() {
        return lastSyncTime;
    }

    public void setLastDemandTime(long time) {
        lastDemandTime = time;
    }

    @Override
    public long getNextUpdate() {
        return lastDemandTime;
    }

    public void setLastChangeTime(long time) {
        lastChangeTime = time;
    }

    @Override
    public long getLastChangeTime() {
        return lastChangeTime;
    }

    public void setPendingWrite(boolean pending) {
        pendingWrite = pending;
    }

    @Override
    public boolean isHeating() {
        return pendingWrite;
    }

    public void setConfirmResult(ConfirmableRoom.ConfirmResult result) {
        confirmResult = result;
    }

    @Override
    public ConfirmableRoom.ConfirmResult getConfirmResult() {
        return confirmResult;
    }

    public void setLastSeen(long timeMillis) {
        lastSeen = timeMillis;
    }

    @Override
    public Long getTimestamp() {
        return lastSeen;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public void setStatusCode(int code) {
        statusCode = code;
    }

    public void setErrorDetectedTime(long time) {
        errorDetectedTime = time;
    }

    @Override
    public long getUptime() {
        return errorDetectedTime;
    }

    public void setWarningTemperature(double temperature) {
        warningTemperature = temperature;
    }

    public ThermostatCommands createController() {
        return new ThermostatCommands(this);
    }

    public void setParentHouse(House house) {
        this.house = house;
    }

    @Override
    public House getHouse() {
        // Stays null until setParentHouse is called.
        return house;
    }

    @Override
    public boolean isVentilating() {
        return false;
    }
}
