/*
 * Shows an editable, name-sorted list of settings items whose source depends on the EDIT_TYPE
 * extra in the launching intent: rooms for EDIT_ROOMS, and devices for EDIT_THERMOSTATS and
 * SHOW_PAIRINGS. Swiping rows away moves them into pendingRemovals and shows an undo popup. Undo
 * empties that list and rebuilds from the provider, while onStop hands each still-pending item to
 * the provider's remove and then empties it. Tapping a row may open the rename dialog, whose save
 * calls back into refreshList. For room editing on a Thermostat house, the thermostat's selection
 * callback sets selectedIndex so that the matching row is drawn highlighted.
 */
package com.obronex.cumulus.app.settings;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.obronex.cumulus.app.firstuse.FirstUseActivity;
import com.obronex.cumulus.home.storage.HomeManager;
import com.obronex.cumulus.model.House2;
import com.obronex.cumulus.model.HouseManager;
import com.obronex.cumulus.model.Marker;
import com.obronex.cumulus.model.Thermostat;
import com.obronex.dna.icon.R;
import com.obronex.shared.view.ListSwipeTouchListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Activity which displays editable list of room names.
 */
public class SettingsEditLocationsActivity extends AppCompatActivity implements RenameDialog.RenameListener, Marker {
    /**
     * Values read from the EDIT_TYPE int extra in onCreate; an absent extra reads as 0, which
     * onCreate rejects with an exception.
     */
    public static final int EDIT_ROOMS = 1;
    public static final int EDIT_THERMOSTATS = 2;
    public static final int SHOW_PAIRINGS = 3;
    public static final String EDIT_TYPE = "edit_type";
    private ListManager itemProvider;
    /**
     * Gets this activity in both constructor arguments; the activity implements
     * RenameDialog.RenameListener, and its onSaved here rebuilds the list.
     */
    private RenameDialog selectionHandler = new RenameDialog(this, this);
    private LocationAdapter locationAdapter;
    private LocationUndoPopup undoPopup;
    /**
     * Items swiped out but not yet handed to the provider. refreshList keeps them hidden, undo
     * drops them from this list, and onStop removes them through the provider.
     */
    private List<SettingsItem> pendingRemovals = new ArrayList<>();
    private int editType = 0;
    /**
     * Index of the thermostat entry to highlight, or -1 for none; set by the thermostat listener
     * and compared in getView against ThermostatEntry.getIndex.
     */
    private int selectedIndex = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.settings_edit_locations);

        // Only builds the popup window; it stays hidden until showPopupAt runs after a swipe. It
        // must exist from onCreate on, because dismissUndoPopup in onStop reads its popupWindow.
        undoPopup = new LocationUndoPopup();
        undoPopup.showPopup();

        // getInt yields 0 when the extra is missing, which the next branch turns into an
        // exception.
        editType = getIntent().getExtras().getInt(EDIT_TYPE);
        if (editType == 0) {
            throw new RuntimeException("No edit type was found");
        } else if (editType == EDIT_ROOMS) {
            House2 selectedHouse = HouseManager.getInstance().getSelectedHouse();
            // Only a Thermostat house offers a selection callback, and onStop sets it back to
            // null. The callback may arrive before the adapter exists; refreshList ignores it
            // then.
            if (selectedHouse instanceof Thermostat) {
                ((Thermostat) selectedHouse).setListener(new Thermostat.Listener() {
                    @Override
                    public void onSelected(int index) {
                        selectedIndex = index;
                        refreshList();
                    }
                });
            }

            setTitle(R.string.settings_edit_locations);

            itemProvider = new ThermostatEntry.ThermostatManager();
        } else if (editType == EDIT_THERMOSTATS) {
            setTitle(R.string.settings_edit_houses);
            // EDIT_THERMOSTATS and SHOW_PAIRINGS share the same device provider and differ only in
            // the title.
            itemProvider = new DeviceEntry.DeviceManager();
        } else if (editType == SHOW_PAIRINGS) {
            setTitle(R.string.settings_paired_devices);
            itemProvider = new DeviceEntry.DeviceManager();
        }

        ActionBar actionBar = getSupportActionBar();
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);

        TextView description = (TextView) findViewById(R.id.description_text);
        // canEdit decides both this explanation text and, further down, whether swipe-to-delete is
        // installed.
        description.setText(itemProvider.canEdit()
                ? R.string.settings_edit_location_explanation_android
                : R.string.settings_edit_location_rename);

        ListView listView = (ListView) findViewById(R.id.list);
        // Starts empty; refreshList fills it from the provider before the ListView receives it.
        locationAdapter = new LocationAdapter(new ArrayList<SettingsItem>());

        refreshList();

        listView.setAdapter(locationAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                SettingsItem item = (SettingsItem) locationAdapter.getItem(position);
                // The rename dialog opens only when the provider reports canAdd; the highlight
                // check below runs either way.
                if (itemProvider.canAdd()) {
                    selectionHandler.showRenameDialog(item);
                }

                // Tapping the highlighted thermostat row clears the highlight. The row keeps its
                // red style until rows are next drawn, for example after refreshList.
                if ((item instanceof ThermostatEntry) && ((ThermostatEntry) item).getIndex() == selectedIndex) {
                    selectedIndex = -1;
                }
            }
        });

        if (itemProvider.canEdit()) {
            ListSwipeTouchListener touchListener =
                    new ListSwipeTouchListener(listView, new ListSwipeTouchListener.SwipeCallbacks() {
                        @Override
                        public void onSwipe(ListView swipedList, int[] reverseSortedPositions) {
                            // Positions arrive highest first, so removing one item does not shift
                            // the positions still to be read. Example: {5, 2} removes row 5 and
                            // then row 2; in ascending order row 2 would go first and 5 would then
                            // point at the former row 6.
                            for (int position : reverseSortedPositions) {
                                SettingsItem item = (SettingsItem) locationAdapter.getItem(position);
                                pendingRemovals.add(item);
                                locationAdapter.remove(item);
                            }

                            // The message and button label count every pending item, including
                            // earlier swipes that have been neither undone nor committed.
                            undoPopup.showPopupAt(listView.getWidth(), listView);
                        }

                        @Override
                        public boolean canSwipe(int position) {
                            // Every row may be swiped away.
                            return true;
                        }
                    });
            listView.setOnTouchListener(touchListener);
            listView.setOnScrollListener(touchListener.getScrollListener());
        }
    }

    /**
     * Commits one removal through the provider; only restorePendingItems calls it.
     */
    private void removeItem(SettingsItem item) {
        itemProvider.remove(item);
    }

    public void refreshList() {
        // The thermostat listener is registered in onCreate before the adapter is created, so a
        // callback at that point is ignored here.
        if (locationAdapter == null) {
            return;
        }

        // Always rebuilds from the provider, leaving out items still pending removal until they
        // are committed or undone.
        locationAdapter.clear();
        locationAdapter.addAll(itemProvider.list());
        for (SettingsItem item : pendingRemovals) {
            locationAdapter.remove(item);
        }
        // Re-sorts after the additions and removals, because addAll appends the items in the
        // provider's order.
        locationAdapter.sort(locationAdapter.nameOrder);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

    	boolean result = super.onCreateOptionsMenu(menu);

    	House2 house = HouseManager.getInstance().getSelectedHouse();
    	// Without a Thermostat house, the menu is left as super built it.
    	if (!(house instanceof Thermostat)) {
    		return result;	
    	}
        // Only room editing gets the info action, and selecting it opens the rename help screen.
        if (editType == EDIT_ROOMS) {
        	getMenuInflater().inflate(R.menu.menu_info, menu);
        	return true;
        }
        return true;
    }

    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Up navigation just finishes; the following onStop then commits the pending
                // removals.
                finish();
                return true;

            case R.id.action_info:
                showRenameHelp();
                return true;
            
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onSaved() {
        // A saved rename rebuilds the list, so the new label is sorted into place.
        refreshList();
    }

    @Override
    
    public void onCancelled() {
    }
    
    private void showRenameHelp() {
        Intent intent = new Intent(this, DnaRoomRenameHelpActivity.class);
        startActivity(intent);
    }

    @Override
    protected void onStop() {
        super.onStop();

        // The popup is dismissed first and the pending removals are committed next, so the pairing
        // check afterwards runs after the provider has processed them.
        dismissUndoPopup();

        restorePendingItems();
        openFirstUseIfNeeded();
        
        House2 house = HouseManager.getInstance().getSelectedHouse();
        if (house instanceof Thermostat) {
            ((Thermostat) house).setListener(null);
        }
    }

    private void openFirstUseIfNeeded() {
        // When no pairings remain, the first-use flow is started in a fresh task. NEW_TASK
        // combined with CLEAR_TASK clears the current task's activities, this one included.
        if (!HomeManager.getRepository().hasPairings()) {
            Intent intent = new Intent(this, FirstUseActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
        }
    }

    private void restorePendingItems() {
        for (SettingsItem item : pendingRemovals) {
            removeItem(item);
        }
        pendingRemovals.clear();
    }

    /**
     * Undo bar for swiped rows. showPopup only builds the window, while showPopupAt refreshes its
     * texts from pendingRemovals and displays it.
     */
    class LocationUndoPopup {
        private PopupWindow popupWindow;
        private Button undoButton;
        private TextView messageText;
        private float density;

        public void showPopup() {
            LayoutInflater layoutInflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
            View popupView = layoutInflater.inflate(R.layout.undo_popup, null);

            undoButton = (Button)popupView.findViewById(R.id.undo);
            undoButton.setOnClickListener(new LocationUndoClickListener());

            this.messageText = (TextView) popupView.findViewById(R.id.text);

            // The last argument makes the popup non-focusable, so it does not take focus from the
            // list behind it.
            popupWindow = new PopupWindow(popupView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,  false);
            popupWindow.setAnimationStyle(R.style.undo_fade_animation);

            // Kept so that showPopupAt can turn the 400 dp width cap into pixels.
            density = getResources().getDisplayMetrics().density;
        }

        private void updateMessage() {
            String text = null;
            // More than one pending item uses the plural string with the count, and exactly one
            // uses the singular; with zero the text is set to null.
            if (pendingRemovals.size() > 1) {
                text = getResources().getString(R.string.settings_edit_location_pairings_deleted, pendingRemovals.size());

            } else if (pendingRemovals.size() >= 1) {
                text = getResources().getString(R.string.settings_edit_location_pairing_deleted);
            }
            messageText.setText(text);
        }

        private void updateUndoLabel() {
            String text;
            if (pendingRemovals.size() > 1) {
                text = getResources().getString(R.string.undo_all);
            } else {
                text = getResources().getString(R.string.undo);
            }

            undoButton.setText(text);
        }

        public void showPopupAt(int width, View view) {
            updateUndoLabel();
            updateMessage();

            float bottomOffset = getResources().getDimension(R.dimen.undo_bottom_offset);

            //Set the proper popup width depending on the available screen width
            int popupWidth = (int)Math.min(density*400, width * 0.9f);
            // Example: at density 2 with a 1080 px list, the cap is 800 and 90% is 972, so the
            // popup is 800 px wide; on a 600 px list it is 540 px.
            undoPopup.popupWindow.setWidth(popupWidth);

            // Shown in the list's window, centred at the bottom and lifted by the
            // undo_bottom_offset dimension.
            popupWindow.showAtLocation(view, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, (int)bottomOffset);
        }
    }

    /**
     * Draws each SettingsItem label in its own row and marks the selected thermostat entry.
     */
    public class LocationAdapter extends ArrayAdapter<SettingsItem> {

        /**
         * The same list handed to ArrayAdapter, which edits it on clear, addAll, remove and sort,
         * so getView always reads the current rows.
         */
        private final ArrayList<SettingsItem> items;

        /**
         * Orders by label, ignoring case. A null label on either side sorts the left item after the
         * right one. refreshList sorts with it after each reload.
         */
        final Comparator nameOrder = new Comparator() {
            @Override
            public int compare(Object lhs, Object rhs) {
                return compareByName((SettingsItem) lhs, (SettingsItem) rhs);
            }

            public int compareByName(SettingsItem lhs, SettingsItem rhs) {
                String nameA = lhs.getLabel();
                String nameB = rhs.getLabel();

                if (nameA != null && nameB != null)
                    return nameA.compareToIgnoreCase(nameB);
                else
                    return 1;
            }
        };

        public LocationAdapter(ArrayList<SettingsItem> items) {

            super(SettingsEditLocationsActivity.this, R.layout.settings_list_item, items);
            // In onCreate the list passed in is empty, so the visible order comes from the sort in
            // refreshList.
            Collections.sort(items, nameOrder);

            this.items = items;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            LayoutInflater inflater =
                (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            SettingsItem item = items.get(position);
            // A fresh row is inflated on every call and convertView is never reused, so red bold
            // styling from a previously highlighted row cannot carry over.
            View rowView = inflater.inflate(R.layout.settings_list_item, parent, false);
            TextView textView = (TextView) rowView.findViewById(R.id.textView);
            textView.setText(item.getLabel());
            
            // The selected thermostat's row is drawn in red and bold.
            if (item instanceof ThermostatEntry && ((ThermostatEntry) item).getIndex() == selectedIndex) {
                textView.setTextColor(ContextCompat.getColor(SettingsEditLocationsActivity.this, R.color.active_red));
                textView.setTypeface(textView.getTypeface(), Typeface.BOLD);
            }
            
            return rowView;
        }
    }

    /**
     * Undo discards pending removals without telling the provider. Because nothing was removed
     * there, refreshList brings the rows back.
     */
    private class LocationUndoClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            //Remove all pending items
            pendingRemovals.clear();

            //Refresh list when the pending items have been restored
            refreshList();

            //Dismiss popup
            if (undoPopup.popupWindow.isShowing()) {
                undoPopup.popupWindow.dismiss();
            }
        }
    }

    /**
     * Called from onStop; it dismisses the popup only when it is showing.
     */
    public void dismissUndoPopup() {
        if (undoPopup.popupWindow.isShowing()) {
            undoPopup.popupWindow.dismiss();
        }
    }
}
