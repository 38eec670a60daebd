/*
 * Expects Play services to count as missing in this environment. checkPlayServices must then show
 * a resolution dialog and start no service. The test checks that the latest dialog is showing and
 * that the activity recorded no started service.
 */
package com.obronex.cumulus.playservices;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class PlayServicesCheckerTest {

    @Test
    public void missingPlayServicesShowsTheResolutionDialogAndDoesNotRegister() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        PlayServicesChecker.checkPlayServices(activity);

        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // getNextStartedService returns null when the activity started no service.
        assertNull(shadowOf(activity).getNextStartedService());
    }
}
