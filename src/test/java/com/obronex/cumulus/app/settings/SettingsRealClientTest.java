/*
 * Exercises house and room editing with the real MDG client. Houses and pairings live in the
 * phone's SQLite repository, and the thermostats are reached through a relay started once for the
 * whole class. Before each test the client is reset and a house "Home" is paired with a new
 * kitchen thermostat of type Living and a new bedroom of type None, so every test starts from the
 * same two rooms; after each test it disconnects. Renames are stored once the dialog is confirmed,
 * while a swiped row is only hidden until the screen stops. Only then does the removal reach the
 * repository, the house model and the connection.
 */
package com.obronex.cumulus.app.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.obnefen.mdglib.standin.RelayStandIn;
import com.obronex.cumulus.app.firstuse.FirstUseActivity;
import com.obronex.cumulus.connect.ConnectManager;
import com.obronex.cumulus.connect.RealClient;
import com.obronex.cumulus.home.storage.HomeManager;
import com.obronex.cumulus.model.House2;
import com.obronex.cumulus.model.HouseManager;
import com.obronex.cumulus.model.Room;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Renaming and removing houses and rooms with the real MDG client: the houses and pairings are the
 * phone's own (SQLite), and the thermostats are behind the relay stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsRealClientTest {
    /**
     * Shared by all tests: opened before the first and closed after the last.
     */
    private static RelayStandIn relay;
    private String kitchen;
    private String bedroom;

    @BeforeClass
    public static void startRelay() throws IOException {
        relay = RealClient.startRelay();
    }

    @AfterClass
    public static void stopRelay() throws IOException {
        relay.close();
    }

    @Before
    public void pairAHouseWithTwoRooms() {
        RealClient.reset();
        // New serials for each test, so no peer id carries over from one test to the next.
        kitchen = RealClient.newSerial();
        bedroom = RealClient.newSerial();
        RealClient.addThermostat(relay, kitchen);
        RealClient.addThermostat(relay, bedroom);
        RealClient.addRoom("Home", kitchen, "Kitchen", "Living");
        RealClient.addRoom("Home", bedroom, "Bedroom", "None");
        RealClient.connect(kitchen, bedroom);
    }

    @After
    public void disconnect() {
        RealClient.disconnect();
    }

    /**
     * Returns the controller rather than the activity, so a test can later pause and stop the
     * screen to commit removals.
     */
    private static ActivityController<SettingsEditLocationsActivity> open(int editType) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SettingsEditLocationsActivity.class);
        intent.putExtra(SettingsEditLocationsActivity.EDIT_TYPE, editType);
        return Robolectric.buildActivity(SettingsEditLocationsActivity.class, intent).setup();
    }

    private static void swipe(ListView list, int position) {
        // getChildAt counts visible rows, so position is right only while the list shows its first
        // row at the top; y is that row's vertical centre.
        int y = list.getChildAt(position).getTop() + list.getChildAt(position).getHeight() / 2;
        long now = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, y, 0));
        // The finger moves at one height from x = 10 to 80% of the width within 200 ms, a
        // horizontal swipe across most of the row.
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_MOVE, list.getWidth() * 0.8f, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 200, MotionEvent.ACTION_UP, list.getWidth() * 0.8f, y, 0));
        // Advancing the main looper's clock by one second runs work the swipe posted with a delay.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private static String label(ListView list, int position) {
        return ((SettingsItem) list.getItemAtPosition(position)).getLabel();
    }

    @Test
    public void aRenamedHouseIsStoredAndListed() {
        ListView list = open(SettingsEditLocationsActivity.EDIT_THERMOSTATS).get().findViewById(R.id.list);

        list.performItemClick(null, 0, 0);
        android.app.AlertDialog dialog = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) shadowOf(dialog).getView()).setText("Cabin");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        RealClient.idle();

        // The list label, the stored house and the selected house must all carry the new name.
        assertEquals("Cabin", label(list, 0));
        House2 stored = HomeManager.getRepository().getHouses().iterator().next();
        assertEquals("Cabin", stored.getDescription());
        assertEquals("Cabin", HouseManager.getInstance().getSelectedHouse().getDescription());
    }

    @Test
    public void aRenamedRoomIsStoredAtOnce() {
        ListView list = open(SettingsEditLocationsActivity.EDIT_ROOMS).get().findViewById(R.id.list);
        // By name, Bedroom comes before Kitchen, so row 0 is the bedroom.
        assertEquals("Bedroom", label(list, 0));

        list.performItemClick(null, 0, 0);
        android.app.AlertDialog dialog = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) shadowOf(dialog).getView()).setText("Pottery studio");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        RealClient.idle();

        // the thermostat's echo equals the room's new name, so it stores nothing: the rename itself must
        List<String> stored = new ArrayList<>();
        // The names are read back from the repository for the selected house, and on failure the
        // assertion message lists them.
        for (Room room : HomeManager.getRepository().getPairingsByHouse(HouseManager.getInstance().getSelectedHouse().getId())) {
            stored.add(room.getDescription());
        }
        assertTrue(stored.toString(), stored.contains("Pottery studio"));
    }

    @Test
    public void aSwipedRoomComesBackWithUndoAndIsRemovedWhenTheScreenCloses() {
        ActivityController<SettingsEditLocationsActivity> controller = open(SettingsEditLocationsActivity.EDIT_ROOMS);
        ListView list = controller.get().findViewById(R.id.list);
        assertEquals("Bedroom", label(list, 0));

        swipe(list, 0);
        // The swiped row leaves the list at once, but nothing is removed yet; the popup offers to
        // bring it back.
        assertEquals(1, list.getCount());
        PopupWindow undo = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(undo.isShowing());
        undo.getContentView().findViewById(R.id.undo).performClick();
        assertEquals(2, list.getCount());
        assertFalse(undo.isShowing());

        swipe(list, 0);
        // renaming the other room reloads the list, which leaves the swiped room out
        list.performItemClick(null, 0, 0);
        android.app.AlertDialog dialog = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) shadowOf(dialog).getView()).setText("Scullery");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Row 0 is now the kitchen under its new name, and the swiped bedroom stays out of the
        // reloaded list.
        assertEquals("Scullery", label(list, 0));
        assertEquals(1, list.getCount());
        // Stopping the screen commits the removal, and RealClient.idle then lets it finish.
        controller.pause().stop();
        RealClient.idle();

        // The bedroom must be gone from the house model, the repository's peer ids and the
        // connection, while the kitchen stays.
        assertEquals(1, HouseManager.getInstance().getSelectedHouse().getThermostats().size());
        assertFalse(HomeManager.getRepository().getPeerIds().contains(bedroom));
        assertTrue(HomeManager.getRepository().getPeerIds().contains(kitchen));
        assertNull(ConnectManager.getInstance().getPeerState(bedroom));
    }

    @Test
    public void removingTheLastHouseLeadsToFirstUse() {
        ActivityController<SettingsEditLocationsActivity> controller = open(SettingsEditLocationsActivity.EDIT_THERMOSTATS);
        ListView list = controller.get().findViewById(R.id.list);

        // Row 0 is the only house.
        swipe(list, 0);
        controller.pause().stop();
        RealClient.idle();

        assertFalse(HomeManager.getRepository().hasPairings());
        assertTrue(HomeManager.getRepository().getHouses().isEmpty());
        Intent next = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(FirstUseActivity.class.getName(), next.getComponent().getClassName());
        // FLAG_ACTIVITY_CLEAR_TASK makes first use start a fresh task, so the settings screens are
        // not kept beneath it.
        assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        // with no house left, the advanced settings close at once
        assertTrue(Robolectric.buildActivity(HouseAdvancedSettingsActivity.class).setup().get().isFinishing());
    }
}
