/*
 * Forwards the platform's activity lifecycle callbacks to the AppLifeCycle singleton, which tracks
 * resumed and paused activities and notifies registered listeners. Null activities are dropped
 * before forwarding, and the destroyed and started events are not passed on.
 */
package io.tpa.tpalib.lifecycle;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Application;
import android.os.Build;
import android.os.Bundle;

@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
/**
 * A listener of {@link Application.ActivityLifecycleCallbacks}. This class will notify
 * {@link AppLifeCycle} when activities in the app are launched, resumed or stopped.
 * {@link AppLifeCycle} in turn notifies {@link LifecycleCallback}s accordingly.
 */
public class AppEventListener implements Application.ActivityLifecycleCallbacks {

    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        // The null check matters because AppLifeCycle dereferences the activity, for example using
        // its hashCode() as a SparseArray key.
        if (activity != null) {
            AppLifeCycle.getInstance().onActivityCreated(activity, savedInstanceState);
        }
    }

    public void onActivityResumed(Activity activity) {
        if (activity != null) {
            AppLifeCycle.getInstance().onActivityResumed(activity);
        }
    }

    public void onActivityPaused(Activity activity) {
        if (activity != null) {
            AppLifeCycle.getInstance().onActivityPaused(activity);
        }
    }

    /**
     * Stopping, not pausing, removes the activity from AppLifeCycle's tracked states; once none
     * remain, each LifecycleCallback gets onBackground.
     */
    public void onActivityStopped(Activity activity) {
        if (activity != null) {
            AppLifeCycle.getInstance().onActivityStopped(activity);
        }
    }

    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        if (activity != null) {
            AppLifeCycle.getInstance().onActivitySaveInstanceState(activity, outState);
        }
    }

    /**
     * AppLifeCycle has no destroy handler, so tracked entries are cleared only on stop.
     */
    public void onActivityDestroyed(Activity activity) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }
}
