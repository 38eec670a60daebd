/*
 * Lets the user choose between a new installation and replacing an existing one, and passes the
 * choice to the host activity as a HouseChoiceListener.HouseType. onAttach requires the activity
 * to implement both BottomBarListener and HouseChoiceListener and stores it under both types.
 * onCreateView makes this fragment the click handler of the two text buttons. onClick maps the
 * tapped view's id to NEW or EXISTING.
 */
package com.obronex.cumulus.app.firstuse.setup.screens;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obronex.cumulus.app.firstuse.setup.BottomBarListener;
import com.obronex.cumulus.app.firstuse.setup.HouseChoiceListener;
import com.obronex.cumulus.app.sharepairings.receive.ReceivePairingsActivity;
import com.obronex.dna.icon.R;

/**
 * Select new or replace installation type.
 */
public class NewOrReplaceFragment extends android.support.v4.app.Fragment implements View.OnClickListener {
    private HouseChoiceListener listener;
    private BottomBarListener navigationListener;

    private TextView newThermostatButton;
    private TextView replaceButton;
    private TextView receiveButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_new_or_replace, container, false);

        newThermostatButton = (TextView) view.findViewById(R.id.new_thermostat);
        newThermostatButton.setOnClickListener(this);

        replaceButton = (TextView) view.findViewById(R.id.replace);
        replaceButton.setOnClickListener(this);

        return view;
    }



    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // Both casts share one try block, so a host that lacks either interface gets the same
            // ClassCastException.
            navigationListener = (BottomBarListener) context;
            listener = (HouseChoiceListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context +
                    " must implement NavigationListener and TechnicianSetupListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onClick(View v) {
        // The branches are tested in order; the first button whose id matches decides which house
        // type is reported.
        if (v.getId() == newThermostatButton.getId()) {
            listener.onHouseTypeChosen(HouseChoiceListener.HouseType.NEW);
        } else if (v.getId() == replaceButton.getId()) {
            listener.onHouseTypeChosen(HouseChoiceListener.HouseType.EXISTING);
        } else if (v.getId() == receiveButton.getId()) {
            startActivity(new Intent(getActivity(), ReceivePairingsActivity.class));

        }
    }
}
