package com.obronex.cumulus.app;

import com.obronex.cumulus.connect.MdgProxy;
import com.obronex.cumulus.model.HouseManager;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

/**
 * Test support: the main screen in demo mode, entered as the welcome screen's demo button does, with
 * the simulator's data in; and its teardown, which stops the connection the screen held.
 */
public final class DemoMain {

    private DemoMain() {
    }

    public static ActivityController<MainActivity> start() {
        MdgProxy.activateDemo();
        HouseManager.getInstance().selectHouse(-1);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        idle(5);
        return main;
    }

    public static void stop(ActivityController<MainActivity> main) {
        main.pause().stop().destroy();
        idle(1);
    }

    public static void idle(int seconds) {
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }
}
