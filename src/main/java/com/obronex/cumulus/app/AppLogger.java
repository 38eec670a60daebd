package com.obronex.cumulus.app;

import io.tpa.tpalib.installation.Logger;

/**
 * The app's log calls; each goes to the feedback SDK's logger at the matching level.
 */
public final class AppLogger {

    public static void logInfo(String tag, String message) {
        Logger.log(Logger.Level.INFO, tag, message);
    }

    public static void logError(String tag, String message, Exception e) {
        Logger.log(Logger.Level.ERROR, tag, message + ": " + e);
    }

    public static void logDebug(String tag, String message) {
        Logger.log(Logger.Level.DEBUG, tag, message);
    }

    public static void logWarning(String tag, String message) {
        Logger.log(Logger.Level.WARNING, tag, message);
    }

    public static void logVerbose(String tag, String message) {
        Logger.log(Logger.Level.DEBUG, tag, message);
    }

}
