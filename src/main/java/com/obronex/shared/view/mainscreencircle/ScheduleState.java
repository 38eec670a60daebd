/*
 * Plain holder for what the circle should show: a mode, the current fifteen-minute segment, the
 * interval list and a hidden flag, defaulting to UNKNOWN, segment 0, an empty list and not hidden.
 */
package com.obronex.shared.view.mainscreencircle;

import com.obronex.shared.model.Dimensions;

import java.util.Collections;
import java.util.List;

public class ScheduleState {

	private ScheduleMode mode = ScheduleMode.UNKNOWN;
	private int currentSegment;
    /**
     * The view reads these only in AT_HOME, ASLEEP and AWAY modes, taking width as a start minute
     * and height as a length.
     */
    private List<Dimensions> intervals = Collections.emptyList();
	private boolean hidden;

	public int getCurrentSegment() {
		return currentSegment;
	}

	public void setCurrentSegment(int currentSegment) {
		this.currentSegment = currentSegment;
	}

    public void setMode(ScheduleMode mode) {
		this.mode = mode;
	}

	public ScheduleMode getMode() {
		return mode;
	}

	public List<Dimensions> getIntervals() {
		return intervals;
	}

    public void setIntervals(List<Dimensions> intervals) {
		this.intervals = intervals;
	}

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    public boolean isHidden() {
        return hidden;
    }
}
