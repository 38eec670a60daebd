/*
 * Shows the selected house's thermostat rooms in a ListView, grouped under room-type headings,
 * with a ScrollSelectorView on each row for its setpoint. RoomListAdapter rebuilds the rows from
 * HouseManager's selected house on HomeState Rooms events, but not while editing. The edit button
 * toggles edit mode, in which selectors accept touches. Every settled selector position is stored
 * in pendingValues. commitEdits writes those values into the rooms' settings on a second tap, or
 * when a 2-second timer expires; each scroll restarts that timer. Tapping a row opens the
 * individual room screen or the status screen.
 */
package com.obronex.cumulus.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obronex.cumulus.app.MainActivity;
import com.obronex.cumulus.app.StatusActivity;
import com.obronex.cumulus.app.individualroom.IndividualRoomActivity;
import com.obronex.cumulus.connect.ConnectManager;
import com.obronex.cumulus.mapping.DominionRequest;
import com.obronex.cumulus.model.House2;
import com.obronex.cumulus.model.HouseManager;
import com.obronex.cumulus.model.HouseMode;
import com.obronex.cumulus.model.HomeState;
import com.obronex.cumulus.model.RawMode;
import com.obronex.cumulus.model.Room;
import com.obronex.cumulus.status.Connectable;
import com.obronex.cumulus.status.ModeFlags;
import com.obronex.cumulus.status.Statistics;
import com.obronex.dna.icon.R;
import com.obronex.shared.view.KeyboardUtils;
import com.obronex.shared.view.ScrollSelectorView;
import com.obronex.shared.view.StateController;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RoomOverviewController implements HomeState.HomeStateListener {
    private final LayoutInflater inflater;
    private final ListView listView;
    private final RoomListAdapter adapter;
    private final Activity activity;
    /**
     * True only between enterEditMode and commitEdits. The touch listener, the selectors' state
     * controller and onEvent all read it when each event arrives, so flipping it changes the
     * behavior of rows that are already bound.
     */
    private boolean editing = false;
    /**
     * Holds the setpoints chosen during the current edit, one per room; a later settle for the
     * same room replaces the earlier value. commitEdits empties the map after sending the values,
     * and refresh empties it to discard them.
     */
    private Map<Room, Float> pendingValues = new HashMap<Room, Float>();

    public final View.OnTouchListener touchListener =
            new View.OnTouchListener() {

                // While not editing, returning true consumes the touch, so the selector never sees
                // it and cannot scroll. While editing, the parent ListView is told not to
                // intercept, so a drag moves the selector rather than the list, and returning
                // false lets the selector's own touch handling run.
                @Override
                public boolean onTouch(View v, MotionEvent ev) {
                    if (editing) {
                        v.getParent().requestDisallowInterceptTouchEvent(true);
                        return false;
                    }
                    return true;
                }
            };

    private StateController stateController =
            new StateController() {
                // Given only to rows with an active selector. The selector asks it whether
                // scrolling is allowed and reports each scroll start; every scroll start pushes
                // the auto-commit 2 seconds further out.
                @Override
                public boolean isInteractive() {
                    return editing;
                }

                @Override
                public void onScrollStarted() {
                    resetAutoCommitTimer();
                }
            };

    /**
     * Posted on editButton by resetAutoCommitTimer, so it runs on the UI thread that owns the list
     * and the edit state.
     */
    private Runnable commitRunnable = new Runnable() {
        @Override
        public void run() {
            commitEdits();
        }
    };
    private final ImageButton editButton;

    public RoomOverviewController(MainActivity a, View v) {
        activity = a;
        listView = (ListView) v.findViewById(R.id.roomoverview_listview);
        adapter = new RoomListAdapter();
        listView.setAdapter(adapter);
        // Taken from the list's context and used by every bind method to create row views.
        inflater = (LayoutInflater) listView.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // This registration with the HomeState singleton lasts until unregister is called.
        HomeState.getInstance().addListener(this);

        editButton = (ImageButton)v.findViewById(R.id.roomoverview_edit_button);
        editButton.setImageDrawable(activity.getResources().getDrawable(R.drawable.ic_edit));
        editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (editing) {
                    commitEdits();
                } else {
                    enterEditMode();
                }
            }
        });
        // editing is still false here, so this call changes nothing; the first rebuildItems fills
        // the list from the currently selected house.
        commitEdits();
        adapter.rebuildItems();
    }

    /**
     * Ensures that the displayed data is re-obtained from the model components.
     */
    public void refresh() {
        // Clearing pendingValues first makes the following commitEdits leave edit mode without
        // sending anything, so edits in progress are dropped rather than applied.
        pendingValues.clear();
        commitEdits();
        // After the cached HomeState items are cleared, the rows are rebuilt from whatever the
        // model now holds.
        HomeState.getInstance().clearItems();
        adapter.rebuildItems();
    }

    @Override
    public void onEvent(HomeState.HomeStateListener.Event event) {
        if (event == Event.Rooms) {
            Log.d("RoomOverviewController", "modelUpdated: " + event);
            // A rebuild calls notifyDataSetChanged, which rebinds rows and resets each selector to
            // the room's stored offset. Rooms updates are therefore ignored during an edit.
            // commitEdits does not rebuild on its own.
            if (!editing) {
               adapter.rebuildItems();
            }
        } else if ( event ==  HomeState.HomeStateListener.Event.NO_CONNECTION ) {
            Log.d("RoomOverviewController", "modelUpdated: " + event);
            // A lost connection also discards any pending edits, through refresh.
            refresh();
        }
    }

    /**
     * Counterpart of the registration in the constructor; without this call the controller keeps
     * receiving HomeState events.
     */
    public void unregister() {
        HomeState.getInstance().removeListener(this);
    }

    private View bindRoomView(Room room, View view, ViewGroup parent) {
        // A recycled view is reused only if its root id shows it came from the room layout;
        // heading rows handed back by the ListView are replaced.
        if (view == null || view.getId() != R.id.roomoverview_room) {
            view = inflater.inflate(R.layout.roomoverview_room, parent, false);
        }
        // The tag carries the room to roomClickListener.
        view.setTag(room);

        Statistics statistics = null;
        if ( room instanceof Statistics)
            statistics = (Statistics) room;

        HouseManager houseManager = HouseManager.getInstance();
        House2 selectedHouse = houseManager.getSelectedHouse();

        boolean is_room_in_selected_house = selectedHouse.containsThermostat(room);

        boolean isOff = room.getMode() == RawMode.Off;
        // A room counts as loading in two cases. The first is when it is not off but has no
        // Statistics or no offset yet. The second is when it is not in the selected house at all.
        // For example, an Off room in the selected house is never loading, even without
        // statistics.
        boolean isLoading = ((!isOff) && (statistics == null || statistics.getOffset() == null)) || !is_room_in_selected_house;
        // True for a room that containsThermostat rejects but hasThermostat accepts; such a row
        // shows the status icon instead of a selector.
        boolean is_room_conntected_to_another_house = !is_room_in_selected_house && selectedHouse.hasThermostat(room);

        ImageView heatingView = (ImageView)view.findViewById(R.id.heating);
        ImageView coolingView = (ImageView)view.findViewById(R.id.cooling);
        ImageView openWindowView = (ImageView)view.findViewById(R.id.window_open);
        ImageView settingTempView = (ImageView)view.findViewById(R.id.temporary_setpoint);

        // 8 is View.GONE, so all four status icons start hidden, and only the non-loading branch
        // below can show them.
        int openWindowVisibility = 8;
        int heatingViewVisibility = 8;
        int coolingViewVisibility = 8;
        int settingTempViewVisibility = 8;

        if ( !isLoading ) {
            // Only ModeFlags rooms can show the heating or cooling icon; isCooling shows the
            // heating view and isVentilating the cooling view, never both.
            boolean hasOff = room instanceof ModeFlags;


            // Hide window open icon if not connected
            openWindowVisibility = room instanceof Connectable && ((Connectable) room).isConnected() ? View.VISIBLE : View.GONE;

            // See if room is heating or cooling
            if ((hasOff && ((ModeFlags) room).isCooling())) {
                // Heating
                heatingViewVisibility = View.VISIBLE;
            } else if ((hasOff && ((ModeFlags) room).isVentilating())) {
                // Cooling
                coolingViewVisibility = View.VISIBLE;
            }

            // The temporary setpoint icon marks rooms in AtHomeOverride mode.
            if (room.getMode() == RawMode.AtHomeOverride)
            {
                settingTempViewVisibility = View.VISIBLE;
            }

        }

        // Visibility is set on every bind, not only when an icon is shown, because recycled rows
        // may still carry icons from a previous room.
        heatingView.setVisibility(heatingViewVisibility);
        coolingView.setVisibility(coolingViewVisibility);
        openWindowView.setVisibility(openWindowVisibility);
        settingTempView.setVisibility(settingTempViewVisibility);

        // get the background and start the animation.
        if (heatingView.getVisibility() == View.VISIBLE) {
            // The layout must give these icons an AnimationDrawable background or the cast fails;
            // at most one animation is started per bind, since at most one icon is visible.
            AnimationDrawable background = (AnimationDrawable) heatingView.getBackground();
            background.start();
        } else if (coolingView.getVisibility() == View.VISIBLE) {
            AnimationDrawable background = (AnimationDrawable) coolingView.getBackground();
            background.start();
        }

        final ScrollSelectorView selector = (ScrollSelectorView) view.findViewById(R.id.adjustable_temp);
        selector.setGradientColor(activity.getResources().getColor(R.color.text_black));

        // hide the temp slider if it should not be visible
        // else set it visible and hide the status icon
        if (is_room_conntected_to_another_house) {
            RelativeLayout status_icon_view = (RelativeLayout) view.findViewById(R.id.status_icon);
            status_icon_view.setVisibility(View.VISIBLE);
            selector.setVisibility(View.GONE);
        }
        else{
            selector.setVisibility(View.VISIBLE);
            RelativeLayout status_icon_view = (RelativeLayout) view.findViewById(R.id.status_icon);
            status_icon_view.setVisibility(View.GONE);
        }

        // Initialize adapter
        boolean enabled = true;
            // Loading and Off rows get a disabled selector with no settled listener, so their
            // positions never reach pendingValues; the Off row's adapter shows the off text.
            if (isLoading) {
                selector.setAdapter(new TemperatureSpinnerAdapter());
                selector.setPositionSettledListener(null, 0);
                selector.setEnabled(false);
            } else if (isOff) {
                selector.setAdapter(new TemperatureSpinnerAdapter(activity.getString(R.string.room_overview_off)));
                selector.setPositionSettledListener(null, 0);
                selector.setEnabled(false);
            } else {
                // Reached only when isLoading is false and the mode is not Off. By the isLoading
                // rule, this means statistics and its offset are non-null for the calls below.
                selector.setStateController(stateController);
                selector.setEnabled(true);
                selector.setOnTouchListener(touchListener);
                selector.setAdapter(new TemperatureSpinnerAdapter2());
                selector.setPositionSettledListener(new ScrollSelectorView.PositionSettledListener() {
                    @Override
                    public void onPositionSettled(int index) {
                        ListAdapter adapter = selector.getAdapter();

                        // Out-of-range indexes are ignored. The null padding entries at both ends
                        // of TemperatureSpinnerAdapter2 yield a null temperature, which is
                        // skipped.
                        if (adapter != null && index >= 0 && index < adapter.getCount()) {
                            Double temp = (Double) adapter.getItem(index);
                            if (temp != null) {
                                float tempFloat = temp.floatValue();
                                Log.d("RoomOverviewController", "itemSelected: sendRoomAdjustRequest for room id " +  room.getId() + " to " + tempFloat);

                                // The value is only recorded here; commitEdits applies it later
                                // through sendSetpoint.
                                pendingValues.put(room, tempFloat);
                            }
                        }
                    }
                }, 0);

                // Set range
                TemperatureSpinnerAdapter2 adapter2 = (TemperatureSpinnerAdapter2) selector.getAdapter();
                // For example, getMedian 18.0 and getLast 19.0 give the entries null, 18.0, 18.5,
                // 19.0, null. The initial selection is then taken from indexOf of the room's
                // offset.
                adapter2.setRange(statistics.getMedian(), statistics.getLast());

                // Set initial value
                selector.setSelection(adapter2.indexOf(statistics.getOffset().doubleValue()));
            }

        // set Title
        final TextView titleView = (TextView) view.findViewById(R.id.title);
        titleView.setText(room.getDescription());

        // set current temperature
        TextView roomtempView = (TextView) view.findViewById(R.id.cur_temp);
        // Any getRange value at or below -273 is treated as no reading and shown as "---", and so
        // is every loading row.
        if ( !isLoading && statistics != null && statistics.getRange() > -273 ) {

            KeyboardUtils.setTemperature(roomtempView, statistics.getRange());
        } else {
            roomtempView.setText("---");
        }

        // One shared listener serves all rows, reading the room from the tag set above.
        view.setOnClickListener(roomClickListener);

        // The view is enabled only if the room is in the selected house or connected to another house
        view.setEnabled((is_room_in_selected_house || is_room_conntected_to_another_house) && enabled);

        return view;
    }

    private final View.OnClickListener roomClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view)
        {
            Room room = (Room)view.getTag(); // NOTE: The tag is a Room
            Intent myIntent;
            ConnectManager.getInstance();

            // Opens the individual room screen only when the room matches, by getId, a
            // thermostat of the selected house and hasThermostat is false. Every other case goes
            // to the status screen.
            if (isInRoomList(room) && !HouseManager.getInstance().getSelectedHouse().hasThermostat(room))
            {
                myIntent = new Intent(activity, IndividualRoomActivity.class);
                // The room is identified by getId. This is the same key that isInRoomList
                // compares.
                myIntent.putExtra("id", room.getId());
                activity.startActivity(myIntent);
            }
            else
            {
                myIntent = new Intent(activity, StatusActivity.class);
                activity.startActivity(myIntent);
            }
        }

        // Compares ids, not Room objects, against the selected house's thermostats; a null
        // thermostat list gives false.
        private boolean isInRoomList(Room m_room)
        {
            HouseManager houseManager = HouseManager.getInstance();
            House2 selectedHouse = houseManager.getSelectedHouse();

            List<Room> rooms = selectedHouse.getThermostats();

            if (rooms != null)
            {
                for (Room room : rooms)
                {
                    if (room.getId() == m_room.getId())
                    {
                        return true;
                    }
                }
            }

            return false;
        }
    };

    /**
     * Adapter position 0 always binds to this row, which is hidden, so the visible list starts
     * with the first zone or room.
     */
    private View bindOutdoorHeading(int position, View view, ViewGroup parent) {
        if (view == null || view.getId() != R.id.roomoverview_outdoorheading) {
            view = inflater.inflate(R.layout.roomoverview_outdoorheading, parent, false);
        }

        TextView outdoorTempView = (TextView) view.findViewById(R.id.outdoor_temp);
        // The outdoor heading is always hidden
        view.setVisibility(View.GONE);
        outdoorTempView.setVisibility(View.GONE);

        return view;
    }

    /**
     * The living zone uses its own layout and title. The view-id checks keep a recycled living
     * heading from being reused for another zone, and the reverse.
     */
    private View bindZoneHeading(String zone, View view, ViewGroup parent) {
        // An exact, case-sensitive match on "Living".
        boolean livingzone = "Living".equals(zone);

        if (livingzone) {
            if (view == null || view.getId() != R.id.roomoverview_livingzoneheading) {
                view  = inflater.inflate(R.layout.roomoverview_livingzoneheading, parent, false);
            }
        } else {
            if (view == null || view.getId() != R.id.roomoverview_otherzoneheading) {
                view  = inflater.inflate(R.layout.roomoverview_otherzoneheading, parent, false);
            }
        }
        TextView titleView = (TextView) view.findViewById(R.id.title);
        if (livingzone) {
            titleView.setText(R.string.living_zone);
        } else {
            titleView.setText(R.string.individual_rooms);
        }
        return view;
    }

    class RoomListAdapter extends BaseAdapter {
        /**
         * Holds one Item per room and one per distinct room type. List position p maps to items
         * index p - 1, because position 0 is the outdoor heading.
         */
        List<Item> items = new ArrayList<Item>();

        public void rebuildItems() {
            items.clear();

            final HouseManager houseManager = HouseManager.getInstance();
            final House2 selectedHouse = houseManager.getSelectedHouse();

            // With no selected house, the list stays empty apart from the hidden heading row, but
            // observers are still notified.
            if(selectedHouse != null) {

                // A null thermostat list passes through as null, which both build methods treat as
                // no rooms.
                List<Room> rooms = selectedHouse.getThermostats() == null ? null : Collections.unmodifiableList(selectedHouse.getThermostats());

                items.addAll(buildRoomItems(rooms));
                items.addAll(buildZoneItems(rooms));

                Collections.sort(items, new Comparator() {
                    @Override
                    public int compare(Object other1, Object other2) {
                        return compareItems((Item) other1, (Item) other2);
                    }

                    // Headings and rooms are ordered by room type. When a heading's name equals a
                    // room's type, the compare value 0 is forced to -1 or 1, so each heading comes
                    // before its rooms. Rooms of the same type are ordered by getFloor ascending;
                    // for example, floors 2 and 0 give 2 - 0 = 2, which puts floor 0 first.
                    int compareItems(Item one, Item two) {
                        int compareValue;
                        if (one.zoneName != null && two.zoneName == null) {
                            compareValue = one.zoneName.compareTo(two.room.getRoomType());
                            if (compareValue == 0) {
                                compareValue = -1;
                            }
                        } else if (one.zoneName == null && two.zoneName != null) {
                            compareValue = one.room.getRoomType().compareTo(two.zoneName);
                            if (compareValue == 0) {
                                compareValue = 1;
                            }
                        } else if (two.zoneName != null && one.zoneName != null) {
                            compareValue = one.zoneName.compareTo(two.zoneName);
                        } else {
                            compareValue = one.room.getRoomType().compareTo(two.room.getRoomType());
                            if (compareValue == 0) {
                                compareValue = one.room.getFloor() - two.room.getFloor();
                            }
                        }
                        return compareValue;
                    }
                });
            }

            notifyDataSetChanged();
        }

        /**
         * Adds one heading per distinct room type, in first-seen order. Each room scans the
         * headings built so far, so the cost grows with rooms times types.
         */
        private Collection<? extends Item> buildZoneItems(List<Room> rooms) {
            List<Item> list = new ArrayList<Item>();
            if (rooms != null) {
                for (Room room : rooms) {
                    boolean roomTypeInitialzed = false;
                    for (Item item : list) {
                        if (item.zoneName != null && item.zoneName.equals(room.getRoomType())) {
                            roomTypeInitialzed = true;
                        }
                    }
                    if (!roomTypeInitialzed) {
                        list.add(new Item(room.getRoomType()));
                    }
                }
            }
            return list;
        }

        private Collection<? extends Item> buildRoomItems(List<Room> rooms) {
            List<Item> list = new ArrayList<Item>();
            if (rooms != null) {
                for (Room r : rooms) {
                    list.add(new Item(r));
                }
            }
            return list;
        }

        @Override
        public int getCount() {
            // The extra row is the outdoor heading at position 0.
            return items.size() + 1;
        }

        @Override
        public Object getItem(int index) {
            // Position 0 has no backing item; getView handles it before ever calling this.
            return items.get(index - 1);
        }

        @Override
        public long getItemId(int index) {
            // Every id is 0, consistent with hasStableIds returning false.
            return 0;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            if (position == 0) {
                return bindOutdoorHeading(position, view, parent);
            }

            Item item = (Item) getItem(position);
            // A non-null zoneName marks a heading Item; otherwise the Item wraps a room.
            if (item.zoneName != null) {
                return bindZoneHeading(item.zoneName, view, parent);
            } else {
                return bindRoomView(item.room, view, parent);
            }
        }

        /**
         * Only one of the two fields is set, depending on which constructor built the Item.
         */
        class Item<T extends Room, HasTemperature> {
            private T room;
            private String zoneName;

            public Item(T room) {
                this.room = room;
            }

            public Item(String zoneName) {
                this.zoneName = zoneName;
            }
        }
    }

    /**
     * Removing before posting keeps at most one commit pending, and each call restarts the full
     * 2000 ms wait.
     */
    private void resetAutoCommitTimer() {
        editButton.removeCallbacks(commitRunnable);
        editButton.postDelayed(commitRunnable, 2000);
    }

    private void enterEditMode() {
        editing = true;
        editButton.setImageDrawable(activity.getResources().getDrawable(R.drawable.ic_action_done));
        resetAutoCommitTimer();

        // Redraws the visible rows under the new mode.
        listView.invalidateViews();
    }

    public void commitEdits() {
        // Does nothing outside edit mode. A timer that fires after a manual commit therefore finds
        // editing false and has no effect.
        if (editing) {
            if (!pendingValues.isEmpty()) {
                DominionRequest.getInstance();
                // Each stored value is sent once, then the map is cleared; with nothing pending,
                // the rows are only redrawn.
                for (Room room : pendingValues.keySet()) {
                    sendSetpoint(room, pendingValues.get(room));
                }
                pendingValues.clear();
            } else {
                listView.invalidateViews();
            }
            editing = false;
            editButton.setImageDrawable(activity.getResources().getDrawable(R.drawable.ic_edit));
        }
    }

    private void sendSetpoint(Room room, double value) {
        // The room's raw mode picks which HouseMode parameter receives the value. When fromMode
        // returns null, the value is dropped without notice. The Float taken from pendingValues is
        // widened to double on the way in.
        HouseMode mode = HouseMode.fromMode(room.getMode());
        if (mode != null) {
            room.getSettings().setParameter(mode, value);
        }
    }
}
