package com.obronex.cumulus.status;

/**
 * Marker interface for rooms with an asleep setpoint.
 */
public interface SleepModeCapable {
}
