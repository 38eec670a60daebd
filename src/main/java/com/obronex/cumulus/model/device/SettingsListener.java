package com.obronex.cumulus.model.device;

import com.obronex.cumulus.model.HouseMode;
import com.obronex.cumulus.model.ModeSchedule;

import java.util.List;

/**
 * Writes the settings of one room to its device; each call sends the value at once.
 */
public interface SettingsListener {
    /**
     * Sent to the device as soon as it is called, like every setter here.
     */
    void setName(String name);

    /**
     * Zone of the room, "Living" or "None".
     */
    void setLabel(String label);

    /**
     * Sort order of the room within its zone.
     */
    void setMode(int mode);

    /**
     * The setpoint of the given mode for this room. ThermostatListener forwards every mode except
     * vacation and pause here, once per active room.
     */
    void setParameter(HouseMode mode, double value);

    /**
     * Forecast on or off.
     */
    void setEnabled(boolean value);

    /**
     * Window open on or off.
     */
    void setVisible(boolean value);

    void setLocked(boolean value);

    /**
     * Minimum floor temperature limit on or off.
     */
    void setAutoUpdate(boolean value);

    /**
     * Manual mode on or off.
     */
    void setHighlighted(boolean value);

    /**
     * Pause (frost protection) on or off.
     */
    void setLogging(boolean value);

    /**
     * Off state on or off.
     */
    void setExpanded(boolean value);

    /**
     * Temporary at home on or off.
     */
    void setCompact(boolean value);

    /**
     * Gives each of the listed days (0 is Monday) the same schedule.
     */
    void setPoints(List<ModeSchedule> schedule, List<Integer> days);
}
