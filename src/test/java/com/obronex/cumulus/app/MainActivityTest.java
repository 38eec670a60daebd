/*
 * Tests how the demo main screen reacts when its control connection is lost and comes back. Each
 * test starts the demo main screen through DemoMain. It drives connection changes by calling each
 * registered client listener directly. It checks the banner, the glass pane that blocks input, and
 * taps dispatched through the window. Teardown reports the connection as connected again and then
 * stops the screen.
 */
package com.obronex.cumulus.app;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.obronex.cumulus.connect.ControlState;
import com.obronex.cumulus.connect.MdgClient;
import com.obronex.cumulus.mapping.DominionClient;
import com.obronex.dna.icon.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private ActivityController<MainActivity> main;

    @Before
    public void startDemo() {
        main = DemoMain.start();
    }

    @After
    public void stopDemo() {
        controlConnection(ControlState.control_connected);
        DemoMain.stop(main);
    }

    /** What the demo client tells its listeners when its control connection drops or comes back. */
    private static void controlConnection(ControlState state) {
        // The listeners field is private, so it is read by reflection. The loop runs over a copy,
        // so a listener that adds or removes listeners while it is notified cannot break the
        // iteration.
        List<MdgClient.MdgClientListener> listeners = ReflectionHelpers.getField(DominionClient.getInstance(), "listeners");
        for (MdgClient.MdgClientListener listener : new ArrayList<>(listeners)) {
            listener.onControlStateChanged(state);
        }
        // Two seconds of main-looper time let the screen's posted work and animations finish
        // before the assertions.
        DemoMain.idle(2);
    }

    /**
     * Taps the center of target by sending a down and an up to through. The center in screen
     * coordinates is made relative to through's screen position, because the events are given to
     * through in its own coordinates. Example: a 40 by 20 target at screen 100,200, tapped through
     * a view at 0,0, gets events at 120,210.
     */
    private static void tap(View target, View through) {
        int[] at = new int[2];
        target.getLocationOnScreen(at);
        long now = SystemClock.uptimeMillis();
        float x = at[0] + target.getWidth() / 2f;
        float y = at[1] + target.getHeight() / 2f;
        int[] origin = new int[2];
        through.getLocationOnScreen(origin);
        MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x - origin[0], y - origin[1], 0);
        down.setLocation(x - origin[0], y - origin[1]);
        through.dispatchTouchEvent(down);
        // The up comes 50 ms after the down, so the pair is a short tap.
        MotionEvent up = MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x - origin[0], y - origin[1], 0);
        through.dispatchTouchEvent(up);
        DemoMain.idle(1);
    }

    @Test
    public void losingTheConnectionShowsTheBannerAndBlocksInputUntilItIsBack() {
        MainActivity activity = main.get();
        View banner = activity.findViewById(R.id.connection_lost_banner);
        View glassPane = activity.findViewById(R.id.glassPane);
        View overlayFrame = activity.findViewById(R.id.main_overlay_frame);
        // Connected at start: no banner, and the glass pane is disabled.
        assertEquals(View.GONE, banner.getVisibility());
        assertFalse(glassPane.isEnabled());

        controlConnection(ControlState.control_failed);

        assertEquals(View.VISIBLE, banner.getVisibility());
        assertEquals("Demo", ((TextView) activity.findViewById(R.id.connection_lost_name_of_system)).getText().toString());
        assertTrue(glassPane.isEnabled());
        // While offline the pause button is disabled, and a tap on it must not bring up the
        // overlay frame.
        assertFalse(activity.findViewById(R.id.btn_mode_pause).isEnabled());
        tap(activity.findViewById(R.id.btn_mode_pause), activity.getWindow().getDecorView());
        assertEquals(View.GONE, overlayFrame.getVisibility());

        controlConnection(ControlState.control_connected);
        assertEquals(View.GONE, banner.getVisibility());
        assertFalse(glassPane.isEnabled());
        // the spinner faded in while offline, and fades out again
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.rootview_spinner).getVisibility());
    }

    @Test
    public void tappingTheBannerOpensTroubleshooting() {
        // The connection fails first so that the banner is visible; a GONE view receives no
        // touches.
        controlConnection(ControlState.control_failed);
        MainActivity activity = main.get();
        tap(activity.findViewById(R.id.connection_lost_banner), activity.getWindow().getDecorView());
        // Only the started intent is checked; Robolectric records it without launching the
        // activity.
        assertEquals(TroubleShootActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
