/*
 * Lists rooms for selection. Row 0 stands for the living zone, meaning all living rooms of the
 * selected house together, and rows 1 to n are the other rooms one by one, each group sorted by
 * floor. A boolean per row holds the check state. Clicks on a row or on its checkbox flip that
 * state unless HomeState marks the row manual, and each change is reported through the abstract
 * onSelectionChanged. Callers read the result through isLivingZoneChecked and getCheckedRooms.
 */
package com.obronex.cumulus.view.mainscreen;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.obronex.cumulus.model.HomeState;
import com.obronex.cumulus.model.House2;
import com.obronex.cumulus.model.HouseManager;
import com.obronex.cumulus.model.Room;
import com.obronex.dna.icon.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Adapter which presents the rooms to the vacation overlay.
 */
public abstract class RoomListAdapter extends BaseAdapter {

    /**
     * Living rooms, all shown together in row 0.
     */
    private final List<Room> living
            = new ArrayList<Room>();
    /**
     * Non-living rooms; the room at index i is shown at position i+1.
     */
    private final List<Room> other
            = new ArrayList<Room>();
    private final LayoutInflater inflater;
    /**
     * One entry per row: index 0 is the living zone and index i is other.get(i-1). The length is
     * fixed at construction.
     */
    private final boolean[] checkedStates;
    private final View.OnClickListener itemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The tag is the row position. Both the row and its checkbox carry it, so a click on
            // either flips the same entry.
            final int pos = (Integer) v.getTag();
            if (pos == 0) {
                // A manual row is not toggled, so its state stays as it was set at construction or
                // by an earlier click.
                if (HomeState.getInstance().allManual()) {
                    return; // abort
                }
            } else {
                if (HomeState.isManual(other.get(pos-1))) {
                    // abort: cannot select manually at home rooms
                    return;
                }
            }
            checkedStates[pos] = !checkedStates[pos];
            CheckBox box = (CheckBox) v.findViewById(R.id.item_checked);
            box.setChecked(checkedStates[pos]);

            // notify parent
            onSelectionChanged(anyChecked());
        }
    };

    protected abstract void onSelectionChanged(boolean canShowButton);

    /**
     * Orders rooms by ascending floor. Collections.sort is stable, so rooms on the same floor keep
     * their thermostat order.
     */
    public static final Comparator<Room> orderComparator = new Comparator<Room>() {
        @Override
        public int compare(Room lhs, Room rhs) {
            return (lhs.getFloor() - rhs.getFloor());
        }
    };

    @Override
    public Object getItem(int position) {
        return getRoom(position);
    }

    /**
     * Create a list adapter.
     *
     * @param inflater inflater for the item views
     */
    public RoomListAdapter(LayoutInflater inflater) {
        this.inflater = inflater;

        final House2<? extends Room> house2 = HouseManager.getInstance().getSelectedHouse();
        // With no selected house both lists stay empty, and the adapter shows only the living zone
        // row.
        if (house2 != null) {
            final List<? extends Room> rooms = house2.getThermostats();
            for (int i = 0; i < rooms.size(); ++i) {
                final Room room = rooms.get(i);
                if (room.isLiving()) {
                    living.add(room);
                } else {
                    other.add(room);
                }
            }
        }
        Collections.sort(living, orderComparator);
        Collections.sort(other, orderComparator);

        // The living zone starts checked unless every room is manual, and the other rooms start
        // unchecked. The following notification runs inside this constructor, before any subclass
        // constructor body, so an override sees its own fields unset.
        checkedStates = new boolean[other.size() + 1];

        // preselect the checkedstate
        checkedStates[0] = !HomeState.getInstance().allManual();

        // notify parent that default selection is active
        onSelectionChanged(anyChecked());
    }

    boolean isLivingZoneChecked() {
        return checkedStates[0];
    }

    /**
     * Walks only the other rooms. The living zone is reported separately by isLivingZoneChecked.
     */
    List<Room> getCheckedRooms() {
        List<Room> checkedRooms = new ArrayList<Room>();

        for(int i=0; i<other.size(); ++i) {
            if(checkedStates[i+1]) {
                checkedRooms.add(other.get(i));
            }
        }

        return checkedRooms;
    }

    private boolean anyChecked() {
        for (boolean checked : checkedStates) {
            if (checked) return true;
        }
        return false;
    }

    @Override
    public int getCount() {
        // One row per other room plus the living zone row, so the count is at least 1.
        return checkedStates.length;
    }

    public Room getRoom(int position) {
        final Room room;
        // Position 0 is the living zone row, which has no room when the house has no living rooms.
        if (position == 0) {
            room = living.isEmpty() ? null : living.get(0);
        } else {
            room = other.get(position - 1);
        }

        return room;
    }

    @Override
    public long getItemId(int position) {
        final Room room = getRoom(position);
        // Returns -1 for the living zone row when the house has no living rooms.
        return room != null ? room.getId() : -1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final View rendered;
        if (position == 0) {
            rendered = getLivingZoneView(convertView, parent);

        } else {
            rendered = getRoomView(position, convertView, parent);

        }
        return rendered;
    }

    /**
     * Render the room living zone.
     *
     * @param convertView already inflated part which is a room
     * @param parent       the drawing parent
     * @return a valid view.
     */
    private View getLivingZoneView(View convertView, ViewGroup parent) {

        final View rendered;

        // A recycled view is reused only when its id is overlay_room_livingzone, so a room row is
        // never rebound as the living zone. The living room names are added once, at inflate time.
        if (convertView == null || convertView.getId() != R.id.overlay_room_livingzone) {
            rendered = inflater.inflate(R.layout.overlay_room_livingzone, parent, false);
            rendered.setOnClickListener(itemClickListener);
            rendered.setTag(0);

            CheckBox checkBox = (CheckBox) rendered.findViewById(R.id.item_checked);
            checkBox.setOnClickListener(itemClickListener);
            checkBox.setTag(0);

            ViewGroup bridge = (ViewGroup) rendered.findViewById(R.id.item_room_names);
            for (int i = 0; i < living.size(); ++i) {
                inflater.inflate(R.layout.overlay_room_livingzone_name, bridge, true);
                TextView nameText = (TextView) bridge.getChildAt(i).findViewById(R.id.item_name);
                nameText.setText(living.get(i).getDescription());
            }

        } else {
            rendered = convertView;
        }


        // update the states of the gui when it's dynamic
        final ViewSwitcher indicator = (ViewSwitcher) rendered.findViewById(R.id.checkboxswitcher);
        // The switcher shows child 1 exactly when allManual() is true, the same case in which
        // clicks on row 0 are ignored.
        final boolean selectable = HomeState.getInstance().allManual();
        final boolean indicatorSelected = indicator.getDisplayedChild() == 1;

        if (selectable != indicatorSelected) {
            indicator.showNext();
        }

        // bind states
        final CheckBox checkBox = (CheckBox) rendered.findViewById(R.id.item_checked);
        checkBox.setChecked(checkedStates[0]);

        return rendered;
    }

    private View getRoomView(int position, View convertView, ViewGroup parent) {

        final View rendered;

        if (convertView == null || convertView.getId() != R.id.overlay_room_item) {
            rendered = inflater.inflate(R.layout.overlay_room_item, parent, false);
            rendered.setOnClickListener(itemClickListener);

            CheckBox checkBox = (CheckBox) rendered.findViewById(R.id.item_checked);
            checkBox.setOnClickListener(itemClickListener);

        } else {
            rendered = convertView;
        }

        final Room room = other.get(position - 1);
        final ViewSwitcher indicator = (ViewSwitcher) rendered.findViewById(R.id.checkboxswitcher);
        // The same rule applies per room: child 1 shows when HomeState.isManual(room) is true,
        // matching the click guard.
        final boolean selectable = HomeState.isManual(room);
        final boolean indicatorSelected = indicator.getDisplayedChild() == 1;

        if (selectable != indicatorSelected) {
            indicator.showNext();

        }

        // Tagging on every bind lets a recycled row report its new position when clicked.
        rendered.setTag(position);

        // notify GUI
        final TextView nameText = (TextView) rendered.findViewById(R.id.item_name);
        nameText.setText(room.getDescription());

        final CheckBox checkBox = (CheckBox) rendered.findViewById(R.id.item_checked);
        // Tagged on every bind, like the row, so a recycled row's checkbox toggles its new position.
        checkBox.setTag(position);
        checkBox.setChecked(checkedStates[position]);

        return rendered;
    }
}
