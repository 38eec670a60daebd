package io.tpa.tpalib;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.v4.content.ContextCompat;

import io.tpa.tpalib.feedback.ScreenshotHelper;

/**
 * Called each time the app has asked for storage on the SDK's behalf: once writing the external
 * storage is granted, the SDK keeps its screenshots there instead of the app's files folder.
 */
public class b_2 {

    public static void a(Activity activity) {
        // Checked on each call. While the permission is denied, screenshotDir keeps its earlier
        // value.
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            // getExternalFilesDir returns null when external storage is unavailable, and then
            // screenshotDir becomes null. This field is shared by the whole SDK.
            ScreenshotHelper.screenshotDir = activity.getExternalFilesDir(null);
        }
    }
}
