package com.obronex.cumulus.model;

import com.obronex.cumulus.app.firstuse.InstallationCode;
import com.obronex.cumulus.comm.Controller;
import com.obronex.cumulus.comm.protocol.ThermostatController;
import com.obronex.cumulus.status.ConfirmableRoom;
import com.obronex.cumulus.status.Connectable;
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
        ModeFlags, Timestamped, Schedule, Connectable {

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
    private long clockOffset = 0L;
    private TimeZone timeZone = TimeZone.getTimeZone("GMT-08:00");

    private final String serialNumber;

    @Override
    public Controller getController() {
        return createController();
    }

    @Override
    public HouseModel getParentHouse() {
        return getHouse();
    }

    /**
     * The serial number is final and is the key LivingZoneSync uses when sending requests to this
     * device.
     */
    public ThermostatDevice(int id, String serial, String name) {
        super(id, name);
        serialNumber = serial;
    }

    @Override
    public double getMinTemperature() {
        // Bounds follow the current mode; a mode with no matching setpoint type falls back to 5.0
        // and 33.0.
        SetpointType type = SetpointType.fromMode(getMode());
        if (type != null) {
            return getMinTemperature(type);
        }
        return 5.0;
    }

    @Override
    public double getMaxTemperature() {
        SetpointType type = SetpointType.fromMode(getMode());
        if (type != null) {
            return getMaxTemperature(type);
        }
        return 33.0;
    }

    @Override
    public double getMinTemperature(SetpointType type) {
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
            // With the minimum floor limit enabled, the maximum floor setpoint may not go below
            // the minimum floor setpoint, so the two cannot cross.
            case MAX_FLOOR:
                if (isMinFloorEnabled()) {
                    return getMinFloorTemperature();
                }
                return 7.0;
            default:
                return 5.0;
        }
    }

    @Override
    public double getMaxTemperature(SetpointType type) {
        // Pause and the temperature warning have fixed caps that apply before and regardless of
        // the setup values.
        if (type == SetpointType.PAUSE) {
            return 9.0;
        }
        if (type == SetpointType.TEMPERATURE_WARNING) {
            return 10.0;
        }
        InstallationCode.SelectedSetupValues values = getSetupValues();
        // Without setup values from installation, every other type is capped at 33.0.
        if (values == null) {
            return 33.0;
        }
        // wooden floors allow a lower maximum, the extended range raises it
        double floorLimit;
        if (values.floorType != InstallationCode.FloorType.HARDWOOD
                && values.floorType != InstallationCode.FloorType.LAMINATE) {
            floorLimit = 35.0;
        } else {
            floorLimit = 33.0;
        }
        // Extended range overrides the floor type, so the limit is 45.0 even for hardwood or
        // laminate.
        if (isExtendedRange()) {
            floorLimit = 45.0;
        }
        // With a floor sensor, every setpoint except MAX_FLOOR is capped at the lower of the floor
        // limit and the stored max floor temperature, e.g. a limit of 35.0 and a max floor of 28.0
        // gives 28.0.
        if (values.sensorType == InstallationCode.SensorType.FLOOR) {
            if (type == SetpointType.MAX_FLOOR) {
                return floorLimit;
            }
            double maxFloor = getMaxFloorTemperature();
            // The negated comparison also returns floorLimit when maxFloor is NaN.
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
                // Keeps the minimum floor setpoint at or below the current maximum floor setpoint.
                return getMaxFloorTemperature();
            case MAX_FLOOR:
                return floorLimit;
            default:
                return 33.0;
        }
    }

    @Override
    public Double getTargetTemperature() {
        // Returns null for modes with no setpoint of their own, so callers must handle a missing
        // target.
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
    public double getCurrentTemperature() {
        InstallationCode.SelectedSetupValues values = this.setupValues;
        // Reports the floor reading only for a floor sensor; with no setup values or a room sensor
        // the air reading is used.
        if (values != null && values.sensorType == InstallationCode.SensorType.FLOOR) {
            return floorTemperature;
        }
        return airTemperature;
    }

    @Override
    public double getTemperature(SetpointType type) {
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
                // Types not listed here read as 0.0 rather than failing.
                return 0.0;
        }
    }

    @Override
    public double getAirTemperature() {
        return airTemperature;
    }

    @Override
    public double getFloorTemperature() {
        return floorTemperature;
    }

    public void setAtHomeTemperature(double temperature) {
        atHomeTemperature = temperature;
    }

    @Override
    public double getAtHomeTemperature() {
        return atHomeTemperature;
    }

    public void setAwayTemperature(double temperature) {
        awayTemperature = temperature;
    }

    @Override
    public double getAwayTemperature() {
        return awayTemperature;
    }

    public void setManualTemperature(double manualTemperature) {
        this.manualTemperature = manualTemperature;
    }

    @Override
    public double getVacationTemperature() {
        return vacationTemperature;
    }

    public void setVacationTemperature(double vacationTemperature) {
        this.vacationTemperature = vacationTemperature;
    }

    @Override
    public boolean hasHeatingDemand() {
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
    public double getPauseTemperature() {
        return pauseTemperature;
    }

    /**
     * Looks up the scheduled mode of today for the given slot of 15 minutes.
     */
    public RoomMode getScheduledMode(int slot) {
        int minute = slot * 15;
        if (getSchedule() != null) {
            // The schedule list is indexed by getDayIndex, so it must hold one entry per day
            // starting with Monday.
            for (ModeSchedule period : (List<ModeSchedule>) (List) getSchedule().get(getDayIndex())) {
                if (period.contains(minute)) {
                    return RoomMode.AtHome;
                }
            }
        }
        return RoomMode.Away;
    }

    @Override
    public double getMinFloorTemperature() {
        return minFloorTemperature;
    }

    @Override
    public double getMaxFloorTemperature() {
        return maxFloorTemperature;
    }

    public void setMinFloorTemperature(double minFloorTemperature) {
        this.minFloorTemperature = minFloorTemperature;
    }

    public void setMaxFloorTemperature(double maxFloorTemperature) {
        this.maxFloorTemperature = maxFloorTemperature;
    }

    @Override
    public boolean hasFloorLimits() {
        // Floor limits apply unless setup values name a room sensor; without setup values they are
        // assumed to apply.
        InstallationCode.SelectedSetupValues values = this.setupValues;
        return values == null || values.sensorType != InstallationCode.SensorType.ROOM;
    }

    @Override
    public boolean isMinFloorEnabled() {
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
    public Date getVacationStart() {
        // Both vacation dates are hidden once the device clock has reached the end date; with no
        // end date neither is returned.
        if (vacationEnd != null) {
            Calendar deviceTime = calendar;
            if (deviceTime != null && deviceTime.getTime().before(vacationEnd)) {
                return vacationStart;
            }
        }
        return null;
    }

    @Override
    public Date getVacationEnd() {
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
    public boolean isVacationActive() {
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
    public boolean isWindowOpen() {
        return windowOpen;
    }

    public void setWindowOpen(boolean windowOpen) {
        this.windowOpen = windowOpen;
    }

    @Override
    public boolean isExtendedRange() {
        return extendedRange;
    }

    public void setExtendedRange(boolean extendedRange) {
        this.extendedRange = extendedRange;
    }

    @Override
    public InstallationCode.SelectedSetupValues getSetupValues() {
        return setupValues;
    }

    public void setSetupValues(InstallationCode.SelectedSetupValues setupValues) {
        this.setupValues = setupValues;
    }

    public void setOptimumStart(boolean enabled) {
        optimumStart = enabled;
    }

    @Override
    public boolean isOptimumStart() {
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

    /**
     * Stores the device clock as an offset from the phone clock; the calendar itself is a snapshot
     * and does not advance.
     */
    public void setDeviceTime(Date date) {
        clockOffset = date.getTime() - System.currentTimeMillis();
        calendar.setTimeInMillis(date.getTime());
    }

    public void setTimeZoneOffset(int minutes) {
        // The offset is given in minutes, e.g. 60 becomes 3,600,000 ms; this changes the raw
        // offset of this device's own TimeZone instance.
        timeZone.setRawOffset(minutes * 60 * 1000);
    }

    public long getDeviceTimeMillis() {
        return System.currentTimeMillis() + clockOffset;
    }

    // day of week of the device clock, Monday being 0
    private int getDayIndex() {
        return (calendar.get(Calendar.DAY_OF_WEEK) - 2 + 7) % 7;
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

    public void setLastSyncTime(long time) {
        lastSyncTime = time;
    }

    public void setLastDemandTime(long time) {
        lastDemandTime = time;
    }

    @Override
    public long getLastDemandTime() {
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
    public boolean isPendingWrite() {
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
    public Long getLastSeen() {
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
    public long getErrorDetectedTime() {
        return errorDetectedTime;
    }

    public void setWarningTemperature(double temperature) {
        warningTemperature = temperature;
    }

    public ThermostatController createController() {
        return new ThermostatController(this);
    }

    public void setHouse(House house) {
        this.house = house;
    }

    public House getHouse() {
        return house;
    }

    @Override
    public boolean isReadOnly() {
        return false;
    }
}
