/*
 * Resets the feedback SDK's static state between Robolectric tests and restarts it on the test
 * application. freshStart uses reflection to null the singletons, session and screenshot-capture
 * fields, reset capture flags to false, and empty the pending log and event queues. After that it
 * refreshes AppInfo, sets logging to "BOTH" and starts screenshot capture with default options.
 * get and set reach static fields by name, whatever their access.
 */
package io.tpa.tpalib;

import android.content.Context;

import io.tpa.tpalib.events.EventSender;
import io.tpa.tpalib.feedback.ScreenshotCapture;
import io.tpa.tpalib.installation.AppInfo;
import io.tpa.tpalib.installation.InstallationId;
import io.tpa.tpalib.installation.Logger;
import io.tpa.tpalib.lifecycle.AppLifeCycle;

import java.lang.reflect.Field;
import java.util.Collection;

/**
 * The SDK keeps its state in statics, which outlive a Robolectric test. This puts it back to a
 * new process's and starts the SDK again as the application does, on this test's application.
 */
public class SdkState {

    /**
     * A renamed or removed field makes getDeclaredField throw NoSuchFieldException, so a test
     * using this fails at once.
     */
    public static void freshStart(Context app) throws Exception {
        set(AppLifeCycle.class, "instance", null);
        set(InstallationId.class, "instance", null);
        set(Logger.class, "sessionId", null);
        set(Logger.class, "sessionTimer", null);
        ((Collection<?>) get(Logger.class, "pendingEntries")).clear();
        ((Collection<?>) get(EventSender.class, "queue")).clear();
        // The three screenshot-capture references are nulled in the same way.
        for (String field : new String[]{"shakeDetector", "sensorManager", "permissionIntent"}) {
            set(ScreenshotCapture.class, field, null);
        }
        set(ScreenshotCapture.class, "started", false);
        set(ScreenshotCapture.class, "active", false);
        set(ScreenshotCapture.class, "pendingScreenshot", false);

        AppInfo.update(app);
        Logger.setLoggingMode("BOTH");
        ScreenshotCapture.start2(app, new SdkOptions());
    }

    private static Object get(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        // The receiver is null because only static fields are read; for an instance field,
        // Field.get(null) throws NullPointerException.
        return field.get(null);
    }

    private static void set(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        // The boolean values arrive boxed, and Field.set unboxes them for a primitive field.
        field.set(null, value);
    }
}
