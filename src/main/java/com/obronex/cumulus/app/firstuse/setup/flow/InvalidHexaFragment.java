/*
 * Shows a fixed screen whose bottom bar has its right button hidden and sends its clicks straight
 * to the host activity.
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

public class InvalidHexaFragment extends Fragment {

    private BottomBarListener navigationListener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View inflate = inflater.inflate(R.layout.fragment_invalid_hexa, container, false);

        // This relies on onAttach having already stored the activity as the listener; the fragment
        // adds no click handling of its own.
        final BottomBar setupHelper = new BottomBar(inflate, this.navigationListener);
        setupHelper.setRightVisible(false);

        return inflate;
    }

    @Override
    public void onAttach(final Context context) {
        super.onAttach(context);
        try {
            // The host must implement BottomBarListener; a failed cast is rethrown with the
            // context's name.
            navigationListener = (BottomBarListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement NavigationListener");
        }
    }

}
