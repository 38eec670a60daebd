package io.tpa.tpalib.feedback;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;

import io.tpa.tpalib.installation.AppInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Keeps the screenshot that the feedback screen shows, and re-arms shake detection when that
 * screen closes.
 */
public class ScreenshotHelper {
    private static final String TAG = "ScreenshotHelper";

    /**
     * Where screenshots are saved; AppInfo.dir while null.
     */
    public static File screenshotDir;

    /**
     * Set on every save attempt, even one whose write fails.
     */
    private static boolean fullscreen;

    /**
     * Whether the app was fullscreen when the last screenshot was taken.
     */
    public static boolean isFullscreen() {
        return fullscreen;
    }

    public static void onFeedbackClosed() {
        ScreenshotCapture.startSensor();
    }

    /**
     * Draws the activity's window into a bitmap (the capture before Lollipop) and saves it.
     */
    public static String takeScreenshot(Activity activity) {
        View view = activity.getWindow().getDecorView().getRootView();
        // A window not yet laid out has zero size, and createBitmap throws on a zero width or
        // height.
        if (view.getWidth() == 0 || view.getHeight() == 0) return null;
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), BitmapUtils.bitmapConfig);
        view.draw(new Canvas(bitmap));
        String path = saveScreenshot(activity, bitmap);
        // The bitmap is recycled here; the caller gets only the saved file's path.
        bitmap.recycle();
        return path;
    }

    /**
     * Saves the bitmap as a PNG and returns its path, or null when it cannot be written.
     */
    public static String saveScreenshot(Activity activity, Bitmap bitmap) {
        // Read at save time, so isFullscreen describes the screenshot just saved.
        fullscreen = (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0;
        // Fixed file name, so each screenshot overwrites the previous one.
        File file = new File(screenshotDir != null ? screenshotDir : AppInfo.dir, "tpa_screenshot.png");
        try {
            FileOutputStream out = new FileOutputStream(file);
            try {
                // PNG is lossless; the quality value 100 has no effect on it.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            } finally {
                // The stream is closed even when compress throws. A failing close also ends in the
                // catch below.
                out.close();
            }
            return file.getPath();
        } catch (IOException e) {
            Log.w(TAG, "Screenshot not saved: " + e);
            return null;
        }
    }
}
