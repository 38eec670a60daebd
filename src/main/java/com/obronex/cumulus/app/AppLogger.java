/*
 * Static logging calls at five levels, each taking a tag and a message; the error call also takes
 * an exception.
 */
package com.obronex.cumulus.app;

public final class AppLogger {

    public static void logInfo(String tag, String message) {
    }

    public static void logError(String tag, String message, Exception e) {
    }

    public static void logDebug(String tag, String message) {
    }

    public static void logWarning(String tag, String message) {
    }

    public static void logVerbose(String tag, String message) {
    }

}
