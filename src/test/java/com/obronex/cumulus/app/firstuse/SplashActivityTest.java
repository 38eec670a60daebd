/*
 * Tests where the splash screen sends the user. With no stored pairing, it finishes and starts the
 * welcome screen, which shows its demo, setup and receive-house buttons. With a pairing bound to a
 * house, it starts the main screen. The pairing test removes what it added in a finally block.
 */
package com.obronex.cumulus.app.firstuse;

import android.content.Intent;
import android.widget.TextView;

import com.obronex.cumulus.app.DemoMain;
import com.obronex.cumulus.app.MainActivity;
import com.obronex.cumulus.home.storage.HomeManager;
import com.obronex.cumulus.home.storage.HomeManagerTest;
import com.obronex.dna.icon.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    @Before
    public void noPairings() {
        // Runs before each test; the welcome-screen test depends on it leaving no stored pairing.
        HomeManagerTest.newHomeManager();
    }

    private static Intent startSplash() {
        // setup() runs create, start and resume. One second of looper time then lets the splash
        // screen's posted work run. After that it must be finishing, and the intent it started is
        // read from its shadow.
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
        DemoMain.idle(1);
        assertTrue(splash.get().isFinishing());
        return shadowOf(splash.get()).getNextStartedActivity();
    }

    @Test
    public void firstStartShowsTheWelcomeScreen() {
        Intent next = startSplash();
        assertEquals(FirstUseActivity.class.getName(), next.getComponent().getClassName());

        // The welcome screen is built from the intent the splash screen sent, so it gets any
        // extras that intent carries.
        FirstUseActivity firstUse = Robolectric.buildActivity(FirstUseActivity.class, next).setup().get();
        TextView demo = (TextView) firstUse.findViewById(R.id.demo);
        assertTrue(demo.isShown());
        assertEquals(firstUse.getString(R.string.first_time_demo_mode), demo.getText().toString());
        assertTrue(firstUse.findViewById(R.id.setup).isShown());
        assertTrue(firstUse.findViewById(R.id.receive_house).isShown());
    }

    @Test
    public void storedPairingGoesStraightToTheMainScreen() {
        HomeManager homes = HomeManager.getInstance();
        // The returned house id binds the pairing to this house and removes the house afterwards.
        int house = homes.addHouse("Home");
        // A pairing bound to a house is the case in which the splash screen must go to the main
        // screen.
        homes.addPairing("00112233445566778899aabbccddeeff00112233445566778899aabbccddeeff");
        homes.setPairingHouse("00112233445566778899aabbccddeeff00112233445566778899aabbccddeeff", house);
        try {
            Intent next = startSplash();
            assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        } finally {
            // Removed in finally, so a failed assertion does not leave the pairing and the house
            // for other tests.
            homes.removePairing("00112233445566778899aabbccddeeff00112233445566778899aabbccddeeff");
            homes.removeHouse(house);
        }
    }
}
