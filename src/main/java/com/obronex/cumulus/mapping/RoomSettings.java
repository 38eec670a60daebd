/*
 * Turns settings changes for one room slot into writes to that slot's thermostat, addressed by its
 * peer id and a room address of ROOM_FIRST plus the slot index. Each handled setter picks a
 * DnaSchema attribute and value and sends it through the shared DnaRequest instance, which logs
 * it. Several setters only log or do nothing, and setCompact changes the slot's local state
 * instead of sending anything.
 */
package com.obronex.cumulus.mapping;

import com.obronex.cumulus.app.AppLog;
import com.obronex.cumulus.model.device.SettingsListener;
import com.obronex.cumulus.model.HouseMode;
import com.obronex.cumulus.model.ModeSchedule;
import com.obronex.cumulus.model.Slot;

import java.util.List;

/**
 * Implementation of the common settings interface for Dna
 */

public class RoomSettings implements SettingsListener {
    private final Slot zone;
    private final String dnaId;

    public RoomSettings(Slot zone) {
        this.zone = zone;
        // The peer id is read once here, so every later write goes to the thermostat the slot had
        // at construction.
        dnaId = this.zone.getThermostat().getPeerId();
    }

    /**
     * Example: slot index 2 gives ROOM_FIRST.code + 2, which DnaRequest logs as ROOM(2).
     */
    private int getRoomAddress() {
        return DnaSchema.ConfigGroup.ROOM_FIRST.code + zone.getIndex();
    }

    @Override
    public void setName(String name) {
        DnaSchema.Attribute attr = DnaSchema.Attribute.ROOMNAME;
        DnaRequest.getInstance().setString(dnaId, getRoomAddress(), attr, name);
    }

    @Override
    public void setHighlighted(boolean value) {
        // The value is inverted on the wire: true writes 0 and false writes 1.
        DnaRequest.getInstance().setByte(dnaId, getRoomAddress(),
                DnaSchema.Attribute.ROOM_ROOMCONTROL, (byte) (value ? 0 : 1));
    }

    @Override
    public void setParameter(HouseMode mode, double value) {
        DnaSchema.Attribute attr;
        // Manual, at-home and temporary at-home all write the at-home setpoint; vacation only
        // logs, since that value is not per room, and any other mode returns without sending.
        switch (mode) {
            case TEMPORARY_AT_HOME:
            case MANUAL:
            case AT_HOME:
                attr = DnaSchema.Attribute.ROOM_SETPOINTATHOME;
                break;
            case AWAY:
                attr = DnaSchema.Attribute.ROOM_SETPOINTAWAY;
                break;

            case ASLEEP:
                attr = DnaSchema.Attribute.ROOM_SETPOINTASLEEP;
                break;

            case VACATION:
                AppLog.log("Vacation temp is in ALL_ROOMS, not individual rooms");
                return;

            case MIN_FLOOR:
                attr = DnaSchema.Attribute.ROOM_FLOORTEMPERATUREMINIMUM;
                break;

            case MAX_FLOOR:
                attr = DnaSchema.Attribute.ROOM_FLOORTEMPERATUREMAXIMUM;
                break;

            default:
                return;
        }
        DnaRequest.getInstance().setTemperature(dnaId, getRoomAddress(), attr, value);
    }

    @Override
    public void setEnabled(boolean value) {
        AppLog.log("NYI");
    }

    @Override
    public void setMode(int mode) {

    }

    @Override
    public void setAutoUpdate(boolean value) {
        // As in setHighlighted, true sends 0 and false sends 1.
        DnaRequest.getInstance().setByte(dnaId, getRoomAddress(),
                DnaSchema.Attribute.ROOM_OPERATIONMODE, (byte)(value ? 0 : 1));
    }

    @Override
    public void setExpanded(boolean value) {

    }

    @Override
    public void setVisible(boolean value) {
        AppLog.log("NYI");
    }

    @Override
    public void setLabel(String label) {

    }

    @Override
    public void setLocked(boolean value) {
        AppLog.log("NYI");
    }

    @Override
    public void setPoints(List<ModeSchedule> points, List<Integer> daysList) {
        // Living-zone rooms are refused with a log message and nothing is sent.
        if (zone.isLiving()) {
            AppLog.log("Trying to set room-specific schedule on a livingzone room");
            return;
        }

        // Each entry indexes SCHEDULE_DAYS, so a value outside its bounds throws and a null entry
        // fails on unboxing; an empty list sends nothing. Every listed day gets the same encoded
        // points followed by a ROOM_ROOMCONTROL write of 20.
        for (Integer day : daysList) {
            byte[] data = HouseStatusMapper.encodeSchedule(points);
            DnaRequest.getInstance().setByteArray(dnaId, getRoomAddress(),
                    HouseStatusMapper.SCHEDULE_DAYS[day],
                    data);

            DnaRequest.getInstance().setByte(dnaId, getRoomAddress(), DnaSchema.Attribute.ROOM_ROOMCONTROL, (byte) 20);
        }
    }

    @Override
    public void setCompact(boolean value) {
        // Only local slot state changes here; no request reaches the thermostat.
        zone.state.atHomeOverride = value;
    }

    @Override
    public void setLogging(boolean value) {

    }
}
