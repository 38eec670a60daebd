/*
 * Contract for an interval given by start time, end time and duration.
 */
package com.obronex.cumulus.status;

public interface TimeSpan {
    public long getStartTime();

    public long getEndTime();

    public long getDuration();
}
