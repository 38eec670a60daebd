package com.obronex.cumulus.model.device;

import com.obronex.cumulus.model.HouseMode;
import com.obronex.cumulus.model.ModeSchedule;

import java.util.Date;
import java.util.List;

/**
 * Writes house-wide settings to every device of a house.
 */
public interface MeasurementListener {
    void onStarted();

    /**
     * Called once a batch of changes has been made.
     */
    void onStopped();

    /**
     * Manual mode on or off.
     */
    void onRecordingChanged(boolean isChecked);

    /**
     * Pause on or off.
     */
    void onDurationChanged(boolean isSetting, long milliLeft);

    /**
     * Gives each of the listed days (0 is Monday) the same schedule.
     */
    void onPointsSelected(List<ModeSchedule> programs, List<Integer> indexes);

    /**
     * The whole week, Monday first.
     */
    void onSeriesLoaded(List<List<ModeSchedule>> periods);

    /**
     * Vacation period; null dates clear it.
     */
    void onRangeChanged(boolean isPlanned, Date startDate, Date endDate);

    /**
     * Temporary at home on or off.
     */
    void onEnabledChanged(boolean isSelected);

    /**
     * Sets the setpoint of a mode. Vacation and pause apply house-wide, and other modes are set
     * per room.
     */
    void onValueChanged(HouseMode mode, float value);
}
