/*
 * Receives schedule editor events as a MeasurementListener and turns each into writes under the
 * scheduler device group on the shared DominionRequest singleton. Mode toggles become a
 * SCHEDULER_CONTROL_MODE byte holding a ScheduleState ordinal. Week edits are re-encoded by
 * WeekScheduleEncoder into one array sent to each active room. Away ranges become a 14-byte array
 * followed by a planned flag. Some events target home.getActiveRooms() and others every thermostat
 * from home.getThermostats(), so the choice of list decides which devices hear about a change.
 */
package com.obronex.cumulus.mapping;

import com.obronex.cumulus.model.House;
import com.obronex.cumulus.model.HouseMode;
import com.obronex.cumulus.model.ModeSchedule;
import com.obronex.cumulus.model.ThermostatDevice;
import com.obronex.cumulus.model.device.MeasurementListener;
import com.obronex.cumulus.mapping.DominionRequest.ScheduleState;

import java.util.Date;
import java.util.List;

import static com.obronex.cumulus.mapping.DominionProtocol.DeviceGroup.DOMINION_SCHEDULER;
import static com.obronex.cumulus.mapping.DominionProtocol.PairingMessageType.SCHEDULER_AWAY;
import static com.obronex.cumulus.mapping.DominionProtocol.PairingMessageType.SCHEDULER_AWAY_ISPLANNED;
import static com.obronex.cumulus.mapping.DominionProtocol.PairingMessageType.SCHEDULER_CONTROL_MODE;
import static com.obronex.cumulus.mapping.DominionProtocol.PairingMessageType.SCHEDULER_WEEK;

/**
 * The type Schedule controller is responsible to propagate changes to each of the devices
 */
public class ScheduleController implements MeasurementListener {

    private final DominionRequest request = DominionRequest.getInstance();

    private final WeekScheduleEncoder encoder = new WeekScheduleEncoder();

    private House home;

    /**
     * Instantiates a new Schedule controller.
     *
     * @param home the home
     */
    public ScheduleController(House home) {
        this.home = home;
    }

    @Override
    public void onStarted() {
    }

    @Override
    public void onStopped() {
    }

    @Override
    public void onRecordingChanged(boolean isChecked) {
        //Weekly schedule; Enabled (On) Disabled (Off)
        for (ThermostatDevice device : home.getActiveRooms()) {
            // A checked switch sends WEEKLY_SCHEDULE_OFF (ordinal 1) and an unchecked one sends
            // WEEKLY_SCHEDULE_ON (ordinal 0). The byte is the enum ordinal, so reordering
            // ScheduleState changes what the devices receive.
            ScheduleState state = isChecked ? ScheduleState.WEEKLY_SCHEDULE_OFF : ScheduleState.WEEKLY_SCHEDULE_ON;
            request.setByte(device.getSerialNumber(), DOMINION_SCHEDULER, SCHEDULER_CONTROL_MODE, (byte) state.ordinal());
        }
    }

    @Override
    public void onDurationChanged(boolean isSetting, long milliLeft) {
        //Weekly schedule; Frost protection On, Off
        for (ThermostatDevice device : home.getThermostats()) {
            // Goes to every thermostat, not only active rooms.
            ScheduleState state = isSetting ? ScheduleState.FROST_PROTECTION_ON : ScheduleState.FROST_PROTECTION_OFF;
            request.setByte(device.getSerialNumber(), DOMINION_SCHEDULER, SCHEDULER_CONTROL_MODE, (byte) state.ordinal());
        }
    }

    @Override
    public void onPointsSelected(List<ModeSchedule> programs, List<Integer> indexes) {
        // A null period list ends the call with nothing sent. Each listed day index is replaced by
        // the same programs list, so those days share one list object, and an index outside the
        // list throws.
        List<List<ModeSchedule>> series = home.getActivePeriods();
        if (series == null) return;
        for (int index : indexes) {
            series.set(index, programs);
        }
        onSeriesLoaded(series);
    }

    @Override
    public void onSeriesLoaded(List<List<ModeSchedule>> periods) {
        // Encoded once and the same array goes to every active room. The encoder sorts each day's
        // list in place.
        byte[] bytes = encoder.encode(periods);
        for (ThermostatDevice device : home.getActiveRooms()) {
            request.setByteArray(device.getSerialNumber(), DOMINION_SCHEDULER, SCHEDULER_WEEK, bytes);
        }
    }

    @Override
    public void onRangeChanged(boolean isPlanned, Date startDate, Date endDate) {
        //Away function
        byte[] bytes = new byte[14];
        // The away payload starts zero-filled. Byte 0 flags a start date written from offset 1,
        // and byte 7 flags an end date written from offset 8, so a null date leaves its flag and
        // region zero.
        if (startDate != null) {
            bytes[0] = 1;
            PayloadCodec.writeDate(startDate, bytes, 1);
        }
        if (endDate != null) {
            bytes[7] = 1;
            PayloadCodec.writeDate(endDate, bytes, 8);
        }
        for (ThermostatDevice device : home.getThermostats()) {
            request.setByteArray(device.getSerialNumber(), DOMINION_SCHEDULER, SCHEDULER_AWAY, bytes);
            // The planned flag is a separate write after the range: 1 for planned, 0 otherwise.
            request.setByte(device.getSerialNumber(), DOMINION_SCHEDULER, SCHEDULER_AWAY_ISPLANNED, (byte) (isPlanned ? 1 : 0));
        }
    }

    @Override
    public void onEnabledChanged(boolean isSelected) {
        //Temporary home mode
        for (ThermostatDevice device : home.getActiveRooms()) {
            if (isSelected) {
                // Turning temporary home on first stores the room's current average as its
                // TEMPORARY_AT_HOME preset, then sends TEMPORARY_HOME_ON. Turning it off leaves
                // the preset as it was.
                device.getSettings().setParameter(HouseMode.TEMPORARY_AT_HOME, device.getAverage());
            }
            ScheduleState state = isSelected ? ScheduleState.TEMPORARY_HOME_ON : ScheduleState.TEMPORARY_HOME_OFF;
            request.setByte(device.getSerialNumber(), DOMINION_SCHEDULER, SCHEDULER_CONTROL_MODE, (byte) state.ordinal());
        }
    }

    @Override
    public void onValueChanged(HouseMode accountMode, float value) {
        //Preset value changed, apply to all thermostats
        for (ThermostatDevice device : home.getThermostats()) {
            // Only updates each thermostat's local settings; no scheduler message is built here.
            device.getSettings().setParameter(accountMode, value);
        }
    }
}
