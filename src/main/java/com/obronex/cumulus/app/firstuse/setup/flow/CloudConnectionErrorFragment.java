/*
 * Shows a menu of cloud-connection error choices and reports the one tapped to the host activity
 * as an ErrorType event. The activity is cast to ErrorListener in onAttach, before the view
 * exists, so clicks find a listener. An activity without that interface makes attaching throw.
 */
package com.obronex.cumulus.app.firstuse.setup.flow;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.obronex.cumulus.app.firstuse.setup.ErrorListener;
import com.obronex.cumulus.app.firstuse.setup.ErrorListener.ErrorType;
import com.obronex.dna.icon.R;

public class CloudConnectionErrorFragment extends Fragment implements View.OnClickListener {
    private ErrorListener navigationListener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_cloud_connection_error, container, false);

        // All four views share this fragment as their click listener, and onClick tells them apart
        // by view id.
        root.findViewById(R.id.error_c1).setOnClickListener(this);
        root.findViewById(R.id.error_c2).setOnClickListener(this);
        root.findViewById(R.id.error_c3).setOnClickListener(this);
        root.findViewById(R.id.error_other).setOnClickListener(this);

        return root;
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            navigationListener = (ErrorListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement NavigationListener");
        }
    }

    @Override
    public void onClick(View v) {
        // Each id maps to exactly one ErrorType; clicks from any other view fall through the
        // switch and do nothing.
        switch (v.getId()) {
            case R.id.error_c1:
                navigationListener.onEvent(ErrorType.C1);
                break;
            case R.id.error_c2:
                navigationListener.onEvent(ErrorType.C2);
                break;
            case R.id.error_c3:
                navigationListener.onEvent(ErrorType.C3);
                break;
            case R.id.error_other:
                navigationListener.onEvent(ErrorType.OTHER_ERROR);
                break;
        }
    }
}
