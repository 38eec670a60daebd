/*
 * Sends house-wide changes to a Dna hub. Hub-level values are written to the ALL_ROOMS config
 * group through the DnaRequest singleton: pause and vacation plans, per-day schedules, at-home
 * room bits, and the vacation and pause setpoints. Manual mode and the other setpoints are handed
 * to each active slot's own settings instead. onStarted and onStopped do nothing, so each change
 * is sent as soon as its callback runs.
 */
package com.obronex.cumulus.mapping;

import com.obronex.cumulus.model.HouseMode;
import com.obronex.cumulus.model.ModeSchedule;
import com.obronex.cumulus.model.Slot;
import com.obronex.cumulus.model.Thermostat;
import com.obronex.cumulus.model.device.MeasurementListener;

import java.util.Date;
import java.util.List;

/**
 * House-wide settings of a Dna hub; they live in the ALL_ROOMS group, in the layout
 * HouseStatusMapper reads back.
 */
public class ThermostatListener implements MeasurementListener {
    private final Thermostat house;
    /**
     * Read once in the constructor, so every write goes to the peer id the house had at that
     * moment.
     */
    private final String dnaId;

    public ThermostatListener(Thermostat house) {
        this.house = house;
        dnaId = house.getPeerId();
    }

    @Override
    public void onStarted() {
    }

    @Override
    public void onStopped() {
    }

    @Override
    public void onRecordingChanged(boolean isChecked) {
        // Manual mode has no hub attribute here, so it is set on each active slot.
        for (Slot slot : house.getActiveSlots()) {
            slot.getSettings().setHighlighted(isChecked);
        }
    }

    @Override
    public void onDurationChanged(boolean isSetting, long milliLeft) {
        // Pause starts at the given house time and has no end.
        sendPlan(DnaSchema.Attribute.PAUSE_PLAN, isSetting ? new Date(milliLeft) : null, null);
    }

    @Override
    public void onPointsSelected(List<ModeSchedule> programs, List<Integer> indexes) {
        // The same schedule is encoded again for each listed day and written to that day's
        // attribute. A day outside SCHEDULE_DAYS throws ArrayIndexOutOfBoundsException.
        for (int day : indexes) {
            DnaRequest.getInstance().setByteArrayForType(dnaId, DnaSchema.ConfigGroup.ALL_ROOMS,
                    HouseStatusMapper.SCHEDULE_DAYS[day], HouseStatusMapper.encodeSchedule(programs));
        }
    }

    @Override
    public void onSeriesLoaded(List<List<ModeSchedule>> periods) {
        // periods.get(0) goes to SCHEDULE_DAYS[0]. A list longer than that array throws.
        for (int day = 0; day < periods.size(); day++) {
            DnaRequest.getInstance().setByteArrayForType(dnaId, DnaSchema.ConfigGroup.ALL_ROOMS,
                    HouseStatusMapper.SCHEDULE_DAYS[day], HouseStatusMapper.encodeSchedule(periods.get(day)));
        }
    }

    @Override
    public void onRangeChanged(boolean isPlanned, Date startDate, Date endDate) {
        // When isPlanned is false, both dates are dropped and all 14 bytes are zero.
        sendPlan(DnaSchema.Attribute.VACATION_PLAN, isPlanned ? startDate : null, isPlanned ? endDate : null);
    }

    @Override
    public void onEnabledChanged(boolean isSelected) {
        // One bit per room, as LIVINGZONE: room r is bit r%8 of byte r/8.
        byte[] bits = new byte[6];
        // Six bytes hold rooms 0 to 47. For example, slot index 10 sets bit 2 of byte 1 (0x04).
        // When isSelected is false, every bit stays zero.
        if (isSelected) {
            for (Slot slot : house.getActiveSlots()) {
                bits[slot.getIndex() / 8] |= 1 << (slot.getIndex() % 8);
            }
        }
        DnaRequest.getInstance().setByteArrayForType(dnaId, DnaSchema.ConfigGroup.ALL_ROOMS,
                DnaSchema.Attribute.EXTENDEDATHOME, bits);
    }

    @Override
    public void onValueChanged(HouseMode mode, float value) {
        // Only the vacation and pause setpoints are hub attributes. Any other mode is set on each
        // active slot.
        if (mode == HouseMode.VACATION) {
            DnaRequest.getInstance().setTemperature(dnaId, DnaSchema.ConfigGroup.ALL_ROOMS.id,
                    DnaSchema.Attribute.VACATION_SETPOINT, value);
        } else if (mode == HouseMode.PAUSE) {
            DnaRequest.getInstance().setTemperature(dnaId, DnaSchema.ConfigGroup.ALL_ROOMS.id,
                    DnaSchema.Attribute.PAUSE_SETPOINT, value);
        } else {
            for (Slot slot : house.getActiveSlots()) {
                slot.getSettings().setParameter(mode, value);
            }
        }
    }

    /**
     * Two blocks of a flag byte and a date, start at 0 and end at 7; a null date leaves its block
     * zero.
     */
    private void sendPlan(DnaSchema.Attribute plan, Date start, Date end) {
        // Byte 0 flags the start and byte 7 the end, which leaves bytes 1 to 6 for the start date.
        // With only a start given, byte 7 stays 0.
        byte[] data = new byte[14];
        if (start != null) {
            data[0] = 1;
            PayloadCodec.writeDate(start, data, 1);
        }
        if (end != null) {
            data[7] = 1;
            PayloadCodec.writeDate(end, data, 8);
        }
        DnaRequest.getInstance().setByteArrayForType(dnaId, DnaSchema.ConfigGroup.ALL_ROOMS, plan, data);
    }
}
