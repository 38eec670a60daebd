/*
 * Holds an immutable period of one RawMode between a start and an end value, which serves as one
 * entry of a day's schedule. contains tests a minute against it, with start inclusive and end
 * exclusive. Equality and hash use mode, start and end, while ordering uses only start.
 */
package com.obronex.cumulus.model;

public class ModeSchedule implements Comparable {
    private final RawMode mode;
    private final int start;
    private final int end;

    @Override
    public int compareTo(Object o) {
        // The argument is cast, so comparing with any other type throws ClassCastException.
        return compareStart((ModeSchedule) o);
    }

    public ModeSchedule(RawMode mode, int start, int end) {
        this.mode = mode;
        // An end equal to start is accepted and gives an empty period, for which contains returns
        // false for every minute.
        if (end < start) {
            throw new IllegalArgumentException("end must be after start");
        }
        this.start = start;
        this.end = end;
    }

    public RawMode getMode() {
        return mode;
    }

    public int getStart() {
        return start;
    }

    public int getEnd() {
        return end;
    }

    @Override
    public String toString() {
        return "ModeSchedule{mode=" + mode + ", start=" + start + ", end=" + end + "}";
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o != null && getClass() == o.getClass()) {
            ModeSchedule other = (ModeSchedule) o;
            if (end != other.end) {
                return false;
            }
            if (start != other.start) {
                return false;
            }
            return mode == other.mode;
        }
        return false;
    }

    @Override
    public int hashCode() {
        RawMode mode = this.mode;
        return ((mode != null ? mode.hashCode() : 0) * 31 + start) * 31 + end;
    }

    public int compareStart(ModeSchedule other) {
        // Example: start 360 against start 480 gives -120. Distinct periods with the same start
        // compare as 0 even though equals is false.
        return start - other.start;
    }

    /**
     * Whether the given minute lies in this period, start inclusive and end exclusive.
     */
    public boolean contains(int minute) {
        return minute >= start && minute < end;
    }
}
