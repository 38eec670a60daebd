/*
 * Shows the selected house's thermostat rooms as a list grouped under zone headers, and opens the
 * schedule editor for a tapped room. The edit and OK menu items swap two lists in the glass pane.
 * One is the read-only list backed by ScheduleListAdapter; the other is a drag-sort list backed by
 * ScheduleDragAdapter. On OK, the dragged order is written back to each room as a zone and a
 * running priority, then the home state is refreshed. Rooms and no-connection events from
 * HomeState reload the read-only list for as long as the activity lives.
 */
package com.obronex.cumulus.app.schedule;

import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.obronex.cumulus.app.SpinnerActivity;
import com.obronex.cumulus.model.device.SettingsListener;
import com.obronex.cumulus.model.HomeState;
import com.obronex.cumulus.model.House2;
import com.obronex.cumulus.model.HouseManager;
import com.obronex.cumulus.model.Marker;
import com.obronex.cumulus.model.Room;
import com.obronex.dna.icon.R;
import com.mobeta.android.dslv.DragSortController;
import com.mobeta.android.dslv.DragSortListView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ScheduleActivity extends SpinnerActivity implements Marker {

    /**
     * Read-mode list; it and dragListView take turns as the only child of glassPane2.
     */
    private ListView listView;
    /**
     * Edit-mode list, built once in initAnimations and reloaded from the model each time edit mode
     * is entered.
     */
    private DragSortListView dragListView;
    private ScheduleListAdapter listAdapter;
    private ScheduleDragAdapter dragAdapter;
    /**
     * okMenuItem and editMenuItem are set in onCreateOptionsMenu, and the menu actions keep
     * exactly one of them visible, which tells which list is on screen.
     */
    private MenuItem okMenuItem;
    private MenuItem editMenuItem;
    /**
     * Kept so onDestroy can unregister the same instance that onCreate registered.
     */
    private HomeState.HomeStateListener modelListener;
    private ViewGroup glassPane2;

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.schedule_list);

        setTitle(R.string.mainmenu_schedule);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Created in code and added to the pane rather than inflated, so the edit action can
        // remove it and put the drag list in its place.
        listView = new ListView(this);
        glassPane2 = findViewById(R.id.glassPane);
        glassPane2.addView(listView);

        listAdapter = new ScheduleListAdapter();
        listView.setAdapter(listAdapter);

        // Builds dragAdapter and dragListView now, because the edit and OK menu handlers use them.
        initAnimations();

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Header rows carry only a zone name, so openSchedule opens nothing for them.
                ScheduleItem item = listAdapter.getItem(position);
                Log.d("ScheduleActivity", "onItemClick: position=" + position + ", item=" + item);
                openSchedule(item);
            }
        });

        modelListener = new HomeState.HomeStateListener() {
            @Override
            public void onEvent(Event event) {
                Log.d("ScheduleActivity", "modelUpdated: " + event);
                // Only room changes and a lost connection rebuild the list; every other event is
                // ignored.
                if (event == Event.Rooms || event == Event.NO_CONNECTION) {
                    listAdapter.reloadItems();
                }
            }
        };
        // Registered here and removed in onDestroy, so the listener lives exactly as long as the
        // activity.
        HomeState.getInstance().addListener(modelListener);
    }

    @Override
    protected void onDestroy() {
        HomeState.getInstance().removeListener(modelListener);
        super.onDestroy();
    }

    @Override
    protected void setGlassPaneEnabled(boolean enabled) {
        super.setGlassPaneEnabled(enabled);
        // Turning the glass pane off closes the schedule screen.
        if (!enabled) {
            finish();
        }
    }


    @Override
    protected void onResume() {
        super.onResume();
        // finish() does not end this method, so the reload below still runs when the home state is
        // unavailable.
        if (!HomeState.getInstance().isAvailable()) {
            finish();
        }
        // Rebuilds on every resume so the list matches the model after returning from another
        // screen.
        listAdapter.reloadItems();
    }

    /**
     * Resolves a row to one thermostat room and opens its editor. For the grouped living row, it
     * uses the first listed room that the selected house holds as a thermostat. For a single-room
     * row, it uses that room if the house holds it. Header rows and rooms the house does not hold
     * open nothing.
     */
    private void openSchedule(ScheduleItem item) {
        Room thermostat = null;
        if (item.rooms != null) {
            for (Room room : item.rooms) {
                if (HouseManager.getInstance().getSelectedHouse().containsThermostat(room)) {
                    thermostat = room;
                    break;
                }
            }
        } else if (item.room != null) {
            if (HouseManager.getInstance().getSelectedHouse().containsThermostat(item.room)) {
                thermostat = item.room;
            }
        }
        if (thermostat != null) {
            // The id handed to the editor is taken from getId().
            int deviceId = thermostat.getId();
            Intent intent = new Intent(this, EditScheduleActivity.class);
            // The editor receives only the room's id, not the room object.
            EditScheduleActivity.putRoomId(intent, deviceId);
            startActivity(intent);
        }
    }

    /**
     * Sets up the edit-mode list. A drop moves the dragged item within dragAdapter, and the
     * controller starts drags from a row's drag handle and limits how high the floating row can
     * go.
     */
    private void initAnimations() {
        dragAdapter = new ScheduleDragAdapter(this);
        dragListView = new DragSortListView(this, null);
        DragSortListView.DropListener dl = new DragSortListView.DropListener() {
            @Override
            public void drop(int from, int to) {
                // A drop at the starting index changes nothing; otherwise remove then insert, e.g.
                // from 4 to 1 puts the item at 1 and shifts the rows that were at 1 to 3 down by
                // one.
                if (from != to) {
                    ScheduleItem item = dragAdapter.getItem(from);
                    dragAdapter.remove(item);
                    dragAdapter.insert(item, to);
                }

            }
        };
        dragListView.setDropListener(dl);
        dragListView.setAdapter(dragAdapter);

        DragSortController controller = new DragSortController(dragListView) {
            @Override
            public void onDragFloatView(View floatView, Point currentDragPoint, Point touchPoint) {
                // keep the float view below the first row of the list
                int currentFloat = currentDragPoint.y;
                // getChildAt(0) is the first row currently laid out, so on a scrolled list the
                // limit is the top visible row rather than item 0.
                int top = dragListView.getChildAt(0).getBottom();
                if (currentFloat < top) {
                    currentDragPoint.y = top;
                }
            }
        };
        // Drags start only from the view with id drag_handle inside a row.
        controller.setDragHandleId(R.id.drag_handle);
        controller.setDragInitMode(0);
        dragListView.setFloatViewManager(controller);
        dragListView.setOnTouchListener(controller);
        dragListView.setFloatAlpha(0.6f);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.menu_edit_action, menu);
        okMenuItem = menu.findItem(R.id.action_ok);
        editMenuItem = menu.findItem(R.id.action_edit);
        // The screen starts in read mode, so only the edit action is shown.
        okMenuItem.setVisible(false);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case android.R.id.home:
                finish();
                return true;

            case R.id.action_edit:
                // Rebuilds the drag list from the model on each entry, so it starts from the
                // rooms' stored zones and order.
                dragAdapter.reloadItems();
                // removeAllViews before addView keeps exactly one list in the pane.
                glassPane2.removeAllViews();
                glassPane2.addView(dragListView);
                editMenuItem.setVisible(false);
                okMenuItem.setVisible(true);
                return true;

            case R.id.action_ok:
                glassPane2.removeAllViews();
                glassPane2.addView(listView);
                okMenuItem.setVisible(false);
                editMenuItem.setVisible(true);
                // The order is read from dragAdapter, which still holds the dragged rows after the
                // swap back.
                saveRoomOrder();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Walks the edited list from top to bottom: a header sets the current zone, and each room
     * takes that zone as room type and its index among rooms as floor. Priority is not reset at
     * headers, e.g. Living, R1, R2, None, R3 gives R1 Living/0, R2 Living/1, R3 None/2. A room
     * placed above every header would get a null zone.
     */
    private void saveRoomOrder() {
        int size = dragAdapter.getCount();
        String zoneName = null;
        int priority = 0;

        House2<? extends Room> selectedHouse = HouseManager.getInstance().getSelectedHouse();
        // each room takes the zone of the nearest header above it and a running priority
        for (int position = 0; position < size; position++) {
            ScheduleItem item = dragAdapter.getItem(position);
            if (item.room != null) {
                Room room = item.room;
                // Only a room whose zone or priority differs is written. It is passed to
                // addThermostat again and the same values are copied into its settings as label
                // and mode.
                if (room.getFloor() != priority || !room.getRoomType().equals(zoneName)) {
                    room.setRoomType(zoneName);
                    room.setFloor(priority);
                    selectedHouse.addThermostat(room);
                    SettingsListener l = room.getSettings();
                    l.setLabel(zoneName);
                    l.setMode(priority);
                    Log.d("ScheduleActivity", "updateChangedRooms: " + room.getId() + "/" + room.getDescription() + "/" + priority
                            + "/" + zoneName + "(" + room.getFloor() + "/" + room.getRoomType() + ")");
                }
                priority++;
            } else {
                zoneName = item.zoneName;
            }
        }
        // Runs once after the loop, even when no room changed.
        selectedHouse.getSettings().onStopped();
        HomeState.getInstance().refresh();
    }

    /**
     * Read-mode adapter. Rooms without isLiving() become rows of their own, every isLiving() room
     * is folded into one grouped row, and each distinct room type gets a header.
     */
    private class ScheduleListAdapter extends ArrayAdapter<ScheduleItem> {

        /**
         * viewTypeZone is used for header rows, viewTypeRoom for single rooms and viewTypeHeader
         * for the grouped row; getViewTypeCount must stay at 3 to match.
         */
        private final int viewTypeZone = 0;
        private final int viewTypeRoom = 1;
        private final int viewTypeHeader = 2;

        public ScheduleListAdapter() {
            super(ScheduleActivity.this, R.layout.settings_list_item, new ArrayList<ScheduleItem>());
        }

        public void reloadItems() {
            List<ScheduleItem> items = new ArrayList<>();

            // Both item kinds are built from this one copy, so each room type present gets exactly
            // one header.
            List<Room> rooms = new ArrayList<>(HouseManager.getInstance().getSelectedHouse().getThermostats());
            items.addAll(buildRoomItems(rooms));
            items.addAll(buildZoneItems(rooms));

            // Same ordering as ScheduleItem.ITEM_ORDER, minus its clauses that lift single rooms
            // whose type is Living.
            Collections.sort(items, new Comparator<ScheduleItem>() {
                @Override
                public int compare(ScheduleItem lhs, ScheduleItem rhs) {
                    int result = 1;
                    if (lhs.zoneName != null && "Living".equals(lhs.zoneName)) {
                        result = -1;
                    } else if (rhs.zoneName != null && "Living".equals(rhs.zoneName)) {
                        result = 1;
                    } else if (lhs.rooms != null) { // living room
                        result = -1;
                    } else if (rhs.rooms != null) {
                        result = 1;
                    } else if (lhs.zoneName != null && rhs.zoneName == null) {
                        result = lhs.zoneName.compareTo(rhs.room.getRoomType());
                        if (result == 0) {
                            result = -1;
                        }
                    } else if (lhs.zoneName == null && rhs.zoneName != null) {
                        result = lhs.room.getRoomType().compareTo(rhs.zoneName);
                        if (result == 0) {
                            result = 1;
                        }
                    } else if (rhs.zoneName != null && lhs.zoneName != null) {
                        result = lhs.zoneName.compareTo(rhs.zoneName);
                    } else {
                        // Two rooms compare by type, then by floor, so the rooms of a type appear
                        // in their saved priority order.
                        result = lhs.room.getRoomType().compareTo(rhs.room.getRoomType());
                        if (result == 0) {
                            result = lhs.room.getFloor() - rhs.room.getFloor();
                        }
                    }

                    return result;
                }
            });

            // ArrayAdapter's clear and addAll notify the list by default, so no separate
            // notifyDataSetChanged call is needed.
            clear();
            addAll(items);
        }

        /**
         * Adds a header the first time each room type is seen; the scan does not stop at a match,
         * but it never adds a type twice. A null or empty list gives no headers.
         */
        private Collection<? extends ScheduleItem> buildZoneItems(List<Room> rooms) {
            List<ScheduleItem> zoneItems = new ArrayList<>();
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

        /**
         * The grouped item is added only when at least one isLiving() room exists; a house with
         * none shows only single-room rows.
         */
        private Collection<? extends ScheduleItem> buildRoomItems(List<Room> rooms) {
            List<ScheduleItem> roomItems = new ArrayList<>();
            List<Room> livingRooms = new ArrayList<>();
            if (rooms != null) {
                for (Room room : rooms) {
                    if (room.isLiving()) {
                        livingRooms.add(room);
                    } else {
                        roomItems.add(new ScheduleItem(room));
                    }
                }
            }

            if (!livingRooms.isEmpty()) {
                roomItems.add(new ScheduleItem(livingRooms));
            }
            return roomItems;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            ScheduleItem item = getItem(position);
            if (item.zoneName != null) {
                view = createGroupView(item.zoneName, view, parent);
            } else if (item.room != null) {
                view = createRoomView(item.room, view, parent);
            } else {
                view = createLivingZoneView(item.rooms, view, parent);
            }
            return view;
        }

        private View createRoomView(Room room, View view, ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.settings_list_item, parent, false);
            TextView textView = view.findViewById(R.id.textView);
            textView.setText(room.getDescription());

            return view;
        }

        private View createLivingZoneView(List<Room> rooms, View view, ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            LinearLayout linearLayout = (LinearLayout) inflater.inflate(R.layout.schedule_livingzone_room_list, parent, false);
            // Sorts the grouped item's own list in place by floor, so its stored order changes
            // when the row is bound.
            Collections.sort(rooms, new Comparator<Room>() {
                @Override
                public int compare(Room o1, Room o2) {
                    return o1.getFloor() - o2.getFloor();
                }
            });
            for (Room room : rooms) {
                TextView textView = (TextView) inflater.inflate(R.layout.schedule_livingzone_room_text, linearLayout, false);
                textView.setText(room.getDescription());
                linearLayout.addView(textView);
            }

            return linearLayout;
        }

        private View createGroupView(String zoneName, View view, ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.settings_group_item, parent, false);
            TextView textView = view.findViewById(R.id.textView);
            // Living and None are fixed zone names shown with localized titles; any other type is
            // shown as stored.
            if ("Living".equals(zoneName)) {
                textView.setText(getResources().getString(R.string.schedule_living_room_header));
            } else if ("None".equals(zoneName)) {
                textView.setText(getResources().getString(R.string.individual_rooms));
            } else {
                textView.setText(zoneName);
            }
            // Header views are disabled, and openSchedule also ignores header items.
            view.setEnabled(false);
            return view;
        }

        @Override
        public int getViewTypeCount() {
            return 3;
        }

        @Override
        public int getItemViewType(int position) {
            // Must follow the same test order as getView: zone name first, then single room, else
            // the grouped row.
            return (getItem(position).zoneName != null) ? viewTypeZone : (getItem(position).room != null ? viewTypeRoom : viewTypeHeader);
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0, so ids cannot tell rows apart.
            return 0;
        }
    }
}
