package com.obronex.cumulus.app.individualroom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import com.obronex.cumulus.app.CumulusApplication;
import com.obronex.cumulus.connect.ConnectManager;
import com.obronex.cumulus.connect.MdgProxy;
import com.obronex.cumulus.model.House;
import com.obronex.cumulus.model.HouseManager;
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
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

/**
 * The room screen in demo mode: its controls write to the DominionClient simulator, and what the
 * room shows is what the simulator sends back.
 */
@RunWith(RobolectricTestRunner.class)
public class IndividualRoomActivityTest {
    private static final int ROOM_ID = 5;

    @Before
    public void startDemo() {
        // The demo is active from the start (the MDG library has no licence); a connection request
        // holds MDG and the selected house's peers, as the main screen does when it opens a room.
        MdgProxy.activateDemo();
        // A connection left by an earlier test belongs to an earlier application; start anew.
        ConnectManager.getInstance().stop();
        CumulusApplication.getInstance().getServices().requestConnection();
        idle(3);
    }

    /** The room as the model holds it now (a reselected house holds new room objects). */
    private static ThermostatDevice room() {
        return ((House) HouseManager.getInstance().getSelectedHouse()).findRoom(ROOM_ID);
    }

    private static void idle(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    private static IndividualRoomActivity open() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), IndividualRoomActivity.class);
        intent.putExtra("id", ROOM_ID);
        IndividualRoomActivity activity = Robolectric.buildActivity(IndividualRoomActivity.class, intent).setup().get();
        idle(1);
        return activity;
    }

    @Test
    public void setpointAndWindowSwitchReachTheSimulatorAndComeBack() {
        IndividualRoomActivity activity = open();
        double target = room().getAverageFor(HouseMode.AT_HOME) == 24.5 ? 23.0 : 24.5;
        boolean window = room().isConnected();

        ScrollSelectorView selector = activity.findViewById(R.id.adjustable_temp_athome);
        TemperatureSpinnerAdapter2 adapter = (TemperatureSpinnerAdapter2) selector.getAdapter();
        // the user scrolls the selector to the new value and lets go
        selector.onScrollStateChanged(selector, AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL);
        selector.setSelection(adapter.indexOf(target));
        idle(1);
        selector.onScrollStateChanged(selector, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        Switch windowSwitch = activity.findViewById(R.id.switch_window);
        windowSwitch.performClick();
        idle(5);

        assertEquals(target, room().getAverageFor(HouseMode.AT_HOME), 0.001);
        assertEquals(!window, room().isConnected());
        assertEquals(!window, windowSwitch.isChecked());
        assertEquals(target, adapter.getItem(adapter.indexOf(target) + 1));
    }

    @Test
    public void renameSendsTheNameToTheThermostat() {
        IndividualRoomActivity activity = open();

        shadowOf(activity).clickMenuItem(R.id.action_edit);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText name = (EditText) shadowOf(dialog).getView();
        name.setText("Study");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(3);

        assertEquals("Study", room().getDescription());
        assertEquals("Study", activity.getTitle().toString());
    }

    @Test
    public void consumptionShowsTheEnergyLogsAndAdvancedOffersConfigurationAndReset() {
        IndividualRoomActivity activity = open();

        activity.findViewById(R.id.goto_consumption).performClick();
        idle(1);
        Fragment shown = activity.getSupportFragmentManager().findFragmentById(R.id.container);
        assertTrue(shown instanceof ConsumptionFragment);
        // the simulator logs 4980 Wh in 7 days, 18420 Wh in 30 days, 741 relay switches
        TextView sevenDays = shown.getView().findViewById(R.id.readings).findViewById(R.id.reading_value);
        assertEquals(activity.getString(R.string.consumption_kwh, 4.98), sevenDays.getText().toString());

        activity.onBackPressed();
        idle(1);
        activity.findViewById(R.id.goto_advanced).performClick();
        idle(1);
        shown = activity.getSupportFragmentManager().findFragmentById(R.id.container);
        assertTrue(shown instanceof IndividualRoomAdvancedFragment);
        shown.getView().findViewById(R.id.goto_factory_reset).performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals("PEER_ID_5", started.getStringExtra("roomPeerId"));
        assertFalse(activity.isFinishing());
    }
}
