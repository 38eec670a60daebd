package io.tpa.tpalib.core;

import android.app.Activity;
import android.content.res.Resources;

/**
 * Helpers for the SDK's own activities.
 */
public class ActivityUtils {

    /**
     * The SDK's activities need no setup beyond what the app's lifecycle callbacks already see.
     */
    public static void onActivityCreated(Activity activity) {
    }

    /**
     * Does nothing and has nothing to undo.
     */
    public static void onActivityFinished(Activity activity) {
    }

    /**
     * The status bar height in pixels, 0 where the platform names none.
     */
    public static int getStatusBarHeight(Activity activity) {
        Resources resources = activity.getResources();
        // The lookup is by name at run time. It returns 0 when the platform has no such resource,
        // and real resource ids are positive.
        int id = resources.getIdentifier("status_bar_height", "dimen", "android");
        return id > 0 ? resources.getDimensionPixelSize(id) : 0;
    }
}
