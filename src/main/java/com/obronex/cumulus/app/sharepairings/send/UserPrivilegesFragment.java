/*
 * Asks whether the receiving user may edit the house's users and reports the answer to the host
 * activity. The bottom bar takes this fragment as its listener, so a right-button click arrives
 * here and counts as yes; the help button counts as no. Both answers call setHouseEditUsers, which
 * in SendPairingsActivity stores the flag and starts pairing. The left button is passed on to the
 * host's own onLeftClick.
 */
package com.obronex.cumulus.app.sharepairings.send;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.obronex.cumulus.app.firstuse.setup.BottomBar;
import com.obronex.cumulus.app.firstuse.setup.BottomBarListener;
import com.obronex.dna.icon.R;

public class UserPrivilegesFragment extends Fragment implements BottomBarListener {
    private BottomBarListener navigationListener;
    private HouseEditUsersListener houseEditUsersListener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View layout = inflater.inflate(R.layout.fragment_user_privileges, container, false);

        // Instantiate and add the BottomBar to the current view
        new BottomBar(layout, this)
                .setRightText(R.string.yes)
                .setHelpText(R.string.no)
                .setHelpAction(new Runnable() {
                    @Override
                    public void run() {
                        houseEditUsersListener.setHouseEditUsers(false);
                    }
                });
        return layout;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            navigationListener = (BottomBarListener) context;
            // Both casts must succeed, so the host has to implement BottomBarListener and
            // HouseEditUsersListener; if either fails, the ClassCastException below is raised.
            houseEditUsersListener = (HouseEditUsersListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context + " must implement NavigationListener and TechnicianSetupListener");
        }
    }

    @Override
    public void onRightClick() {
        houseEditUsersListener.setHouseEditUsers(true);
    }

    @Override
    public void onLeftClick() {
        // Forwarded so the host decides what happens; SendPairingsActivity treats it as back.
        navigationListener.onLeftClick();
    }
}
