package com.obronex.cumulus.model;

/**
 * Indicates the heating mode at immediate time, rather than desired mode (see {@link RawMode} for that)
 */
public enum HeatingMode {
    /**
     * Derived from RawMode by HomeState.updateMode().
     */
    AUTO,
    AT_HOME_OVERRIDE,
    AWAY_OVERRIDE,
    VACATION,
    PAUSE,
    BOOST,
    MANUAL,
    UNKNOWN
}
