/*
 * Shows the configuration success screen by reusing the phase-one setup-complete layout. It swaps
 * in the configuration success text and gives the bottom bar only a right button, labelled to
 * continue, whose clicks go to the host activity as a BottomBarListener.
 */
package com.obronex.cumulus.app.individualroom.configuration;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obronex.cumulus.app.firstuse.setup.BottomBar;
import com.obronex.cumulus.app.firstuse.setup.BottomBarListener;
import com.obronex.dna.icon.R;

public class SetupCompleteFragment extends Fragment {

    /**
     * Filled from the host in onAttach before onCreateView reads it.
     */
    private BottomBarListener navigationListener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_phase_one_setup_complete, container, false);
        ((TextView) rootView.findViewById(R.id.succes_text)).setText(R.string.configuration_success);
        // The left button is hidden, so from here the user can only move forward.
        new BottomBar(rootView, navigationListener)
                .setLeftVisible(false)
                .setRightText(R.string.configuration_success_continue);
        return rootView;
    }

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        try {
            navigationListener = (BottomBarListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement NavigationListener");
        }
    }
}
