/*
 * Tests two flows that need the user to confirm at the thermostat, quick configuration and factory
 * reset, through the real client and a RelayStandIn relay shared by the class. Before each test, a
 * fresh serial, thermostat and one-room house are set up and connected. Each flow is opened as an
 * activity from an Intent and moved on with next. answer then writes a ConfirmResult into the
 * thermostat's confirm-response record, presses its button and waits until the room model reports
 * that result. The assertions check the fragment in the container and, for a reset, the house and
 * repository.
 */
package com.obronex.cumulus.app.individualroom;

import static com.obronex.cumulus.connect.RealClient.waitFor;
import static com.obronex.cumulus.mapping.DominionProtocol.DeviceGroup.DOMINION_SYSTEM;
import static com.obronex.cumulus.mapping.DominionProtocol.DeviceGroup.MDG;
import static com.obronex.cumulus.mapping.DominionProtocol.PairingMessageType.MDG_CONFIRM_SYSTEM_WIZARD_INFO;
import static com.obronex.cumulus.mapping.DominionProtocol.PairingMessageType.SYSTEM_LOCAL_CONFIRM_REQUEST;
import static com.obronex.cumulus.mapping.DominionProtocol.PairingMessageType.SYSTEM_LOCAL_CONFIRM_RESPONSE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import com.obnefen.mdglib.standin.RelayStandIn;
import com.obronex.cumulus.app.firstuse.FirstUseActivity;
import com.obronex.cumulus.app.firstuse.setup.flow.GuideFragment;
import com.obronex.cumulus.app.individualroom.configuration.RetryFragment;
import com.obronex.cumulus.app.individualroom.configuration.SetupCompleteFragment;
import com.obronex.cumulus.app.individualroom.factoryreset.FactoryResetActivity;
import com.obronex.cumulus.app.individualroom.factoryreset.FactoryResetPromptFragment;
import com.obronex.cumulus.app.individualroom.factoryreset.ResetCompleteFragment;
import com.obronex.cumulus.app.individualroom.factoryreset.ResetTimeoutFragment;
import com.obronex.cumulus.connect.RealClient;
import com.obronex.cumulus.home.storage.HomeManager;
import com.obronex.cumulus.model.HouseManager;
import com.obronex.cumulus.status.ConfirmableRoom.ConfirmResult;
import com.obronex.dna.icon.R;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;

/**
 * Quick configuration and factory reset of a thermostat behind the relay stand-in: the app sends
 * its request, and the test plays the thermostat's answers (in progress, then confirmed or timed
 * out), as the user pressing its button or not.
 */
@RunWith(RobolectricTestRunner.class)
public class ConfirmFlowsRealClientTest {
    /**
     * Started once for the class and closed after all tests; every test adds its own thermostat to
     * it.
     */
    private static RelayStandIn relay;
    private String serial;
    private RelayStandIn.Thermostat thermostat;

    @BeforeClass
    public static void startRelay() throws IOException {
        relay = RealClient.startRelay();
    }

    @AfterClass
    public static void stopRelay() throws IOException {
        relay.close();
    }

    @Before
    public void pairAHouseWithOneThermostat() {
        RealClient.reset();
        // A new serial each test keeps the thermostats added to the shared relay apart.
        serial = RealClient.newSerial();
        thermostat = RealClient.addThermostat(relay, serial);
        RealClient.addRoom("Home", serial, "Hall", "None");
        RealClient.connect(serial);
    }

    @After
    public void disconnect() {
        RealClient.disconnect();
    }

    /** The thermostat reports the state of its confirmation (the button pressed or not). */
    private void answer(ConfirmResult result) {
        // The byte sent is the result's ordinal, so ConfirmResult's constant order must match the
        // values the app decodes.
        thermostat.put(DOMINION_SYSTEM.id, SYSTEM_LOCAL_CONFIRM_RESPONSE.code, new byte[]{(byte) result.ordinal()});
        thermostat.pressButton();
        // Polls until the first room's confirm result equals the one sent; this throws if the
        // house has no room left.
        waitFor(() -> room().getConfirmResult() == result);
    }

    private com.obronex.cumulus.model.ThermostatDevice room() {
        // The house's first thermostat, the only one set up before each test.
        return (com.obronex.cumulus.model.ThermostatDevice) HouseManager.getInstance().getSelectedHouse().getThermostats().get(0);
    }

    private static Fragment shown(FragmentActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    private static void next(FragmentActivity activity) {
        activity.findViewById(R.id.setup_button_right).performClick();
        // The click's work runs by draining the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private QuickConfigActivity sendQuickConfiguration() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), QuickConfigActivity.class);
        // The room is picked by its model id.
        intent.putExtra("roomId", room().getId());
        QuickConfigActivity activity = Robolectric.buildActivity(QuickConfigActivity.class, intent).setup().get();
        // technician warning, then the settings overview, then send
        next(activity);
        next(activity);
        next(activity);
        // The three clicks leave the activity on the guide to press the thermostat's button.
        assertTrue(shown(activity) instanceof GuideFragment);
        // The wizard-info record arriving shows that the configuration was sent.
        waitFor(() -> thermostat.get(MDG.id, MDG_CONFIRM_SYSTEM_WIZARD_INFO.code) != null);
        // The thermostat first reports the confirmation as in progress, before the final answer.
        answer(ConfirmResult.IN_PROGRESS);
        return activity;
    }

    @Test
    public void aConfirmedQuickConfigurationEndsInSuccess() {
        QuickConfigActivity activity = sendQuickConfiguration();

        answer(ConfirmResult.CONFIRMED);

        assertTrue(shown(activity) instanceof SetupCompleteFragment);
        next(activity);
        // The last button on SetupCompleteFragment finishes the activity.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aQuickConfigurationThatTimesOutOffersRetry() {
        QuickConfigActivity activity = sendQuickConfiguration();

        answer(ConfirmResult.TIMED_OUT);

        assertTrue(shown(activity) instanceof RetryFragment);
    }

    private FactoryResetActivity requestReset() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FactoryResetActivity.class);
        // The reset identifies the room by the thermostat's serial, unlike quick configuration,
        // which uses the room id.
        intent.putExtra("roomPeerId", serial);
        FactoryResetActivity activity = Robolectric.buildActivity(FactoryResetActivity.class, intent).setup().get();
        next(activity);
        assertTrue(shown(activity) instanceof GuideFragment);
        waitFor(() -> thermostat.get(DOMINION_SYSTEM.id, SYSTEM_LOCAL_CONFIRM_REQUEST.code) != null);
        // The request record must hold exactly the byte 3.
        assertArrayEquals(new byte[]{3}, thermostat.get(DOMINION_SYSTEM.id, SYSTEM_LOCAL_CONFIRM_REQUEST.code));
        answer(ConfirmResult.IN_PROGRESS);
        return activity;
    }

    @Test
    public void aConfirmedResetRemovesTheRoomAndLeadsToFirstUse() {
        FactoryResetActivity activity = requestReset();

        // answer is not used here: its wait reads the first room, which the confirmed reset
        // removes, so that wait would throw.
        thermostat.put(DOMINION_SYSTEM.id, SYSTEM_LOCAL_CONFIRM_RESPONSE.code, new byte[]{(byte) ConfirmResult.CONFIRMED.ordinal()});
        thermostat.pressButton();
        waitFor(() -> shown(activity) instanceof ResetCompleteFragment);

        assertTrue(HouseManager.getInstance().getSelectedHouse().getThermostats().isEmpty());
        // The confirmed reset leaves no pairings in the repository as well.
        assertFalse(HomeManager.getRepository().hasPairings());
        next(activity);
        Intent firstUse = shadowOf(activity).getNextStartedActivity();
        assertNotNull(firstUse);
        assertEquals(FirstUseActivity.class.getName(), firstUse.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backFromTheGuideSendsNothingAndShowsThePromptAgain() throws InterruptedException {
        FactoryResetActivity activity = requestReset();
        // the request has arrived; the thermostat clears it, and none may follow
        thermostat.put(DOMINION_SYSTEM.id, SYSTEM_LOCAL_CONFIRM_REQUEST.code, new byte[]{0});

        activity.onBackPressed();
        // Two real seconds of client idling give any further request time to arrive before the
        // record is checked.
        for (long end = System.currentTimeMillis() + 2000; System.currentTimeMillis() < end; Thread.sleep(10)) {
            RealClient.idle();
        }

        assertTrue(shown(activity) instanceof FactoryResetPromptFragment);
        // The record still holds the 0 put above, so going back sent no new request.
        assertArrayEquals(new byte[]{0}, thermostat.get(DOMINION_SYSTEM.id, SYSTEM_LOCAL_CONFIRM_REQUEST.code));
    }

    @Test
    public void aResetThatTimesOutCanBeTriedAgain() {
        FactoryResetActivity activity = requestReset();

        answer(ConfirmResult.TIMED_OUT);

        assertTrue(shown(activity) instanceof ResetTimeoutFragment);
        // A timed-out reset keeps the room.
        assertEquals(1, HouseManager.getInstance().getSelectedHouse().getThermostats().size());
        next(activity);
        // Retrying from ResetTimeoutFragment returns to the guide.
        assertTrue(shown(activity) instanceof GuideFragment);
    }
}
