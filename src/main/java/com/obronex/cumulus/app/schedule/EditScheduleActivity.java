/*
 * Activity that loads a room of the selected house by the int id in its intent and switches
 * between two states in one container: the week, where each day circle can be tapped, and one
 * enlarged day being edited. editedDay is the only state marker. showWeek clears it and rebuilds
 * the week from the room, and editDay sets it. Saving and pressing back both end in showWeek, so
 * every change of state redraws from the model.
 */
package com.obronex.cumulus.app.schedule;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.obronex.cumulus.app.SpinnerActivity;
import com.obronex.cumulus.model.HouseManager;
import com.obronex.cumulus.model.Marker;
import com.obronex.cumulus.model.ModeSchedule;
import com.obronex.cumulus.model.Room;
import com.obronex.cumulus.view.EditScheduleView;
import com.obronex.cumulus.view.WeekdayLayoutView;
import com.obronex.dna.icon.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Shows a room's week as seven small day circles; a tapped day is edited full size and saved to
 * the room, or for the living zone to every living room of the house.
 */
public class EditScheduleActivity extends SpinnerActivity implements Marker {
    private static final String EXTRA_ROOM_ID = "roomId";

    private Room room;
    private ViewGroup container;
    private WeekdayLayoutView weekView;
    /**
     * The day being edited, or null while the week is shown.
     */
    private EditScheduleView editedDay;

    public static void putRoomId(Intent intent, int roomId) {
        intent.putExtra(EXTRA_ROOM_ID, roomId);
    }

    static int getRoomId(Intent intent) {
        // Returns -1 when the extra is absent; onCreate looks that id up like any other and
        // finishes if no room comes back.
        return intent.getIntExtra(EXTRA_ROOM_ID, -1);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_schedule);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        room = HouseManager.getInstance().getSelectedHouse().getThermostat(getRoomId(getIntent()));
        // Without a room or its week there is nothing to edit.
        if (room == null || room.getSchedules() == null) {
            finish();
            return;
        }
        setTitle(room.isLiving() ? R.string.schedule_edit_living_zone : R.string.schedule_edit_individual_room);
        container = (ViewGroup) findViewById(R.id.schedule_container);
        showWeek();
    }

    private void showWeek() {
        editedDay = null;
        // The week is rebuilt from scratch on each call, so the circles show whatever
        // room.getSchedules() returns at that moment.
        container.removeAllViews();
        weekView = new WeekdayLayoutView(this);
        container.addView(weekView);

        Map<Integer, List<ModeSchedule>> days = new HashMap<>();
        List<List<ModeSchedule>> week = room.getSchedules();
        // Day keys are list indexes: 0 for the first entry of getSchedules(), and so on.
        for (int day = 0; day < week.size(); day++) {
            days.put(day, week.get(day));
        }
        weekView.addWeekdays(days);

        for (int i = 0; i < weekView.getChildCount(); i++) {
            // Every child of the week view is cast to EditScheduleView, so addWeekdays must add
            // only day views.
            final EditScheduleView dayView = (EditScheduleView) weekView.getChildAt(i);
            dayView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    editDay(dayView);
                }
            });
        }
        setEditControlsVisible(false);
    }

    private void editDay(EditScheduleView dayView) {
        editedDay = dayView;
        for (int i = 0; i < weekView.getChildCount(); i++) {
            View other = weekView.getChildAt(i);
            if (other != dayView) {
                other.setVisibility(View.GONE);
            }
        }
        // The listener is removed so taps on the enlarged day reach its editor instead of calling
        // editDay again.
        dayView.setOnClickListener(null);
        dayView.setX(0);
        dayView.setY(0);
        // The shorter side of the container sets the size, so the day fits as a square; a 1080 by
        // 1500 container gives 1080.
        weekView.setViewSize(dayView, Math.min(container.getWidth(), container.getHeight()));
        setEditControlsVisible(true);
        dayView.setEditState(true);
        // The day's own button saves the day; back, through consumeBackPress, drops the changes.
        dayView.setButtonAction(new Runnable() {
            @Override
            public void run() {
                saveDay();
            }
        });
    }

    /**
     * Sends the edited day: a living room's schedule is the house's, so it goes to every living
     * room; any other room takes it alone.
     */
    private void saveDay() {
        // The list is copied before saveSchedules runs, so the list that is sent is separate from
        // the view's.
        List<ModeSchedule> schedule = new ArrayList<>(editedDay.getModeScheduleList());
        List<Integer> days = Collections.singletonList(editedDay.getWeekDay());
        editedDay.saveSchedules();
        if (room.isLiving()) {
            room.getHouse().getSettings().onPointsSelected(schedule, days);
        } else {
            room.getSettings().setPoints(schedule, days);
        }
        showWeek();
    }

    private void setEditControlsVisible(boolean visible) {
        // The week state shows only the hint; the edit state shows the interval labels and the
        // save button instead.
        findViewById(R.id.edit_schedule_hint).setVisibility(visible ? View.GONE : View.VISIBLE);
        findViewById(R.id.interval_labels).setVisibility(visible ? View.VISIBLE : View.GONE);
        findViewById(R.id.button).setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Back while a day is edited drops its changes and returns to the week.
     */
    @Override
    protected boolean consumeBackPress() {
        if (editedDay != null) {
            editedDay.revertSchedules();
            showWeek();
            return true;
        }
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Up closes the activity at once; an open day is neither saved nor reverted here.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
