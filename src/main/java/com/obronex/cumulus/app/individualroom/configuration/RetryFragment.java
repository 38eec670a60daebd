/*
 * Shows the configuration retry screen: the inflated layout gets a bottom bar whose right button
 * reads retry, and its clicks go to the host activity, which must implement BottomBarListener.
 */
package com.obronex.cumulus.app.individualroom.configuration;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.obronex.cumulus.app.firstuse.setup.BottomBar;
import com.obronex.cumulus.app.firstuse.setup.BottomBarListener;
import com.obronex.dna.icon.R;

public class RetryFragment extends Fragment {

    /**
     * Set in onAttach, which runs before onCreateView, so the bar is built with the host activity
     * as its listener.
     */
    private BottomBarListener navigationListener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_configuration_retry, container, false);
        new BottomBar(rootView, navigationListener)
                .setRightText(R.string.retry);
        return rootView;
    }

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        // A host that does not implement the listener fails here, at attach time, with a message
        // naming it.
        try {
            navigationListener = (BottomBarListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement NavigationListener");
        }
    }
}
