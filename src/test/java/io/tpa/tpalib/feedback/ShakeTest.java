/*
 * Checks that shaking the device starts the feedback flow and that closing the feedback screen
 * arms shake detection again. An accelerometer is added to the shadow sensor manager before the
 * SDK is reset, and the test then waits up to 20 seconds for capture to become active. Seven
 * strong readings 50 ms apart must make the activity start ScreenshotPermissionActivity and turn
 * capture inactive. Finishing a FeedbackActivity must turn it active again.
 */
package io.tpa.tpalib.feedback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import io.tpa.tpalib.SdkState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

@RunWith(RobolectricTestRunner.class)
public class ShakeTest {

    @Test
    public void aShakeStartsTheFeedbackFlowAndClosingItArmsShakeAgain() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        // The accelerometer is added before freshStart, so it already exists when the SDK starts.
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors).addSensor(accelerometer);
        SdkState.freshStart(app);
        // Polls every 20 ms until capture is active or 20 s have passed; a timeout shows up as the
        // failed assertion below.
        long end = System.currentTimeMillis() + 20_000;
        while (!ScreenshotCapture.isActive() && System.currentTimeMillis() < end) {
            Thread.sleep(20); // the sensor is set up on a thread of its own
        }
        // The permission screen the shake starts is expected to be recorded on this activity.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        assertTrue(ScreenshotCapture.isActive());

        // 25 m/s² every 50 ms; a shake needs 0.25 s of mostly strong samples
        for (int i = 0; i <= 6; i++) {
            // Timestamps are in nanoseconds, so i × 50000000 is i × 50 ms; the seven samples run
            // from 0 to 300 ms, past the 0.25 s a shake needs, each 25 on x and 9.8 on z.
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                    .setSensor(accelerometer).setValues(new float[]{25f, 0f, 9.8f}).setTimestamp(i * 50000000L).build());
        }

        assertEquals(ScreenshotPermissionActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertFalse(ScreenshotCapture.isActive());
        // Finishing the feedback screen is what must turn capture active again.
        Robolectric.buildActivity(FeedbackActivity.class).setup().get().finish();
        assertTrue(ScreenshotCapture.isActive());
    }
}
