/*
 * Static error screen whose bottom bar is wired straight to the host activity, so its clicks never
 * pass through this fragment. A "showBack" argument set by newInstance controls whether the back
 * button is visible.
 */
package com.obronex.cumulus.app.firstuse.setup.flow;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.obronex.cumulus.app.firstuse.setup.BottomBar;
import com.obronex.cumulus.app.firstuse.setup.BottomBarListener;
import com.obronex.dna.icon.R;

public class ConnectionErrorC1Fragment extends Fragment {
    private BottomBarListener listener;

    public static ConnectionErrorC1Fragment newInstance(boolean showBack) {
        Bundle arguments = new Bundle();
        arguments.putBoolean("showBack", showBack);
        ConnectionErrorC1Fragment fragment = new ConnectionErrorC1Fragment();
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_connection_error_c1, container, false);
        // Needs the arguments set by newInstance; a fragment created any other way has none, and
        // this lookup throws a NullPointerException.
        boolean showBack = getArguments().getBoolean("showBack");
        // listener is already set here because onAttach runs before onCreateView.
        new BottomBar(root, listener).setLeftVisible(showBack);
        return root;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            listener = (BottomBarListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement NavigationListener");
        }
    }
}
