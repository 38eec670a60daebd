/*
 * Opens the system screen-capture consent dialog as soon as it is created, reports the outcome to
 * ScreenshotCapture when it returns, and then finishes.
 */
package io.tpa.tpalib.feedback;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.projection.MediaProjectionManager;
import android.os.Bundle;

/**
 * Asks the user for screen-capture permission and hands the result to ScreenshotCapture.
 */
@SuppressLint("NewApi")
public class ScreenshotPermissionActivity extends Activity {


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Kept in ScreenshotCapture's static field so that code there can use the same manager
        // after this activity is gone.
        ScreenshotCapture.projectionManager = (MediaProjectionManager) getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        startActivityForResult(ScreenshotCapture.projectionManager.createScreenCaptureIntent(), 1);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 1 matches the one used in onCreate; other result codes send no callback,
        // but the activity still finishes.
        if (requestCode == 1) {
            if (resultCode == RESULT_OK) {
                // A copy of the result intent is handed over, and a cancellation is reported as
                // null.
                ScreenshotCapture.onPermissionResult((Intent)data.clone());
            } else if(resultCode == RESULT_CANCELED) {
                ScreenshotCapture.onPermissionResult(null);
            }
        }
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

    }
}
