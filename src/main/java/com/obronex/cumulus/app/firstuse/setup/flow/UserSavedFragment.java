/*
 * Shows a closing text from a string resource and a bottom bar whose state is restored from the
 * bundle given to newInstance. onAttach requires the host activity to implement BottomBarListener.
 * Because onAttach runs before onCreateView, the listener is set when the bar is built.
 */
package com.obronex.cumulus.app.firstuse.setup.flow;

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

/**
 * Success page at the end of the setup: a text and a bottom bar set up from the given bar state;
 * the bar reports straight to the host activity.
 */
public class UserSavedFragment extends Fragment {
    private BottomBarListener listener;

    /**
     * text is a string resource id, read back with getInt and passed to setText. barState is
     * stored unchanged and later handed to BottomBar.restoreState.
     */
    public static UserSavedFragment newInstance(Bundle barState, int text) {
        Bundle arguments = new Bundle();
        arguments.putBundle("barState", barState);
        arguments.putInt("text", text);
        UserSavedFragment fragment = new UserSavedFragment();
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_user_saved, container, false);
        ((TextView) root.findViewById(R.id.header_text)).setText(getArguments().getInt("text"));
        new BottomBar(root, listener).restoreState(getArguments().getBundle("barState"));
        return root;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host without BottomBarListener fails here with a message naming it, before any view is
        // made.
        try {
            listener = (BottomBarListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement NavigationListener");
        }
    }
}
