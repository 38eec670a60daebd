/*
 * Inflates the user-setup start layout and builds a BottomBar from it and the host activity.
 * onAttach casts the host to BottomBarListener, and the lifecycle runs it before onCreateView, so
 * the listener is ready when the bar is made. A host without that interface fails when the
 * fragment attaches.
 */
package com.obronex.cumulus.app.firstuse;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.obronex.cumulus.app.firstuse.setup.BottomBar;
import com.obronex.cumulus.app.firstuse.setup.BottomBarListener;
import com.obronex.dna.icon.R;

/**
 * Start screen of the user setup, with the setup bottom bar.
 */
public class UserSetupStartFragment extends Fragment {

    private BottomBarListener setupListener;

    /**
     * Arguments are an empty Bundle; nothing is passed in.
     */
    public static UserSetupStartFragment newInstance() {
        final Bundle args = new Bundle();
        final UserSetupStartFragment fragment = new UserSetupStartFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_user_setup_start, container, false);
        new BottomBar(view, setupListener);

        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            setupListener = (BottomBarListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context +
                    " must implement NavigationListener");
        }
    }
}
