/*
 * Drives room 5's screen through Robolectric against the demo simulator that DemoMain.connect
 * starts before each test. open builds the activity from an intent carrying the room id, then
 * idles so the room's state has arrived. Each test works a control, idles again, and checks both
 * the model, read fresh through room(), and the view. Acting, then idling, then asserting lets a
 * reply from the simulator, not the local click alone, decide what passes.
 */
package com.obronex.cumulus.app.individualroom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import com.obronex.cumulus.app.DemoMain;
import com.obronex.cumulus.model.HouseMode;
import com.obronex.cumulus.model.ThermostatDevice;
import com.obronex.cumulus.view.TemperatureSpinnerAdapter2;
import com.obronex.dna.icon.R;
import com.obronex.shared.view.ScrollSelectorView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * The room screen in demo mode: its controls write to the DominionClient simulator, and what the
 * room shows is what the simulator sends back.
 */
@RunWith(RobolectricTestRunner.class)
public class IndividualRoomActivityTest {
    private static final int ROOM_ID = 5;

    @Before
    public void startDemo() {
        DemoMain.connect();
    }

    /** The room as the model holds it now (a reselected house holds new room objects). */
    private static ThermostatDevice room() {
        // Called again after each idle, so an assertion never reads a room object fetched before
        // the replies.
        return DemoMain.house().findRoom(ROOM_ID);
    }

    private static IndividualRoomActivity open() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), IndividualRoomActivity.class);
        intent.putExtra("id", ROOM_ID);
        // setup takes the activity through create, start and resume; the "id" extra is how it
        // finds room 5.
        IndividualRoomActivity activity = Robolectric.buildActivity(IndividualRoomActivity.class, intent).setup().get();
        DemoMain.idle(1);
        return activity;
    }

    @Test
    public void setpointAndWindowSwitchReachTheSimulatorAndComeBack() {
        IndividualRoomActivity activity = open();
        // Picks a value different from the current one, so the assertion passes only if the new
        // setpoint made the round trip: a room at 24.5 is set to 23.0, and any other value is set
        // to 24.5.
        double target = room().getAverageFor(HouseMode.AT_HOME) == 24.5 ? 23.0 : 24.5;
        // isConnected is the state the window switch toggles; it is read before the click, so the
        // expected value afterwards is its negation.
        boolean window = room().isConnected();

        ScrollSelectorView selector = activity.findViewById(R.id.adjustable_temp_athome);
        DemoMain.scrollTo(selector, target);
        Switch windowSwitch = activity.findViewById(R.id.switch_window);
        windowSwitch.performClick();
        DemoMain.idle(5);

        assertEquals(target, room().getAverageFor(HouseMode.AT_HOME), 0.001);
        assertEquals(!window, room().isConnected());
        assertEquals(!window, windowSwitch.isChecked());
        TemperatureSpinnerAdapter2 adapter = (TemperatureSpinnerAdapter2) selector.getAdapter();
        assertEquals(target, adapter.getItem(adapter.indexOf(target) + 1));
    }

    private static void rename(IndividualRoomActivity activity, String name) {
        // Opens the rename dialog through the options menu; the latest dialog is the one that item
        // shows, and its view is the text field.
        shadowOf(activity).clickMenuItem(R.id.action_edit);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) shadowOf(dialog).getView()).setText(name);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        DemoMain.idle(3);
    }

    @Test
    public void renameSendsTheNameToTheThermostatAndAnEmptyNameIsIgnored() {
        IndividualRoomActivity activity = open();
        String before = room().getDescription();

        // An empty name must leave both the model's description and the activity title at their
        // old values.
        rename(activity, "");
        assertEquals(before, room().getDescription());
        assertEquals(before, activity.getTitle().toString());

        rename(activity, "Study");
        assertEquals("Study", room().getDescription());
        assertEquals("Study", activity.getTitle().toString());
    }

    @Test
    public void consumptionShowsTheEnergyLogsAndAdvancedOffersConfigurationAndReset() {
        IndividualRoomActivity activity = open();

        activity.findViewById(R.id.goto_consumption).performClick();
        DemoMain.idle(1);
        Fragment shown = activity.getSupportFragmentManager().findFragmentById(R.id.container);
        assertTrue(shown instanceof ConsumptionFragment);
        // the simulator logs 4980 Wh in 7 days, 18420 Wh in 30 days, 741 relay switches
        TextView sevenDays = shown.getView().findViewById(R.id.readings).findViewById(R.id.reading_value);
        assertEquals(activity.getString(R.string.consumption_kwh, 4.98), sevenDays.getText().toString());

        // Back returns from the consumption fragment to the room screen, so the advanced button
        // can be clicked.
        activity.onBackPressed();
        DemoMain.idle(1);
        activity.findViewById(R.id.goto_advanced).performClick();
        DemoMain.idle(1);
        shown = activity.getSupportFragmentManager().findFragmentById(R.id.container);
        assertTrue(shown instanceof IndividualRoomAdvancedFragment);
        shown.getView().findViewById(R.id.goto_factory_reset).performClick();
        // Factory reset starts another screen for this room's peer and leaves the room activity
        // running underneath.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals("PEER_ID_5", started.getStringExtra("roomPeerId"));
        assertFalse(activity.isFinishing());
    }
}
