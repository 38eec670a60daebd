/*
 * Shows one thermostat room of the selected house in a fragment container, picking the room by the
 * int extra "id". If that room cannot be found in the selected house, the activity closes itself
 * and opens setup in its place. On first creation it places a single IndividualRoomFragment.
 */
package com.obronex.cumulus.app.individualroom;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;

import com.obronex.cumulus.app.SpinnerActivity;
import com.obronex.cumulus.app.firstuse.setup.flow.SetupNavigator;
import com.obronex.cumulus.model.HouseManager;
import com.obronex.cumulus.model.Marker;
import com.obronex.cumulus.model.Room;
import com.obronex.dna.icon.R;

public class IndividualRoomActivity extends SpinnerActivity implements Marker {
    private int roomId;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        // getExtras() is null when the intent carries no extras, and the call then throws; with
        // extras but no "id" key, getInt gives 0.
        roomId = getIntent().getExtras().getInt("id");
        super.onCreate(savedInstanceState);

        Room room = initAnimations();

        // The layout is set first: it creates the connection handler that onDestroy releases.
        setContentView(R.layout.activity_individual_room);
        if (room == null || !HouseManager.getInstance().getSelectedHouse().containsThermostat(room)) {
            exitToSetup();
            return;
        }

        // After a restart the fragment manager restores the earlier fragment, so this runs only on
        // first creation, which keeps the restored one from being replaced.
        if (savedInstanceState == null) {
            showFragment(new IndividualRoomFragment(), false);
        }
    }

    /**
     * The tag is the fragment's toString(). With single set, the replace also goes on the back
     * stack so Back returns to the previous fragment. commitAllowingStateLoss keeps the commit
     * from throwing if state was already saved.
     */
    protected void showFragment(Fragment fragment, boolean single) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

        String tag = fragment.toString();
        transaction.replace(R.id.container, fragment, tag).setTransition(0);
        if (single) {
            transaction.addToBackStack(tag);
        }
        transaction.commitAllowingStateLoss();
    }

    /**
     * Gives the room only when the house returns it for roomId and also reports containing it; in
     * every other case it returns null, which onCreate treats as a reason to leave.
     */
    Room initAnimations() {
        Room room = HouseManager.getInstance().getSelectedHouse().getThermostat(roomId);
        if (room != null && HouseManager.getInstance().getSelectedHouse().containsThermostat(room)) {
            return room;
        } else {
            return null;
        }
    }

    /**
     * Closes this screen first, so setup takes its place rather than stacking on top of it.
     */
    private void exitToSetup() {
        finish();
        SetupNavigator.openSetup(this);
    }
}
