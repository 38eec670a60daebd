/*
 * Counts started activities through application lifecycle callbacks, and keeps the ConnectManager
 * and MdgProxy link open while any Marker activity is started or a manual request is outstanding.
 * Marker starts and requestConnection raise counters and call connectIfNeeded; Marker stops and
 * releaseConnection lower them and call disconnectIfUnneeded. When the last started activity
 * stops, the link is torn down and pending manual requests are cleared. The counters are plain
 * fields, so they are only consistent if every change happens on the lifecycle callback thread.
 */
package com.obronex.cumulus.model;

import android.app.Activity;
import android.util.Log;

import com.obronex.cumulus.app.ActivityLifecycleAdapter;
import com.obronex.cumulus.app.CumulusApplication;
import com.obronex.cumulus.connect.ConnectManager;
import com.obronex.cumulus.connect.MdgProxy;

/**
 * Listens to receive starting / stopping of all activities and keeps track of how many are running. It disconnects
 * when all are stopped.
 */
public class ActivityLifecycleTracker {
    private int startedActivityCount = 0;
    /**
     * Number of started activities that implement Marker; it is summed with
     * manualConnectionRequests to decide whether to connect.
     */
    private int connectionNeedingActivityCount = 0;
    /**
     * requestConnection calls not yet released; disconnect resets it to zero.
     */
    private int manualConnectionRequests = 0;

    public ActivityLifecycleTracker() {
        Log.d("ActivityLifecycle", "ActivityLifecycleTracker init");
        CumulusApplication.getInstance().registerActivityLifecycleCallbacks(new ActivityLifecycleAdapter() {
            {
                Log.d("ActivityLifecycle", "ActivityLifecycleTracker registerActivityLifecycleCallbacks");
            }

            @Override
            public void onActivityStarted(Activity activity) {
                Log.d("ActivityLifecycle",
                        "Started " + activity.getLocalClassName() + ", " +
                                "activeCount " + (startedActivityCount + 1));
                // The counter is raised before connectIfNeeded so that the first Marker activity
                // makes the sum exactly 1 and triggers connect.
                if (activity instanceof Marker) {
                    connectionNeedingActivityCount++;
                    connectIfNeeded();
                }
                // Updated after the Marker check, which is why the log line above prints the count
                // plus one.
                startedActivityCount++;
            }

            @Override
            public void onActivityStopped(Activity activity) {
                Log.d("ActivityLifecycle",
                        "Stopped " + activity.getLocalClassName() + ", " +
                                "activeCount " + (startedActivityCount - 1));
                startedActivityCount--;

                // With two activities started, one stop leaves 1 and nothing happens; the last
                // stop reaches 0 and disconnects even while manual requests are pending, clearing
                // them.
                if (startedActivityCount == 0) {
                    Log.d("ActivityLifecycle", "No active activities, disconnecting MDG...");
                    onNoActiveActivities();
                }
                if (activity instanceof Marker) {
                    connectionNeedingActivityCount--;
                    disconnectIfUnneeded();
                }
            }
        });
    }

    private void disconnectIfUnneeded() {
        if(connectionNeedingActivityCount == 0 && manualConnectionRequests == 0) {
            disconnect();
        }
    }

    private void connectIfNeeded() {
        // Uses == 1 rather than >= 1, so only the first requester connects; with one manual
        // request open, a Marker start makes the sum 2 and does not connect again.
        if(connectionNeedingActivityCount + manualConnectionRequests == 1) {
            connect();
        }
    }

    public void requestConnection() {
        manualConnectionRequests++;
        connectIfNeeded();
    }

    public void releaseConnection() {
        // A release after disconnect has already reset the counter to zero is ignored, so the
        // counter cannot go negative.
        if (manualConnectionRequests > 0) {
            manualConnectionRequests--;
            disconnectIfUnneeded();
        }
    }

    private void disconnect() {
        Log.d("ActivityLifecycle", "No activity needs MDG/ house connection active");
        ConnectManager.getInstance().stop();
        MdgProxy.disconnect();
        // Dropping pending requests here means any later releaseConnection calls for them do
        // nothing.
        manualConnectionRequests = 0;
    }

    private void connect() {
        Log.d("ActivityLifecycle", "An activity needs MDG/house connection active");
        ConnectManager.getInstance().start();
        MdgProxy.connect();

    }

    private void onNoActiveActivities() {
        disconnect();
    }
}
