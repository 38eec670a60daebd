/*
 * Modes the schedule circle can show; UNKNOWN draws an empty ring.
 */
package com.obronex.shared.view.mainscreencircle;

public enum ScheduleMode {
	AT_HOME,
	AWAY,
	PAUSE,
	VACATION,
	ASLEEP,
	MANUAL,
	UNKNOWN
}
