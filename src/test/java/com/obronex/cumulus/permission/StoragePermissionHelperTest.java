/*
 * Checks both paths of the storage permission request. Without a rationale, the
 * WRITE_EXTERNAL_STORAGE request with code 1 goes out at once and no dialog appears. With a
 * rationale, an explanation dialog comes first, and the request only follows after it is dismissed
 * and the main looper has run. assertRequested reads the last request the shadow activity
 * recorded.
 */
package com.obronex.cumulus.permission;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class StoragePermissionHelperTest {
    /**
     * A fully set-up plain Activity; JUnit makes a new test instance per test, so each test gets
     * its own.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    @Test
    public void withoutRationaleThePermissionIsRequestedAtOnce() {
        StoragePermissionHelper.requestStoragePermission(activity);

        assertNull(ShadowDialog.getLatestDialog());
        assertRequested();
    }

    @Test
    public void withRationaleTheRequestFollowsTheExplanation() {
        // Makes shouldShowRequestPermissionRationale return true for this permission, which
        // selects the explanation path.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(WRITE_EXTERNAL_STORAGE, true);

        StoragePermissionHelper.requestStoragePermission(activity);

        Dialog explanation = ShadowDialog.getLatestDialog();
        assertTrue(explanation.isShowing());
        // Nothing may be requested while the explanation is still showing.
        assertNull(shadowOf(activity).getLastRequestedPermission());
        explanation.dismiss();
        // Runs the main looper's pending work after the dismiss, after which the request is
        // expected to have been made.
        shadowOf(Looper.getMainLooper()).idle();
        assertRequested();
    }

    private void assertRequested() {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[]{WRITE_EXTERNAL_STORAGE}, request.requestedPermissions);
        // The request code must be 1 for both paths.
        assertEquals(1, request.requestCode);
    }
}
