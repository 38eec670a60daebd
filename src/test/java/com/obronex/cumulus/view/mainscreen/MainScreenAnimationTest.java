/*
 * Drives the main screen's mode buttons and their confirmation overlays in the demo app, then
 * checks the modes left on the selected house's rooms. Each test starts a fresh demo in startDemo
 * and stops it in stopDemo. click taps a view and then calls DemoMain.idle(5), so the resulting
 * overlay or mode change is in place before the next read. The tests pair each activate question
 * with its deactivate question and check the centre-frame title and button state. They also cover
 * the living-zone overlay that appears when HomeState connections are set; those tests reset the
 * connections in finally.
 */
package com.obronex.cumulus.view.mainscreen;

import android.view.ViewGroup;
import android.widget.TextView;

import com.obronex.cumulus.app.DemoMain;
import com.obronex.cumulus.app.MainActivity;
import com.obronex.cumulus.model.HomeState;
import com.obronex.cumulus.model.HouseManager;
import com.obronex.cumulus.model.RawMode;
import com.obronex.cumulus.model.Room;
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

@RunWith(RobolectricTestRunner.class)
public class MainScreenAnimationTest {

    /**
     * Started anew before each test and stopped after it.
     */
    private ActivityController<MainActivity> main;

    @Before
    public void startDemo() {
        main = DemoMain.start();
    }

    @After
    public void stopDemo() {
        DemoMain.stop(main);
    }

    /**
     * Reads the current text of a TextView with the given id from the running activity.
     */
    private String text(int id) {
        return ((TextView) main.get().findViewById(id)).getText().toString();
    }

    private void click(int id) {
        main.get().findViewById(id).performClick();
        DemoMain.idle(5);
    }

    /**
     * Collects the mode of every thermostat of the selected house in list order, so a test can
     * assert on all rooms at once.
     */
    private static List<RawMode> roomModes() {
        List<RawMode> modes = new ArrayList<>();
        for (Room room : (List<Room>) HouseManager.getInstance().getSelectedHouse().getThermostats()) {
            modes.add(room.getMode());
        }
        return modes;
    }

    @Test
    public void pausePutsEveryRoomInPauseAndResumeTakesThemBack() {
        // The first tap asks whether to activate pause, and the overlay's left button confirms.
        click(R.id.btn_mode_pause);
        assertEquals(main.get().getString(R.string.pause_activate_pause), text(R.id.main_overlay_heading));
        click(R.id.main_overlay_left_btn);

        for (RawMode mode : roomModes()) {
            assertEquals(RawMode.Pause, mode);
        }
        assertEquals(main.get().getString(R.string.mode_pause), text(R.id.schedule_centerframe_title));
        assertTrue(main.get().findViewById(R.id.btn_mode_pause).isActivated());

        // A second tap on the same button, while pause is on, asks to deactivate it instead.
        click(R.id.btn_mode_pause);
        assertEquals(main.get().getString(R.string.pause_deactivate_pause), text(R.id.main_overlay_heading));
        click(R.id.main_overlay_left_btn);

        // No room may be left in Pause; which mode the rooms return to is not checked.
        assertFalse(roomModes().contains(RawMode.Pause));
        assertFalse(main.get().findViewById(R.id.btn_mode_pause).isActivated());
    }

    @Test
    public void aLostConnectionWithAQuestionOpenLeavesTheModeButtonsDisabled() {
        // These three taps turn pause on and leave the deactivate-pause question open.
        click(R.id.btn_mode_pause);
        click(R.id.main_overlay_left_btn);
        click(R.id.btn_mode_pause);
        assertEquals(main.get().getString(R.string.pause_deactivate_pause), text(R.id.main_overlay_heading));

        ((MainScreenController) ReflectionHelpers.getField(main.get(), "controller")).setConnected(false);
        main.pause();

        // While disconnected and paused, all three mode buttons must be disabled.
        assertFalse(main.get().findViewById(R.id.btn_mode_pause).isEnabled());
        assertFalse(main.get().findViewById(R.id.btn_mode_home).isEnabled());
        assertFalse(main.get().findViewById(R.id.btn_mode_vacation).isEnabled());
        // After resuming and idling, the pause button must work again, and confirming the
        // deactivate question must clear pause from every room.
        main.resume();
        DemoMain.idle(5);
        click(R.id.btn_mode_pause);
        click(R.id.main_overlay_left_btn);
        assertFalse(roomModes().contains(RawMode.Pause));
    }

    @Test
    public void vacationNowPutsEveryRoomOnVacationUntilEnded() {
        click(R.id.btn_mode_vacation);
        assertEquals(main.get().getString(R.string.vacation_activate_vacation), text(R.id.main_overlay_heading));
        click(R.id.main_overlay_left_btn);

        // Every room, not only some, must be on Vacation.
        for (RawMode mode : roomModes()) {
            assertEquals(RawMode.Vacation, mode);
        }
        assertEquals(main.get().getString(R.string.mode_vacation), text(R.id.schedule_centerframe_title));

        click(R.id.btn_mode_vacation);
        assertEquals(main.get().getString(R.string.vacation_deactivate_vacation), text(R.id.main_overlay_heading));
        click(R.id.main_overlay_left_btn);

        assertFalse(roomModes().contains(RawMode.Vacation));
    }

    @Test
    public void atHomeOverridesTheLivingZoneUntilEnded() {
        // Confirming at home does not apply it at once; a room list opens first.
        click(R.id.btn_mode_home);
        click(R.id.main_overlay_left_btn);
        // the room list, with the living zone chosen
        assertTrue(main.get().findViewById(R.id.overlay_rooms_list).isShown());
        // OK applies the at-home choice.
        click(R.id.main_overlay_ok);

        for (Room room : (List<Room>) HouseManager.getInstance().getSelectedHouse().getThermostats()) {
            // Exactly the rooms flagged as living must be in AtHomeOverride; each room's
            // description is the failure message.
            assertEquals(room.getDescription(), room.isLiving(), room.getMode() == RawMode.AtHomeOverride);
        }
        assertEquals(main.get().getString(R.string.mode_at_home), text(R.id.schedule_centerframe_title));

        click(R.id.btn_mode_home);
        assertEquals(main.get().getString(R.string.at_home_deactivate_at_home), text(R.id.main_overlay_heading));
        click(R.id.main_overlay_left_btn);

        assertFalse(roomModes().contains(RawMode.AtHomeOverride));
    }

    @Test
    public void livingZoneOverlayAsksForOneScheduleWhileTheLivingRoomsDiffer() {
        // what LivingZoneSync reports when the living rooms' schedules differ
        HomeState.getInstance().setConnections(true, false, false);
        // HomeState is a singleton, so the finally sets all connections back to false for the
        // tests that follow.
        try {
            DemoMain.idle(5);
            assertTrue(main.get().findViewById(R.id.living_overlay_header).isShown());
            assertEquals(main.get().getString(R.string.livingzone_overlay_schedule_description), text(R.id.living_overlay_summary));

            ((ViewGroup) main.get().findViewById(R.id.living_overlay_content_frame)).getChildAt(0).performClick();
            DemoMain.idle(5);

            assertFalse(main.get().findViewById(R.id.main_overlay_frame).isShown());
        } finally {
            HomeState.getInstance().setConnections(false, false, false);
        }
    }

    @Test
    public void livingZoneOverlayOffersToEndAVacationNowWhileTheLivingRoomsDiffer() {
        // Vacation is switched on first, so the living rooms can then be reported as differing in
        // vacation.
        click(R.id.btn_mode_vacation);
        click(R.id.main_overlay_left_btn);
        // what LivingZoneSync reports when the living rooms differ in vacation
        HomeState.getInstance().setConnections(false, true, false);
        try {
            DemoMain.idle(5);
            assertEquals(main.get().getString(R.string.livingzone_overlay_vacation_description), text(R.id.living_overlay_summary));
            ViewGroup rows = (ViewGroup) main.get().findViewById(R.id.living_overlay_content_frame);
            // Only one choice is offered, and its text must be the vacation-disabled string.
            assertEquals(1, rows.getChildCount());
            assertEquals(main.get().getString(R.string.livingzone_overlay_vacation_disabled),
                    ((TextView) rows.getChildAt(0).findViewById(R.id.textView)).getText().toString());
            rows.getChildAt(0).performClick();
            DemoMain.idle(5);
            // Taking that choice ends vacation in every room.
            assertFalse(roomModes().contains(RawMode.Vacation));
        } finally {
            HomeState.getInstance().setConnections(false, false, false);
        }
    }
}
