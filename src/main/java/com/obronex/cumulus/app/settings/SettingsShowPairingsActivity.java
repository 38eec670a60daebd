/*
 * Lists the app's pairings from PairingInfo.loadPairings, drawing device entries as group headers
 * and the others as plain rows. When the selected house is online, tapping a plain row asks for
 * confirmation, then hides the row, adds it to pendingRemovals and shows an undo popup. Undo
 * empties that list and reloads. onStop calls revoke on each pending pairing and, if the
 * repository then reports no pairings, restarts into the first-use flow. When the house is
 * offline, rows do nothing on tap and the explanation text is hidden.
 */
package com.obronex.cumulus.app.settings;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.obronex.cumulus.app.firstuse.FirstUseActivity;
import com.obronex.cumulus.app.firstuse.setup.flow.DialogUtils;
import com.obronex.cumulus.home.storage.HomeManager;
import com.obronex.cumulus.model.House2;
import com.obronex.cumulus.model.HouseManager;
import com.obronex.cumulus.model.Marker;
import com.obronex.dna.icon.R;

import java.util.ArrayList;
import java.util.List;

public class SettingsShowPairingsActivity extends AppCompatActivity implements Marker {
    private PairingAdapter adapter;
    private PairingUndoPopup undoPopup;
    /**
     * Pairings confirmed for deletion but not yet revoked; emptied by undo, and by onStop after
     * revoking them.
     */
    private List<PairingInfo> pendingRemovals = new ArrayList<>();

    /**
     * Used only to load pairings, both at creation and on each refresh.
     */
    PairingInfo pairingsModel = new PairingInfo();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.settings_edit_locations);
        setTitle(R.string.settings_paired_devices);

        TextView riv = (TextView) findViewById(R.id.description_text);
        riv.setText(R.string.settings_edit_devices_explanation_android);

        undoPopup = new PairingUndoPopup();
        // Only builds the popup window; it stays hidden until showPopupAt, and onStop reads its
        // popupWindow.
        undoPopup.showPopup();


        ActionBar actionBar = getSupportActionBar();
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);

        final ListView listView = (ListView) findViewById(R.id.list);
        final List<PairingInfo> items = pairingsModel.loadPairings();

        // The adapter starts on a loaded list, and refreshList immediately clears that same list
        // and adds a fresh load.
        adapter = new PairingAdapter(items);
        refreshList();
        listView.setAdapter(adapter);
        House2 selectedHouse = HouseManager.getInstance().getSelectedHouse();
        // Deletion is offered only while the selected house is online; otherwise the text
        // explaining it is hidden.
        if (selectedHouse != null && selectedHouse.isOnline()) {
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                    final PairingInfo item = (PairingInfo) adapter.getItem(position);
                    if (item == null) {
                        return;
                    }
                    // Device rows act as headers and cannot be deleted.
                    if (item.isDevice()) {
                        return;
                    }

                    // The pairing for this device's own key is refused with a toast.
                    if (item.matchesLocalKey()) {
                        Toast.makeText(SettingsShowPairingsActivity.this, R.string.settings_paired_devices_error_cant_delete_self, Toast.LENGTH_SHORT)
                                .show();
                        return;
                    }

                    DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                // Only the positive button removes the row, and that removal only
                                // hides it until onStop revokes it. Any other button leaves the
                                // list as it was.
                                case DialogInterface.BUTTON_POSITIVE:
                                    pendingRemovals.add(item);
                                    adapter.remove(item);
                                    undoPopup.showPopupAt(listView.getWidth(), listView);
                            }

                        }
                    };

                    DialogUtils.showDialog(SettingsShowPairingsActivity.this,
                            -1,
                            getString(R.string.settings_paired_devices_dialog_header),
                            getString(R.string.settings_paired_devices_dialog_description),
                            getString(R.string.ok), listener);
                }
            });
        } else {
            riv.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int i = item.getItemId();
        if (i == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void deletePairing(PairingInfo item) {
        // The actual deletion; only restorePendingItems calls it, from onStop.
        item.revoke();
    }

    public void refreshList() {
        // Unlike the locations screen, this does not filter out pendingRemovals, so it is called
        // only where that list is empty: at creation and after undo clears it.
        adapter.clear();
        adapter.addAll(pairingsModel.loadPairings());
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Revoking happens before the pairing check, so the check sees the repository after those
        // revokes.
        dismissUndoPopup();

        restorePendingItems();
        openFirstUseIfNeeded();
    }

    private void openFirstUseIfNeeded() {
        // When no pairings remain, the first-use flow starts in a fresh task, and CLEAR_TASK
        // removes this activity's task.
        if (!HomeManager.getRepository().hasPairings()) {
            Intent intent = new Intent(this, FirstUseActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
        }
    }

    private void restorePendingItems() {
        for (PairingInfo item : pendingRemovals) {
            deletePairing(item);
        }
        pendingRemovals.clear();
    }

    /**
     * Undo bar for confirmed deletions. showPopup only builds the window, while showPopupAt
     * refreshes its texts from pendingRemovals and displays it.
     */
    class PairingUndoPopup {
        private PopupWindow popupWindow;
        private Button undoButton;
        private TextView messageText;
        private float density;

        public void showPopup() {
            LayoutInflater layoutInflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
            View popupView = layoutInflater.inflate(R.layout.undo_popup, null);

            undoButton = (Button)popupView.findViewById(R.id.undo);
            undoButton.setOnClickListener(new PairingUndoClickListener());

            this.messageText = (TextView) popupView.findViewById(R.id.text);

            // The last argument makes the popup non-focusable, so it does not take focus from the
            // list.
            popupWindow = new PopupWindow(popupView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,  false);
            popupWindow.setAnimationStyle(R.style.undo_fade_animation);

            density = getResources().getDisplayMetrics().density;
        }

        private void updateMessage() {
            String text = null;
            // More than one pending pairing uses the plural string with the count, and exactly one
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
            // Example: at density 3 the cap is 1200 px; a 1080 px list gives 972 px, which is
            // smaller and is used.
            undoPopup.popupWindow.setWidth(popupWidth);

            popupWindow.showAtLocation(view, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, (int)bottomOffset);
        }
    }

    public class PairingAdapter extends ArrayAdapter<PairingInfo> {

        /**
         * View type ids must lie in 0 to getViewTypeCount minus 1 for ListView's view recycling.
         */
        private final int VIEW_TYPE_GROUP = 0;
        private final int VIEW_TYPE_ITEM = 1;

        private final List<PairingInfo> items;

        public PairingAdapter(List<PairingInfo> items) {

            super(SettingsShowPairingsActivity.this, R.layout.settings_list_item, items);
            this.items = items;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Log.d("SettingsShowPairingsActivity", "getView: "+position);
            LayoutInflater inflater =
                    (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            // Each call inflates a fresh layout for the row's type and ignores any recycled view,
            // so the header and row layouts never mix.
            PairingInfo item = items.get(position);
            int viewType = getItemViewType(position);
            switch (viewType) {
                case VIEW_TYPE_GROUP:
                    convertView = inflater.inflate(R.layout.settings_group_item, parent, false);
                    break;
                case VIEW_TYPE_ITEM:
                    convertView = inflater.inflate(R.layout.settings_list_item, parent, false);
                    break;
            }
            TextView textView = (TextView) convertView.findViewById(R.id.textView);
            textView.setText(item.getName());
            return convertView;
        }

        @Override
        public int getItemViewType(int position) {
            PairingInfo item = getItem(position);
            // Device pairings become group headers and the rest become deletable rows.
            return item.isDevice() ? VIEW_TYPE_GROUP : VIEW_TYPE_ITEM;

        }

        @Override
        public int getViewTypeCount() {
            // Must match the number of distinct values that getItemViewType returns.
            return 2;
        }
    }

    /**
     * Nothing has been revoked yet, so clearing the pending list and reloading from PairingInfo
     * brings the hidden rows back.
     */
    private class PairingUndoClickListener implements View.OnClickListener {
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
