/*
 * Runs the settings screens against the demo simulator and checks that each change reaches the
 * thermostats. Most tests work a control, call DemoMain.idle so messages go out and replies come
 * back, then read either the house model or, through echoed, the raw MDG value a thermostat sent
 * back. The pairings test also depends on when the screen stops: a revoke chosen in the list shows
 * at once but reaches the thermostat only after pause and stop. Rows are found by walking the
 * adapter, so the tests depend on row order only where order is what they check.
 */
package com.obronex.cumulus.app.settings;

import static com.obronex.cumulus.mapping.DominionProtocol.DeviceGroup.MDG;
import static com.obronex.cumulus.mapping.DominionProtocol.PairingMessageType.MDG_PAIRING_NOTIFICATION_SUBSCRIPTIONS;
import static com.obronex.cumulus.mapping.DominionProtocol.PairingMessageType.MDG_REVOKE_SPECIFIC_PAIRING;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Switch;

import com.obronex.cumulus.app.DemoMain;
import com.obronex.cumulus.connect.ConnectManager;
import com.obronex.cumulus.model.HouseMode;
import com.obronex.cumulus.model.ThermostatDevice;
import com.obronex.dna.icon.R;
import com.obronex.shared.view.ScrollSelectorView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * The settings screens in demo mode, against the DominionClient simulator.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsDemoTest {

    @Before
    public void startDemo() {
        DemoMain.connect();
    }

    private static byte[] echoed(String peer, int type) {
        // Reads what the thermostat with that peer id last reported for an MDG message type, from
        // the connection's data model rather than the app's house model.
        return ConnectManager.getInstance().getPeerState(peer).getDataModel().getValue(MDG.id, type);
    }

    @Test
    public void theSettingsListOpensEachScreenAndSwitchesNotifications() {
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        Switch notifications = activity.findViewById(R.id.switch_notifications);
        boolean on = notifications.isChecked();

        activity.findViewById(R.id.settings_houses).performClick();
        Intent houses = shadowOf(activity).getNextStartedActivity();
        assertEquals(SettingsEditLocationsActivity.class.getName(), houses.getComponent().getClassName());
        // getIntExtra falls back to 0 when the extra is missing, so the check fails if the edit
        // type was never set.
        assertEquals(SettingsEditLocationsActivity.EDIT_THERMOSTATS, houses.getIntExtra(SettingsEditLocationsActivity.EDIT_TYPE, 0));
        notifications.performClick();
        // The mask changes in the model at once, before any idle: switching off gives 0, switching
        // on gives 1.
        assertEquals(on ? 0 : 1, DemoMain.house().getNotificationMask());
        DemoMain.idle(3);

        // the new subscriptions go to the thermostats in the pairing message, which they echo
        byte[] subscriptions = echoed("PEER_ID_1", MDG_PAIRING_NOTIFICATION_SUBSCRIPTIONS.code);
        // The byte four from the end of the echoed subscriptions message must carry that same 0 or
        // 1.
        assertEquals(on ? 0 : 1, subscriptions[subscriptions.length - 4]);
    }

    @Test
    public void aRoomRenamedInTheRoomsListIsRenamedOnItsThermostat() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SettingsEditLocationsActivity.class);
        intent.putExtra(SettingsEditLocationsActivity.EDIT_TYPE, SettingsEditLocationsActivity.EDIT_ROOMS);
        SettingsEditLocationsActivity activity = Robolectric.buildActivity(SettingsEditLocationsActivity.class, intent).setup().get();
        ListView list = activity.findViewById(R.id.list);
        int garage = -1;
        for (int i = 0; i < list.getCount(); i++) {
            // Rows are matched by the room's index, 9, not by position, since the list is sorted
            // by name.
            if (((ThermostatEntry) list.getItemAtPosition(i)).getIndex() == 9) {
                garage = i;
            }
        }

        list.performItemClick(null, garage, 0);
        android.app.AlertDialog dialog = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) shadowOf(dialog).getView()).setText("Atelier");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        DemoMain.idle(3);

        assertEquals("Atelier", DemoMain.house().findRoom(9).getDescription());
        // sorted by name: "Atelier" comes first
        assertEquals("Atelier", ((SettingsItem) list.getItemAtPosition(0)).getLabel());
    }

    @Test
    public void theVacationTemperatureGoesToEveryThermostat() {
        SettingsEditTemperatureActivity activity = Robolectric.buildActivity(SettingsEditTemperatureActivity.class).setup().get();
        DemoMain.idle(1);
        // Chooses a value that differs from the current vacation setpoint, 12.0 unless it is
        // already 12.0, so each room must have received the new one.
        double target = DemoMain.house().getSetpointFor(HouseMode.VACATION) == 12.0 ? 13.5 : 12.0;

        DemoMain.scrollTo((ScrollSelectorView) activity.findViewById(R.id.adjustable_temp_settings), target);
        DemoMain.idle(5);

        // Every thermostat in the house must report the target, not just one of them.
        for (ThermostatDevice room : DemoMain.house().getThermostats()) {
            assertEquals(target, room.getAverageFor(HouseMode.VACATION), 0.001);
        }
    }

    @Test
    public void aPairedPhoneIsListedUnderEachThermostatAndRevokedOnOne() {
        // the settings list stays started underneath, as when the user goes back to it
        Robolectric.buildActivity(SettingsActivity.class).setup();
        ActivityController<SettingsShowPairingsActivity> controller = Robolectric.buildActivity(SettingsShowPairingsActivity.class).setup();
        Activity activity = controller.get();
        ListView list = activity.findViewById(R.id.list);
        // the simulator's thermostats each hold the phones David, Alice and Robert
        int firstAlice = -1;
        int secondAlice = -1;
        String secondPeer = null;
        String peer = null;
        // Rows after a device row belong to that thermostat. peer tracks the most recent device
        // row, and the first two phone rows with the matched name are kept, the second one
        // together with its thermostat's peer.
        for (int i = 0; i < list.getCount(); i++) {
            PairingInfo item = (PairingInfo) list.getItemAtPosition(i);
            if (item.isDevice()) {
                // countDevices gives the number of device rows before i, which is this device's
                // position in getThermostats, so the list must show thermostats in that same
                // order.
                peer = DemoMain.house().getThermostats().get(countDevices(list, i)).getSerialNumber();
            } else if ("Alice".equals(item.getName())) {
                if (firstAlice < 0) {
                    firstAlice = i;
                } else if (secondAlice < 0) {
                    secondAlice = i;
                    secondPeer = peer;
                }
            }
        }
        // Each thermostat has one device row and three phone rows, so 9 * 4 = 36 rows means nine
        // thermostats.
        assertEquals(9 * 4, list.getCount());

        list.performItemClick(null, secondAlice, 0);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Running the main looper lets the list drop the chosen row, leaving one fewer row, while
        // the first matching row, earlier in the list, keeps its position.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Alice", ((PairingInfo) list.getItemAtPosition(firstAlice)).getName());
        assertEquals(9 * 4 - 1, list.getCount());
        // Stopping the screen is what sends the revoke; the idle afterwards lets the thermostat
        // echo it.
        controller.pause().stop();
        DemoMain.idle(3);

        // Alice's key (2) is revoked on that thermostat only
        assertArrayEquals(new byte[]{1, 2}, echoed(secondPeer, MDG_REVOKE_SPECIFIC_PAIRING.code));
    }

    private static int countDevices(ListView list, int upTo) {
        // Counts device rows at positions 0 to upTo - 1; for upTo = 0 it returns 0, which selects
        // the first thermostat.
        int devices = 0;
        for (int i = 0; i < upTo; i++) {
            if (((PairingInfo) list.getItemAtPosition(i)).isDevice()) {
                devices++;
            }
        }
        return devices;
    }

    @Test
    public void theForecastSwitchTurnsForecastOnEveryThermostat() {
        HouseAdvancedSettingsActivity activity = Robolectric.buildActivity(HouseAdvancedSettingsActivity.class).setup().get();
        Switch forecast = activity.findViewById(R.id.forecast_switch);
        boolean on = forecast.isChecked();

        forecast.performClick();
        DemoMain.idle(3);

        for (ThermostatDevice room : DemoMain.house().getThermostats()) {
            // isHeating is the per-room value the forecast switch sets; after the click every room
            // must hold the opposite of the switch's old state.
            assertEquals(!on, room.isHeating());
        }
    }
}
