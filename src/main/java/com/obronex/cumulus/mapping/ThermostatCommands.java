/*
 * Turns each SettingsListener setter into a DominionRequest write addressed to this thermostat's
 * serial number, choosing the device group and message type for it. Values are written as strings,
 * temperatures, booleans, single bytes or a whole encoded week schedule. Control-mode setters
 * write the ordinal of a ScheduleState constant, so the order of those constants is what goes out.
 * For a thermostat whose isLiving is true, the control-mode and schedule setters only log and send
 * nothing; setCompact, setLabel and the other field setters send in either case.
 */
package com.obronex.cumulus.mapping;

import com.obronex.cumulus.app.AppLog;
import com.obronex.cumulus.mapping.DominionProtocol.DeviceGroup;
import com.obronex.cumulus.mapping.DominionProtocol.PairingMessageType;
import com.obronex.cumulus.model.HouseMode;
import com.obronex.cumulus.model.ModeSchedule;
import com.obronex.cumulus.model.ThermostatDevice;
import com.obronex.cumulus.model.device.SettingsListener;

import java.util.List;

/**
 * Sets values and changes states of a thermostat by writing dominion
 * commands addressed to its serial number.
 */
public class ThermostatCommands implements SettingsListener {

    /**
     * Supplies the serial number that every command is addressed to, plus the schedules and values
     * some commands read.
     */
    private final ThermostatDevice thermostat;
    /**
     * The shared DominionRequest instance that writes all commands.
     */
    private final DominionRequest commandWriter;

    public ThermostatCommands(ThermostatDevice device) {
        this.thermostat = device;
        commandWriter = DominionRequest.getInstance();
    }

    @Override
    public void setName(String name) {
        commandWriter.setString(thermostat.getSerialNumber(),
                DeviceGroup.DOMINION_SYSTEM,
                PairingMessageType.SYSTEM_ROOM_NAME,
                name);
    }

    @Override
    public void setLabel(String label) {
        // The match is exact and case-sensitive; for "Living" the house's active periods are sent
        // as a week schedule before the zone name, and nothing is sent for them when they are
        // null.
        if(label.equals("Living")) {
            final List<List<ModeSchedule>> schedules = thermostat.getHouse().getActivePeriods();
            if(schedules!=null)
                sendSchedule(schedules);
        }
        commandWriter.setString(thermostat.getSerialNumber(),
                DeviceGroup.DOMINION_SYSTEM,
                PairingMessageType.SYSTEM_ZONE_NAME,
                label);
    }

    /**
     * Intentionally sends nothing for any mode.
     */
    @Override
    public void setMode(int mode) {
    }

    @Override
    public void setParameter(HouseMode mode, double value) {
        // Stays null for a HouseMode not listed below, and then no command is sent.
        PairingMessageType doParameter = null;
        // The scheduler group covers every case except the low temperature warning, which switches
        // to the heating group.
        DeviceGroup deviceGroup = DeviceGroup.DOMINION_SCHEDULER;
        switch (mode) {
            case AT_HOME: // comfort
                doParameter = PairingMessageType.SCHEDULER_SETPOINT_COMFORT;
                break;
            case TEMPORARY_AT_HOME: // temporary
                doParameter = PairingMessageType.SCHEDULER_SETPOINT_TEMPORARY;
                break;
            case AWAY: // Economy
                doParameter = PairingMessageType.SCHEDULER_SETPOINT_ECONOMY;
                break;
            case VACATION: // Away
                doParameter = PairingMessageType.SCHEDULER_SETPOINT_AWAY;
                break;
            case PAUSE: // Frost protection
                doParameter = PairingMessageType.SCHEDULER_SETPOINT_FROST_PROTECTION;
                break;
            case MANUAL:
                doParameter = PairingMessageType.SCHEDULER_SETPOINT_MANUAL;
                break;
            case MIN_FLOOR:
                doParameter = PairingMessageType.SCHEDULER_SETPOINT_FLOOR_COMFORT;
                break;
            case MAX_FLOOR:
                doParameter = PairingMessageType.SCHEDULER_SETPOINT_MAX_FLOOR;
                break;
            case TEMPERATURE_WARNING:
                doParameter = PairingMessageType.HEATING_LOW_TEMPERATURE_WARNING;
                deviceGroup = DeviceGroup.DOMINION_HEATING;
                break;
        }

        if(doParameter!=null)
            commandWriter.setTemperature(thermostat.getSerialNumber(),
                    deviceGroup,
                    doParameter,
                    value);
    }

    @Override
    public void setEnabled(boolean boolValue) {
        commandWriter.setBoolean(thermostat.getSerialNumber(),
                DeviceGroup.DOMINION_SYSTEM,
                PairingMessageType.SYSTEM_INFO_FORECAST_ENABLED,
                boolValue);
    }

    @Override
    public void setVisible(boolean boolValue) {
        commandWriter.setBoolean(thermostat.getSerialNumber(),
                DeviceGroup.DOMINION_SYSTEM,
                PairingMessageType.SYSTEM_WINDOW_OPEN,
                boolValue);
    }

    @Override
    public void setLocked(boolean boolValue) {
        commandWriter.setBoolean(thermostat.getSerialNumber(),
                DeviceGroup.DOMINION_SYSTEM,
                PairingMessageType.SYSTEM_UI_SAFETY_LOCK,
                boolValue);
    }

    @Override
    public void setAutoUpdate(boolean boolValue) {
        commandWriter.setBoolean(thermostat.getSerialNumber(),
                DeviceGroup.DOMINION_SCHEDULER,
                PairingMessageType.SCHEDULER_SETPOINT_FLOOR_COMFORT_ENABLED,
                boolValue);
    }

    @Override
    public void setHighlighted(boolean boolValue) {
        if(thermostat.isLiving()) {
            AppLog.log("isLivingZoneRoom, setManualMode?");
        } else {
            // true selects WEEKLY_SCHEDULE_OFF and false WEEKLY_SCHEDULE_ON.
            DominionRequest.ScheduleState bytePayload = boolValue
                    ? DominionRequest.ScheduleState.WEEKLY_SCHEDULE_OFF
                    : DominionRequest.ScheduleState.WEEKLY_SCHEDULE_ON;

            commandWriter.setByte(thermostat.getSerialNumber(),
                    DeviceGroup.DOMINION_SCHEDULER,
                    PairingMessageType.SCHEDULER_CONTROL_MODE,
                    (byte)bytePayload.ordinal());
        }
    }

    @Override
    public void setLogging(boolean boolValue) {
        if(thermostat.isLiving()) {
            AppLog.log("isLivingZoneRoom, setPause?");
        } else {
            // true selects FROST_PROTECTION_ON and false FROST_PROTECTION_OFF, sent in the same
            // control-mode field as setHighlighted.
            DominionRequest.ScheduleState bytePayload = boolValue
                    ? DominionRequest.ScheduleState.FROST_PROTECTION_ON
                    : DominionRequest.ScheduleState.FROST_PROTECTION_OFF;

            commandWriter.setByte(thermostat.getSerialNumber(),
                    DeviceGroup.DOMINION_SCHEDULER,
                    PairingMessageType.SCHEDULER_CONTROL_MODE,
                    (byte)bytePayload.ordinal());
        }
    }

    @Override
    public void setExpanded(boolean boolValue) {
        if(thermostat.isLiving()) {
            AppLog.log("isLivingZoneRoom, setOff?");
        } else {
            // true selects OFF_STATE_ON and false OFF_STATE_OFF, again in the control-mode field.
            DominionRequest.ScheduleState bytePayload = boolValue
                    ? DominionRequest.ScheduleState.OFF_STATE_ON
                    : DominionRequest.ScheduleState.OFF_STATE_OFF;

            commandWriter.setByte(thermostat.getSerialNumber(),
                    DeviceGroup.DOMINION_SCHEDULER,
                    PairingMessageType.SCHEDULER_CONTROL_MODE,
                    (byte) bytePayload.ordinal());
        }
    }

    @Override
    public void setPoints(List<ModeSchedule> schedule, List<Integer> days) {
        if(thermostat.isLiving()) {
            AppLog.log("isLivingZoneRoom, setSchedule?");
        } else {
            // Edits the thermostat's own schedule list in place, so the change stays in the model
            // even before it is sent.
            final List<List<ModeSchedule>> schedules = thermostat.getSchedules();
            if(schedules ==null)
                return;

            // Each entry is a day index into the list; for example, days [0, 6] replace the first
            // and seventh day with the same schedule, and an index outside the list makes set
            // throw.
            for (int day : days) {
                schedules.set(day, schedule);
            }
            sendSchedule(schedules);
        }
    }

    /**
     * Only the low 8 bits are sent; for example, 300 becomes 44.
     */
    public void setUiBrightness(int value) {
        commandWriter.setByte(thermostat.getSerialNumber(),
                DeviceGroup.DOMINION_SYSTEM,
                PairingMessageType.SYSTEM_UI_BRIGTHNESS,
                (byte)value);
    }

    @Override
    public void setCompact(boolean value) {
        // Turning temporary mode on first sets the temporary setpoint to the thermostat's average,
        // then switches the mode; turning it off only switches the mode.
        if(value)
            setParameter(HouseMode.TEMPORARY_AT_HOME, thermostat.getAverage());
        DominionRequest.ScheduleState bytePayload = value
                ? DominionRequest.ScheduleState.TEMPORARY_HOME_ON
                : DominionRequest.ScheduleState.TEMPORARY_HOME_OFF;
        commandWriter.setByte(thermostat.getSerialNumber(),
                DeviceGroup.DOMINION_SCHEDULER,
                PairingMessageType.SCHEDULER_CONTROL_MODE,
                (byte)bytePayload.ordinal());
    }

    private void sendSchedule(List<List<ModeSchedule>> schedules) {
        // The whole week is encoded and sent every time, even if only one day changed.
        byte[] weekSchedulePayload = WeekScheduleEncoder.encode(schedules);
        commandWriter.setByteArray(thermostat.getSerialNumber(),
                DeviceGroup.DOMINION_SCHEDULER,
                PairingMessageType.SCHEDULER_WEEK,
                weekSchedulePayload);
    }

    public void confirmLocalRequest() {
        // Sends a fixed byte value of 3 in the local confirm request field.
        commandWriter.setByte(thermostat.getSerialNumber(),
                DeviceGroup.DOMINION_SYSTEM,
                PairingMessageType.SYSTEM_LOCAL_CONFIRM_REQUEST,
                (byte) 3);
    }
}
