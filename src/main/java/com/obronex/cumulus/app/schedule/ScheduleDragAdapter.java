/*
 * Supplies the edit-mode drag list with one header per zone and one row per thermostat room,
 * ordered by ScheduleItem.ITEM_ORDER. Unlike the read-mode list, living rooms are not grouped, so
 * each one can be dragged on its own. The Living and None headers are always present, so rooms can
 * be moved into those zones even when they are empty. ScheduleActivity reads the final row order
 * back from this adapter to save it.
 */
package com.obronex.cumulus.app.schedule;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.obronex.cumulus.model.HouseManager;
import com.obronex.cumulus.model.Room;
import com.obronex.dna.icon.R;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

class ScheduleDragAdapter extends ArrayAdapter<ScheduleItem> {

    private final int viewTypeZone = 0;
    private final int viewTypeRoom = 1;
    private final int viewTypeHeader = 2;
    /**
     * Taken once from the context and reused for every row.
     */
    private final LayoutInflater inflater;

    public ScheduleDragAdapter(Context context) {
        super(context, R.layout.schedule_drag_list_item, new ArrayList<ScheduleItem>());
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Rebuilds from the selected house, replacing whatever order the rows had before.
     */
    public void reloadItems() {
        List<ScheduleItem> items = new ArrayList<>();

        List<Room> rooms = new ArrayList<>(HouseManager.getInstance().getSelectedHouse().getThermostats());
        items.addAll(buildRoomItems(rooms));
        items.addAll(buildZoneItems(rooms));

        Collections.sort(items, ScheduleItem.ITEM_ORDER);

        clear();
        addAll(items);
    }

    private Collection<? extends ScheduleItem> buildZoneItems(List<Room> rooms) {
        List<ScheduleItem> zoneItems = new ArrayList<>();
        // Living and None are seeded first, so they exist with no rooms, and a room of either type
        // adds no second header.
        zoneItems.add(new ScheduleItem("Living"));
        zoneItems.add(new ScheduleItem("None"));
        if (rooms != null) {
            for (Room room : rooms) {
                boolean contains = false;
                for (ScheduleItem i : zoneItems) {
                    if (i.zoneName != null) {
                        if (i.zoneName.equals(room.getRoomType())) {
                            contains = true;
                        }
                    }
                }
                if (!contains) {
                    zoneItems.add(new ScheduleItem(room.getRoomType()));
                }
            }
        }
        return zoneItems;
    }

    private Collection<? extends ScheduleItem> buildRoomItems(List<Room> rooms) {
        List<ScheduleItem> roomItems = new ArrayList<>();
        if (rooms != null) {
            for (Room room : rooms) {
                // Every room, living or not, gets its own row so it can be moved on its own.
                roomItems.add(new ScheduleItem(room));
            }
        }
        return roomItems;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        // reloadItems builds no grouped items, so its rows always take one of the first two
        // branches.
        ScheduleItem item = getItem(position);
        if (item.zoneName != null) {
            view = createGroupView(item.zoneName, view, parent);
        } else if (item.room != null) {
            view = createRoomView(item.room, view, parent);
        } else {
            view = null;
        }
        return view;
    }

    private View createRoomView(Room room, View view, ViewGroup parent) {
        // Inflates a fresh drag row each time; the recycled view passed in is ignored.
        view = inflater.inflate(R.layout.schedule_drag_list_item, parent, false);
        TextView textView = view.findViewById(R.id.textView);
        textView.setText(room.getDescription());

        return view;
    }

    private View createGroupView(String zoneName, View view, ViewGroup parent) {
        view = inflater.inflate(R.layout.settings_group_item, parent, false);
        TextView textView = view.findViewById(R.id.textView);
        if ("Living".equals(zoneName)) {
            textView.setText(textView.getResources().getString(R.string.schedule_living_room_header));
        } else if ("None".equals(zoneName)) {
            textView.setText(textView.getResources().getString(R.string.individual_rooms));
        } else {
            textView.setText(zoneName);
        }
        view.setEnabled(false);
        return view;
    }

    @Override
    public int getViewTypeCount() {
        return 3;
    }

    @Override
    public int getItemViewType(int position) {
        // Must follow getView's test order: zone name first, then single room.
        return (getItem(position).zoneName != null) ? viewTypeZone : (getItem(position).room != null ? viewTypeRoom : viewTypeHeader);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }
}
