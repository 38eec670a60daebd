package com.obronex.cumulus.app.firstuse.setup.flow;

import android.app.Activity;

import com.obronex.dna.icon.R;

/**
 * Forward transition between the activities of the setup: the new screen slides in from the right.
 * Call right after startActivity.
 */
public class ActivityTransition {

    public static void apply(Activity activity) {
        // overridePendingTransition takes effect only right after startActivity or finish, hence
        // the call order.
        activity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }

    /**
     * Same transition as apply.
     */
    public static void applyTransition(Activity activity) {
        apply(activity);
    }
}
