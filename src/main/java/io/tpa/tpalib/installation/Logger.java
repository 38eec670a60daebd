/*
 * Keeps process-wide static session state and turns session start and end into events handed to
 * EventSender. setLoggingMode picks a Destination from a configuration string and registers a
 * lifecycle callback. startSession makes sure a session id exists, sends a SessionInfo event,
 * sends an install event when the install checker reports a new or updated install, drains the
 * pending log entries, and starts a fresh repeating two-minute timer that flushes EventSender.
 * endSession sends a heartbeat, stops that timer and clears the id, so the next startSession or
 * getSessionId generates a new UUID.
 */
package io.tpa.tpalib.installation;

import android.annotation.SuppressLint;
import android.os.CountDownTimer;
import android.util.Log;

import io.tpa.tpalib.DebugFlags;
import io.tpa.tpalib.events.EventSender;
import io.tpa.tpalib.events.Identifiers;
import io.tpa.tpalib.lifecycle.AppLifeCycle;
import io.tpa.tpalib.lifecycle.DefaultLifecycleCallback;
import io.tpa.tpalib.proto.Messages.Event;
import io.tpa.tpalib.proto.Messages.Heartbeat;
import io.tpa.tpalib.proto.Messages.Identity;
import io.tpa.tpalib.proto.Messages.InstallEvent;
import io.tpa.tpalib.proto.Messages.SessionInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

@SuppressLint("UseValueOf")
public class Logger {
    /**
     * Null means no active session; set lazily by startSession or getSessionId and cleared by
     * endSession.
     */
    private static String sessionId;
    /**
     * Drained and emptied by flushLogBuffer each time startSession runs.
     */
    private static List<LogEntry> pendingEntries = new ArrayList<>();
    /**
     * Stays LOGCAT until setLoggingMode assigns another value.
     */
    private static Destination logDestination = Destination.LOGCAT;
    /**
     * At most one timer is referenced here; startSession replaces it and endSession sets it to
     * null.
     */
    private static SessionTimer sessionTimer;

    /**
     * Parsing trims the value and ignores case, so " remote " selects REMOTE, while null, blank or
     * an unknown value such as "verbose" selects BOTH. Each call also registers a new
     * DefaultLifecycleCallback instance.
     */
    public static void setLoggingMode(String loggingParam) {
        if (DebugFlags.isEnabled())
            Log.d("TpaLog", "Using logging settings: "+loggingParam);
        if (loggingParam == null || "".equals(loggingParam.trim())) {
            logDestination = Destination.BOTH;
        } else {
            switch (loggingParam.trim().toUpperCase()) {
                case "NONE":
                    logDestination = Destination.NONE;
                    break;
                case "LOGCAT":
                    logDestination = Destination.LOGCAT;
                    break;
                // The deprecated FILE setting is mapped to REMOTE rather than to Destination.FILE.
                case "FILE":
                    logDestination = Destination.REMOTE;
                    break;
                case "REMOTE":
                    logDestination = Destination.REMOTE;
                    break;
                case "BOTH":
                    logDestination = Destination.BOTH;
                    break;
                default:
                    logDestination = Destination.BOTH;
                    if (DebugFlags.isEnabled())
                        Log.d("TpaLog", "Unrecognized logging parameter "+loggingParam);
                    break;
            }
        }

        /*
        Start listening to app lifecycle events.
         */
        AppLifeCycle.getInstance().addLifecycleCallback(new DefaultLifecycleCallback());

    }

    /**
     * An existing id is reused, so calling this twice without endSession keeps the same id but
     * sends a second SessionInfo event and restarts the timer.
     */
    public static void startSession() {
        if (sessionId == null) {
            if (DebugFlags.isEnabled()) Log.d("TpaLog", "Creating new Session UUID");
            sessionId = UUID.randomUUID().toString();
        }

        SessionInfo sessionInfo = new SessionInfo();
        sessionInfo.appId = InstallationId.getInstance().getId();
        sessionInfo.sessionToken = AppInfo.appToken;
        sessionInfo.details = Identifiers.collectDetails();

        Event event = EventSender.createEvent();
        event.sessionInfo = sessionInfo;
        EventSender.send(event, true);

        // The install event and the buffered log entries are sent after the SessionInfo event,
        // which carries the installation id and app token.
        logInstallation();
        flushLogBuffer();

        // The old timer is cancelled before it is replaced, so two timers do not both keep
        // flushing.
        if (sessionTimer != null) {
            sessionTimer.cancel();
        }
        // 120000 ms is two minutes; it is used as both the countdown length and the tick interval.
        sessionTimer = new SessionTimer(120000L);
        sessionTimer.startTimer();
    }

    public static void endSession() {
        Heartbeat heartbeat = new Heartbeat();

        Event heartbeatEvent = EventSender.createEvent();
        heartbeatEvent.heartbeat = heartbeat;
        EventSender.send(heartbeatEvent, true);

        // stopTimer clears the running flag before cancelling, so onFinish will not start the
        // timer again.
        if (sessionTimer != null) {
            sessionTimer.stopTimer();
            sessionTimer = null;
        }

        // A later getSessionId or startSession will generate a new UUID.
        sessionId = null;
    }

    /**
     * Creates the id lazily, so a call made before startSession produces the id that startSession
     * then reuses.
     */
    public static String getSessionId() {
        if (sessionId == null) {
            if (DebugFlags.isEnabled()) Log.d("TpaLog", "Creating new Session UUID");
            sessionId = UUID.randomUUID().toString();
        }
        return sessionId;
    }

    /**
     * Sends an event only for CREATED or UPDATED. A failed install check is only logged when
     * debugging is on and is otherwise swallowed, so startSession still continues.
     */
    private static void logInstallation() {
        try {
            InstallChecker.Status installStatus = InstallChecker.getInstallStatus(AppInfo.appToken);
            if (installStatus == InstallChecker.Status.CREATED || installStatus == InstallChecker.Status.UPDATED) {
                // Type 1 needs both a CREATED status and InstallationId reporting a new id; a
                // CREATED status with an existing id is sent as 2.
                InstallEvent installMessage = new InstallEvent();
                // 1 = new install, 2 = update
                installMessage.installType = (installStatus == InstallChecker.Status.CREATED &&
                        InstallationId.getInstance().isCreated())
                        ? 1 : 2;
                Event event = EventSender.createEvent();
                event.install = installMessage;
                EventSender.send(event, true);
                if (DebugFlags.isEnabled())
                    Log.i("TpaLog", "Logged installation event: "+event.toString());
            }
        } catch (InstallChecker.InstallCheckException e) {
            if (DebugFlags.isEnabled()) Log.e("TpaLog", e.getMessage(), e);
        }
    }

    /*
    Restarting timer that flushes queued events at a fixed interval until stopped.
     */
    private static class SessionTimer extends CountDownTimer {
        /**
         * Read by onFinish to decide whether to restart; cleared by stopTimer.
         */
        private boolean running = false;

        /**
         * The countdown and the tick interval are equal, so every period ends in onFinish.
         */
        private SessionTimer(long dur) {
            super(dur,dur);
        }

        public void startTimer() {
            running = true;
            this.start();
        }

        public void stopTimer() {
            running = false;
            cancel();
        }

        /**
         * Flushing and then restarting gives one flush every dur milliseconds until stopTimer
         * clears running.
         */
        @Override
        public void onFinish() {
            EventSender.flush();
            if (running) {
                this.start();
            }
        }

        @Override
        public void onTick(long l) {

        }

    }

    /*
    A log entry waiting to be sent.
     */
    private static class LogEntry {
        public Logger.Level level;
        public String tag;
        public String text;
    }

    enum Level {
        DEBUG,
        INFO,
        WARNING,
        ERROR
    }

    private static void flushLogBuffer() {
        if (DebugFlags.isEnabled()) Log.d("TpaLog", "Emptying log buffer");
        /*
        Flush the buffer of pending log entries.
         */
        for (LogEntry entry : pendingEntries) {
            // Each entry's text goes into sessionId, its tag into installerId and its level name
            // into packageName.
            Identity identity = new Identity();
            identity.sessionId = entry.text;
            identity.installerId = entry.tag;
            identity.packageName = entry.level.name();

            Event logEvent = EventSender.createEvent();
            logEvent.identity = identity;
            // Sent with false, unlike the session, install and heartbeat events, which pass true.
            EventSender.send(logEvent, false);
        }
        // Clearing after the loop stops the same entries from being sent again on the next
        // startSession.
        pendingEntries.clear();
    }

    public enum Destination {

        NONE,
        LOGCAT,

        /**
         * setLoggingMode maps the string "FILE" to REMOTE, so that method never assigns this
         * value.
         */
        @Deprecated FILE,

        REMOTE,
        BOTH
    }
}
