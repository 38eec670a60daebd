package com.obronex.cumulus.app;

import android.util.Log;

/**
 * App-wide log line for states the code does not handle yet.
 */
public final class AppLog {
    private static final String TAG = "AppLog";

    private AppLog() {
    }

    public static void log(String message) {
        // Debug level, under one tag for the whole app.
        Log.d(TAG, message);
    }

    /**
     * Whether the hub line's local (BLE) connection is ready for use. It is not in this build: setup takes the
     * Wi-Fi connect manager.
     */
    public static final class AppReadyState {
        private AppReadyState() {
        }

        public static boolean isReady() {
            // Always false, so callers take the Wi-Fi connect path.
            return false;
        }
    }
}
