package com.obronex.cumulus.app;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.obronex.cumulus.connect.MdgProxy;
import com.obronex.cumulus.model.ActivityLifecycleTracker;
import com.obronex.cumulus.notification.FirebaseNotificationService;

import io.tpa.tpalib.SdkOptions;
import io.tpa.tpalib.feedback.ScreenshotCapture;
import io.tpa.tpalib.installation.AppInfo;
import io.tpa.tpalib.installation.Logger;
import io.tpa.tpalib.lifecycle.AppEventListener;

/**
 * The application: holds its instance and the switches of this build. This build is the thermostat line
 * (isSupported() false): DominionProtocol, House/ThermostatDevice, DominionClient, SqliteHomeDataSource, Wi-Fi setup.
 */
public class CumulusApplication extends Application {
    private static final String TAG = "CumulusApplication";
    private static final String PREFS_NAME = "cumulus";

    private static CumulusApplication instance;

    private ActivityLifecycleTracker services;

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before the steps below, so the static accessors work for anything those steps call.
        instance = this;
        Log.d(TAG, "onCreate");
        // The feedback SDK: sessions and logs to its upload server, shake-to-feedback
        AppInfo.update(this);
        // Registered in onCreate so the feedback SDK sees every activity from the first one.
        registerActivityLifecycleCallbacks(new AppEventListener());
        Logger.setLoggingMode("BOTH");
        ScreenshotCapture.start2(this, new SdkOptions());
        // The MDG client (the demo client when the library cannot start) and the push notification channel
        MdgProxy.getInstance(this);
        FirebaseNotificationService.initNotificationChannel(this);
        // Connects MDG and the peers of the selected house while an activity that needs them runs
        services = new ActivityLifecycleTracker();
    }

    public ActivityLifecycleTracker getServices() {
        return services;
    }

    public static CumulusApplication getInstance() {
        return instance;
    }

    public static Context getAppContext() {
        // Throws NullPointerException when called before onCreate has run.
        return instance.getApplicationContext();
    }

    public static SharedPreferences getPrefs() {
        // The same name returns the same preferences on each call; MODE_PRIVATE keeps them to this
        // app.
        return instance.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /** The hub line; false in this build. */
    public static boolean isSupported() {
        // Fixed per build; isUnsupported is always its negation.
        return false;
    }

    public static boolean isUnsupported() {
        return !isSupported();
    }

    public static boolean isTestBuild() {
        // Build switches: constants here, not settings.
        return false;
    }

    public static boolean isSyncEnabled() {
        return true;
    }

    public static boolean areAnimationsDisabled() {
        return false;
    }
}
