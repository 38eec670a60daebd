/*
 * Turns a device shake, or a custom callback, into the feedback screen with a screenshot of the
 * current activity. start2 registers lifecycle listeners once and may set up the shake sensor on a
 * background thread. A shake stops the sensor and then either calls the configured
 * FeedbackCallback or takes a screenshot. From Lollipop on, the screenshot goes through screen
 * projection. Without stored consent, ScreenshotPermissionActivity is launched and
 * onPermissionResult stores its result. The next resume of the requesting activity then triggers
 * captureScreen, which saves the image and opens FeedbackActivity. All of this state is static and
 * shared between these steps.
 */
package io.tpa.tpalib.feedback;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.hardware.SensorManager;
import android.hardware.display.DisplayManager;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;

import io.tpa.tpalib.DebugFlags;
import io.tpa.tpalib.SdkOptions;
import io.tpa.tpalib.lifecycle.ActivityListener;
import io.tpa.tpalib.lifecycle.AppLifeCycle;
import io.tpa.tpalib.lifecycle.LifecycleCallback;
import io.tpa.tpalib.resources.ResourceIds;

import java.nio.ByteBuffer;

/**
 * Internal Handler for the Shake-Gesture activated feature
 */
public class ScreenshotCapture {
	private static String tag = "c";
	private static FeedbackCallback feedbackCallback;
	private static SensorManager sensorManager;
	private static ShakeDetector shakeDetector;
	/**
	 * Holds the projection consent result; once it is set, later screenshots reuse it and skip the
	 * permission prompt.
	 */
	private static Intent permissionIntent;
	/**
	 * Set by onPermissionResult and consumed by onResume of the activity recorded in
	 * requestingActivity, so the capture runs only when that activity is back in front.
	 */
	private static boolean pendingScreenshot;
	private static ComponentName requestingActivity;
	private static MediaProjection mediaProjection;
	protected static MediaProjectionManager projectionManager;

	/**
	 * started makes start2 run only once per process; active mirrors whether the accelerometer
	 * listener is currently registered.
	 */
	private static boolean started, active;

	/**
	 * Starts the internal Shake Based or Custom button Event listener/handler
	 *
	 * @param context Application Context
	 * @param opts    SDK Options
	 */

	public static void start2(final Context context, SdkOptions opts) {
		// Repeated calls return here, so options passed to a later call are ignored.
		if (started) return;
		started = true;

		if(opts != null) {
			feedbackCallback = opts.getFeedbackCallback();
		}

		// Sensor setup runs off the calling thread; until it finishes, shakeDetector stays null
		// and startSensor and onForeground do nothing.
		if(DebugFlags.isShakeEnabled()) {
			new Thread(new Runnable() {
				@Override
				public void run() {
						initSensor(context);
				}
			}).start();
		}

		AppLifeCycle.getInstance().addActivityListener(activityListener);
		AppLifeCycle.getInstance().addLifecycleCallback(lifecycleListener);
	}

	private static void initSensor(Context context) {
		sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
		if (sensorManager == null) {
			if(DebugFlags.isEnabled())Log.e(tag, "Couldn't get SensorManager");
			return;
		}

		shakeDetector = new ShakeDetector(new ShakeDetector.ShakeListener() {
			@Override
			public void onShake() {
				// The sensor is stopped before reacting, so continued shaking cannot fire again.
				// It is restarted when the feedback screen closes or on the next foreground.
				stopSensor();
				// A configured callback replaces the built-in screenshot flow entirely.
				if(feedbackCallback != null) {
					feedbackCallback.trigger();
				} else {
					Activity currentActivity = AppLifeCycle.getInstance().getCurrentActivity();
					if (currentActivity != null && AppLifeCycle.getInstance().isActivityAlive(currentActivity)) {
						showFeedback(currentActivity, null);
					}
				}

			}
		});

		startSensor();
	}

	private static ActivityListener activityListener = new ActivityListener() {
		@Override public void onCreate(Activity activity, Bundle savedInstanceState) { }
		@Override public void onResume(Activity activity) {
			// Because component names are compared, another activity resuming first leaves the
			// request pending.
			if (pendingScreenshot && activity.getComponentName().equals(requestingActivity)) {
				pendingScreenshot = false;
				// The capture waits 600 ms after the resume instead of running immediately.
				activity.getWindow().getDecorView().getRootView().postDelayed(new Runnable() {
					@Override public void run() {
						captureScreen();
					}
				}, 600);
			}
		}
		@Override public void onPause(Activity activity) { }
		@Override public void onSaveInstanceState(Activity activity, Bundle outState) { }
	};

	private static LifecycleCallback lifecycleListener = new LifecycleCallback() {
		// Restarts the sensor only after initSensor has created the detector; going to the
		// background stops it.
		@Override public void onForeground() {
			if (shakeDetector != null && sensorManager != null) {
				startSensor();
			}
		}

		@Override public void onBackground() {
			stopSensor();
		}
	};

	private static void showFeedback(Activity activity, String screenshotPath) {
		if(screenshotPath == null) {
			// From Lollipop on, the request is asynchronous and leaves screenshotPath null here,
			// so captureScreen opens the feedback screen later instead of the branch below.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				requestScreenshot(activity);
			} else {
				screenshotPath = ScreenshotHelper.takeScreenshot(activity);
			}
		}

		// If the older synchronous helper returns null, no feedback screen is shown.
		if(screenshotPath != null)
			startFeedbackActivity(activity, screenshotPath);
	}

	private static void startFeedbackActivity(Activity activity, String screenshotPath) {
		Intent hoverFeedbackIntent = new Intent(activity, FeedbackActivity.class);
		if(DebugFlags.isEnabled())Log.d(tag, "We got a screenshot!");
		// FeedbackActivity reads the image location from the "screenshotPath" extra.
		hoverFeedbackIntent.putExtra("screenshotPath", screenshotPath);
		activity.startActivity(hoverFeedbackIntent);
		activity.overridePendingTransition(ResourceIds.AnimIds.feedback_activity_animation, 0);
	}

	@SuppressLint("NewApi")
	protected static void requestScreenshot(Activity activity) {
		try {
			// Any previous projection is stopped before captureScreen creates a new one from the
			// same stored consent.
			if (permissionIntent != null) {
				if (mediaProjection != null) {
					mediaProjection.stop();
					mediaProjection = null;
				}

				captureScreen();
			} else {
				requestPermission(activity);
			}
		} catch (RuntimeException e) {
			requestPermission(activity);
		}
	}

	protected static void requestPermission(Activity activity) {
		requestingActivity = activity.getComponentName();
		activity.startActivity(new Intent(activity, ScreenshotPermissionActivity.class));
	}

	protected static void onPermissionResult(Intent data) {
		// A null result leaves pendingScreenshot unchanged, so nothing is captured on resume.
		permissionIntent = data;
		if (permissionIntent != null) pendingScreenshot = true;
	}

	@SuppressLint("NewApi") private static void captureScreen() {
		// Returns without capturing when no live activity is in front or no consent is stored.
		final Activity activity = AppLifeCycle.getInstance().getCurrentActivity();
		if(activity == null || !AppLifeCycle.getInstance().isActivityAlive(activity) || permissionIntent == null)
			return;
		mediaProjection = projectionManager.getMediaProjection(Activity.RESULT_OK, permissionIntent);  // Screenshot

		int density = activity.getResources().getDisplayMetrics().densityDpi;
		Display display = activity.getWindowManager().getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		final int height = size.y;
		final int width = size.x;
		// The reader holds at most one image and is sized like the default display.
		final ImageReader imageReader = ImageReader.newInstance(width, height, PixelFormat.RGBA_8888, 1);

		// The virtual display mirrors the screen into the reader's surface at the activity's
		// density; the first frame delivered triggers the listener below.
		mediaProjection.createVirtualDisplay(
				"tpascreenshot",
				width,
				height,
				density,
				DisplayManager.VIRTUAL_DISPLAY_FLAG_OWN_CONTENT_ONLY | DisplayManager.VIRTUAL_DISPLAY_FLAG_PUBLIC,
				imageReader.getSurface(),
				null,
				null
		);

		imageReader.setOnImageAvailableListener(new ImageReader.OnImageAvailableListener() {
			@Override
			public void onImageAvailable(ImageReader imageReader) {
				Image image = null;
				Bitmap bitmap = null;
				String screenshotPath = null;
				try {
					image = imageReader.acquireNextImage();
					Image.Plane[] planes = image.getPlanes();
					ByteBuffer buffer = planes[0].getBuffer();
					int pixelStride = planes[0].getPixelStride();
					int rowStride = planes[0].getRowStride();
					// Rows may be padded beyond width*pixelStride bytes. For example, width 1080,
					// pixelStride 4 and rowStride 4352 give 32 bytes of padding, so the bitmap is
					// made 1080 + 32/4 = 1088 pixels wide and the padded buffer fits it row for
					// row.
					int rowPadding = rowStride - pixelStride * width;

					// Create bitmap
					bitmap = Bitmap.createBitmap(width + rowPadding / pixelStride, height, Bitmap.Config.ARGB_8888);
					bitmap.copyPixelsFromBuffer(buffer);
					screenshotPath = ScreenshotHelper.saveScreenshot(activity, bitmap);
				} catch (Exception e) {
					if(DebugFlags.isEnabled())e.printStackTrace();
				} finally {
					if (bitmap != null) {
						bitmap.recycle();
					}
					if (image != null) {
						image.close();
					}
					// The reader, its surface and the projection are released whether or not
					// saving succeeded, so each capture is one-shot.
					imageReader.close();
					imageReader.getSurface().release();
					mediaProjection.stop();
				}

				// Runs after cleanup even when saving threw, in which case the extra carries a
				// null path.
				startFeedbackActivity(activity, screenshotPath);
			}
		}, null);
	}

	public static void startSensor() {
		if (shakeDetector != null) {
			// active becomes false when the device has no accelerometer.
			active = shakeDetector.register(sensorManager);
		}
	}

	public static void stopSensor() {
		if (shakeDetector != null) {
			shakeDetector.unregister();
		}
		active = false;
	}

	public static boolean isActive() {
		return active;
	}
}
