/*
 * Covers the schedule list and the day editor in demo mode, plus one pure check of the list's sort
 * order. The first test finds a room's row, follows the intent it starts into the editor, taps a
 * point on Saturday's day circle and saves. The second uses the list's edit mode to drag a room
 * beneath a zone header and save. After each of these, DemoMain.idle lets the simulator answer
 * before the house model is checked. The third test sorts hand-built items with
 * ScheduleItem.ITEM_ORDER and involves no simulator.
 */
package com.obronex.cumulus.app.schedule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.mobeta.android.dslv.DragSortListView;
import com.obronex.cumulus.app.DemoMain;
import com.obronex.cumulus.model.ModeSchedule;
import com.obronex.cumulus.model.RawMode;
import com.obronex.cumulus.model.ThermostatDevice;
import com.obronex.cumulus.view.EditScheduleView;
import com.obronex.cumulus.view.WeekdayLayoutView;
import com.obronex.dna.icon.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The schedule list and the week editor in demo mode, against the DominionClient simulator.
 */
@RunWith(RobolectricTestRunner.class)
public class ScheduleActivityTest {
    /**
     * Used both as the child index in the week view and as the index into a room's schedule list,
     * so the two must follow the same day order.
     */
    private static final int SATURDAY = 5;

    @Before
    public void startDemo() {
        DemoMain.connect();
    }

    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Builds an event whose down time and event time are both now, at the given point in the
        // view's own coordinates, and hands it to the view as a real touch.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    @Test
    public void aRoomsSaturdayGetsAnEditedPeriod() {
        ScheduleActivity list = Robolectric.buildActivity(ScheduleActivity.class).setup().get();
        DemoMain.idle(1);
        ListView rooms = (ListView) ((ViewGroup) list.findViewById(R.id.glassPane)).getChildAt(0);
        int bath = -1;
        // The last row holding room 8 wins; bath stays -1 if no row holds it.
        for (int i = 0; i < rooms.getCount(); i++) {
            ScheduleItem item = (ScheduleItem) rooms.getItemAtPosition(i);
            if (item.room != null && item.room.getId() == 8) {
                bath = i;
            }
        }
        rooms.performItemClick(null, bath, 0);
        Intent editor = shadowOf(list).getNextStartedActivity();
        assertEquals(8, EditScheduleActivity.getRoomId(editor));

        EditScheduleActivity activity = Robolectric.buildActivity(EditScheduleActivity.class, editor).setup().get();
        WeekdayLayoutView week = (WeekdayLayoutView) ((ViewGroup) activity.findViewById(R.id.schedule_container)).getChildAt(0);
        week.getChildAt(SATURDAY).performClick();
        DemoMain.idle(1);
        EditScheduleView saturday = (EditScheduleView) week.getChildAt(SATURDAY);
        int w = saturday.getWidth();
        int h = saturday.getHeight();
        saturday.draw(new Canvas(Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)));
        // a tap on the circle at 03:00 adds an hour at home; the button saves the day
        float radius = (int) (0.8 * w / 2);
        // pi/4 is an eighth of a turn clockwise from the top, which on a 24-hour circle is 03:00;
        // with w = 400 and radius 160, x = 200 + 0.707 * 160 ≈ 313.1, and y lies 113.1 above the
        // centre.
        float x = w / 2 + (float) Math.sin(Math.PI / 4) * radius;
        float y = h / 2 - (float) Math.cos(Math.PI / 4) * radius;
        touch(saturday, MotionEvent.ACTION_DOWN, x, y);
        touch(saturday, MotionEvent.ACTION_UP, x, y);
        // Only a down event goes to the save button; the checks below rely on that event alone
        // saving the day.
        touch(activity.findViewById(R.id.button), MotionEvent.ACTION_DOWN, 0, 0);
        DemoMain.idle(3);

        // Times are minutes from midnight: 3 * 60 = 180 to 4 * 60 = 240 is the one hour added at
        // home.
        assertTrue(DemoMain.house().findRoom(8).getSchedules().get(SATURDAY).contains(new ModeSchedule(RawMode.AtHome, 3 * 60, 4 * 60)));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.edit_schedule_hint).getVisibility());
    }

    @Test
    public void draggingARoomUnderTheLivingHeaderMovesItToTheLivingZone() {
        ScheduleActivity activity = Robolectric.buildActivity(ScheduleActivity.class).setup().get();
        DemoMain.idle(1);

        shadowOf(activity).clickMenuItem(R.id.action_edit);
        DragSortListView drag = (DragSortListView) ((ViewGroup) activity.findViewById(R.id.glassPane)).getChildAt(0);
        int moved = -1;
        // Each match overwrites moved while the loop runs downward, so moved ends at the lowest
        // position whose room type is "None".
        for (int i = drag.getCount() - 1; i >= 0; i--) {
            ScheduleItem item = (ScheduleItem) drag.getItemAtPosition(i);
            if (item.room != null && "None".equals(item.room.getRoomType())) {
                moved = i;
            }
        }
        int id = ((ScheduleItem) drag.getItemAtPosition(moved)).room.getId();
        // position 0 is the Living header
        drag.moveItem(moved, 1);
        // OK leaves edit mode and saves the new order, after which the moved room should carry the
        // zone of the header above it.
        shadowOf(activity).clickMenuItem(R.id.action_ok);
        DemoMain.idle(3);

        assertEquals("Living", DemoMain.house().findRoom(id).getRoomType());
        assertEquals(0, DemoMain.house().findRoom(id).getFloor());
        assertTrue(((ViewGroup) activity.findViewById(R.id.glassPane)).getChildAt(0) instanceof ListView);
    }

    @Test
    public void livingRoomsStayUnderTheLivingHeaderWhenAnotherZoneSortsBeforeIt() {
        ThermostatDevice lounge = new ThermostatDevice(1, "PEER_ID_1", "Lounge");
        lounge.setRoomType("Living");
        ThermostatDevice bath = new ThermostatDevice(2, "PEER_ID_2", "Bath");
        bath.setRoomType("Bathroom");
        // The items start out of order, with each room placed before its header, so only the
        // comparator can bring every room under its own zone.
        List<ScheduleItem> items = new ArrayList<>(Arrays.asList(new ScheduleItem(bath), new ScheduleItem("Bathroom"),
                new ScheduleItem(lounge), new ScheduleItem("None"), new ScheduleItem("Living")));
        // By name, Bathroom would come before Living; the assertions still need the Living header
        // and its room first.
        Collections.sort(items, ScheduleItem.ITEM_ORDER);

        // saving gives each room the zone of the header above it
        assertEquals("Living", items.get(0).zoneName);
        assertEquals(lounge, items.get(1).room);
        assertEquals("Bathroom", items.get(2).zoneName);
        assertEquals(bath, items.get(3).room);
    }
}
