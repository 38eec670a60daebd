package io.tpa.tpalib.lifecycle;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.util.SparseArray;

import io.tpa.tpalib.DebugFlags;
import io.tpa.tpalib.installation.AppInfo;

import java.util.HashSet;
import java.util.Set;

/**
 * Tracks app and activities for their creation and destruction cycles. Will pass on calls
 * to all listener via the {@link LifecycleCallback} and {@link ActivityListener}
 * interfaces.
 */
public class AppLifeCycle {
    private static String TAG = "AppLifeCycle";

    @SuppressLint("StaticFieldLeak")
    private static AppLifeCycle instance;
    enum ActivityState {RESUMED, PAUSED}

    private Activity currentActivity;
    private SparseArray<ActivityState> activityStates = new SparseArray<>();
    private Set<LifecycleCallback> lifecycleCallbacks = new HashSet<>();
    private Set<ActivityListener> activityListeners = new HashSet<>();

    /**
     * Private constructor
     */
    private AppLifeCycle() {
        // No state to init
    }

    /**
     * Returns the AppLifeCycle singleton.
     */
    static public AppLifeCycle getInstance() {
        // Lazy creation without synchronization assumes all calls come from the main thread that
        // delivers lifecycle callbacks.
        if (AppLifeCycle.instance == null) {
            if (DebugFlags.isEnabled()) {
                Log.d(TAG, "AppLifeCycle instance constructed");
            }
            AppLifeCycle.instance = new AppLifeCycle();
        }
        return AppLifeCycle.instance;
    }

    /**
     * Add a {@link LifecycleCallback} listener. As lifecycle events are passed on to this listener
     * via the callback methods.
     *
     * @param callback
     */
    public void addLifecycleCallback(LifecycleCallback callback) {
        this.lifecycleCallbacks.add(callback);
    }

    /**
     * Add  a{@link ActivityListener} arg listener. As activity events are passed on to the listener
     * via the listener methods.
     *
     * @param listener
     */
    public void addActivityListener(ActivityListener listener) {
        this.activityListeners.add(listener);
    }

    public Activity getCurrentActivity() {
        return this.currentActivity;
    }

    public boolean isActivityAlive(Activity activity) {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
            // isDestroyed only exists from API 17, so older versions check finishing alone.
            return !(activity.isFinishing() || activity.isDestroyed());
        } else {
            return !(activity.isFinishing());
        }
    }

    /* -  -  - -  -  -  -  -  -  -
     * onActivity... callbacks
     */

    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        AppInfo.update(activity);
        for (ActivityListener listener : this.activityListeners) {
            listener.onCreate(activity, savedInstanceState);
        }
    }

    public void onActivityResumed(Activity activity) {
        // An empty state map means no activity is between resume and stop, so this resume brings
        // the app to the foreground.
        if (this.activityStates.size() == 0) {
            for (LifecycleCallback callback : this.lifecycleCallbacks) {
                callback.onForeground();
            }
        }
        for (ActivityListener listener : this.activityListeners) {
            listener.onResume(activity);
        }
        // Activities are keyed by hashCode, so two live activities with equal hash codes would
        // share one entry and could signal background early.
        this.activityStates.put(activity.hashCode(), ActivityState.RESUMED);
        this.currentActivity = activity;
    }

    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        for (ActivityListener listener : this.activityListeners) {
            listener.onSaveInstanceState(activity, outState);
        }
    }

    public void onActivityPaused(Activity activity) {
        // A paused activity stays in the map, so switching between activities never counts as
        // going to the background.
        this.activityStates.put(activity.hashCode(), ActivityState.PAUSED);
        for (ActivityListener listener : this.activityListeners) {
            listener.onPause(activity);
        }
    }

    public void onActivityStopped(Activity activity) {
        // Only the activity that was last resumed clears the reference; stopping an older activity
        // leaves the current one in place.
        if (this.currentActivity != null && this.currentActivity == activity) {
            this.currentActivity = null;
        }
        // Deleting an untracked key is harmless, so a stop without a prior resume does not shrink
        // the count.
        this.activityStates.delete(activity.hashCode());
        // Background fires only once the last tracked activity stops, pairing each onForeground
        // with one onBackground.
        if (this.activityStates.size() == 0) {
            for (LifecycleCallback callback : this.lifecycleCallbacks) {
                callback.onBackground();
            }
        }
    }

}
