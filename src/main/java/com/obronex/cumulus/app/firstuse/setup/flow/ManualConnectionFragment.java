/*
 * Shows a fixed manual-connection screen whose bottom bar hides its right button and reports its
 * clicks directly to the host activity.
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

public class ManualConnectionFragment extends Fragment {

    private BottomBarListener navigationListener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View inflate = inflater.inflate(R.layout.fragment_manual_connection, container, false);

        // onAttach has already run by this point, so the listener handed to the bar is the
        // activity itself.
        final BottomBar setupHelper = new BottomBar(inflate, this.navigationListener);
        setupHelper.setRightVisible(false);

        return inflate;
    }

    @Override
    public void onAttach(final Context context) {
        super.onAttach(context);
        try {
            // The host must implement BottomBarListener; a failed cast is rethrown with the
            // context's name added.
            navigationListener = (BottomBarListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement NavigationListener");
        }
    }

}
