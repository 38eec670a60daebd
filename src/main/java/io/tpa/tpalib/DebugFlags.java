package io.tpa.tpalib;

import android.util.Log;

/**
 * Switches of the SDK. Its own debug logging is off unless the tag TpaLog is made loggable at
 * DEBUG level (adb shell setprop log.tag.TpaLog DEBUG).
 */
public class DebugFlags {

    public static boolean isEnabled() {
        // Evaluated on each call, and nothing here caches the result.
        return Log.isLoggable("TpaLog", Log.DEBUG);
    }

    /**
     * Shake-to-feedback is part of this build.
     */
    public static boolean isShakeEnabled() {
        return true;
    }
}
