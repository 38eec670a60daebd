package com.obronex.cumulus.app.firstuse.setup.flow;

import android.app.Activity;

import com.obronex.dna.icon.R;

/**
 * Transitions of screens opened from the setup and its helpers: forward after a launch, backward
 * when a screen is left for the one beneath it.
 */
public class SetupNavigator {

    public static void afterLaunch(Activity activity) {
        ActivityTransition.apply(activity);
    }

    public static void navigateBack(Activity activity) {
        // Reverse of the forward transition: the screen beneath slides in from the left.
        activity.overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    /**
     * Called after finish() by a screen that can no longer show its room; the screen beneath
     * slides back in.
     */
    public static void openSetup(Activity activity) {
        // Only the transition; the caller finishes the activity itself.
        navigateBack(activity);
    }
}
