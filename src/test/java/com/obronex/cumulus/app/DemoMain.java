package com.obronex.cumulus.app;

import android.widget.AbsListView;

import com.obronex.cumulus.connect.ConnectManager;
import com.obronex.cumulus.connect.MdgProxy;
import com.obronex.cumulus.model.House;
import com.obronex.cumulus.model.HouseManager;
import com.obronex.cumulus.view.TemperatureSpinnerAdapter2;
import com.obronex.shared.view.ScrollSelectorView;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

/**
 * Test support: the main screen in demo mode, entered as the welcome screen's demo button does, with
 * the simulator's data in, and its teardown, which stops the connection the screen held; or the demo
 * connection alone, for the screens the main screen opens.
 */
public final class DemoMain {

    /**
     * Static helpers only; no instances.
     */
    private DemoMain() {
    }

    public static ActivityController<MainActivity> start() {
        // Demo mode and the house selection are set before the activity is built, so its setup
        // sees them.
        MdgProxy.activateDemo();
        HouseManager.getInstance().selectHouse(-1);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // Moves the main looper's clock five seconds ahead, so posted and delayed work, such as
        // the simulator's data, has run before the test checks anything.
        idle(5);
        return main;
    }

    /**
     * The demo client connected as a screen holds it, with the simulator's data in. The demo is active
     * from the start (the MDG library has no licence); a connection left by an earlier test belongs
     * to an earlier application, so ConnectManager starts anew.
     */
    public static void connect() {
        MdgProxy.activateDemo();
        ConnectManager.getInstance().stop();
        CumulusApplication.getInstance().getServices().requestConnection();
        idle(3);
    }

    public static House house() {
        return (House) HouseManager.getInstance().getSelectedHouse();
    }

    /** The user scrolls the temperature selector to the value and lets go. */
    public static void scrollTo(ScrollSelectorView selector, double temperature) {
        // The selector must have a TemperatureSpinnerAdapter2, or this cast throws.
        TemperatureSpinnerAdapter2 adapter = (TemperatureSpinnerAdapter2) selector.getAdapter();
        // The selection changes between touch-scroll and idle, as during a drag. One second passes
        // before the release.
        selector.onScrollStateChanged(selector, AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL);
        selector.setSelection(adapter.indexOf(temperature));
        idle(1);
        selector.onScrollStateChanged(selector, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
    }

    public static void stop(ActivityController<MainActivity> main) {
        // Full teardown, then one second so work posted during it runs before the next test.
        main.pause().stop().destroy();
        idle(1);
    }

    public static void idle(int seconds) {
        // With a paused looper, this advances its clock and runs every task that falls due.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }
}
