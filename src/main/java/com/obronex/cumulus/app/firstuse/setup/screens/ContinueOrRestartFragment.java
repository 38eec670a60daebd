/*
 * Shows a restart button and a continue button and reports the user's pick to the host activity,
 * which must implement HouseChoiceListener. onAttach stores the activity as the listener,
 * onCreateView makes this fragment the click handler of both buttons, and onClick sends RESTART or
 * CONTINUE through listener.onEvent.
 */
package com.obronex.cumulus.app.firstuse.setup.screens;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.obronex.cumulus.app.firstuse.setup.HouseChoiceListener;
import com.obronex.dna.icon.R;

/**
 * Choose whether to continue or restart the setup.
 */
public class ContinueOrRestartFragment extends android.support.v4.app.Fragment implements View.OnClickListener {

    private HouseChoiceListener listener;

    private View restartButton;
    private View continueButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_continue_or_restart, container, false);

        restartButton = view.findViewById(R.id.restart_button);
        restartButton.setOnClickListener(this);
        continueButton = view.findViewById(R.id.continue_button);
        continueButton.setOnClickListener(this);

        return view;
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // The cast fails at attach time, so a host without the interface is caught before any
            // click can reach a null listener.
            listener = (HouseChoiceListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() +
                    " must implement TechnicianListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onClick(View v) {
        // Ids are compared, not view references; a click from any other view sends nothing.
        if (v.getId() == restartButton.getId()) {
            listener.onEvent(HouseChoiceListener.RestartChoice.RESTART);
        } else if (v.getId() == continueButton.getId()) {
            listener.onEvent(HouseChoiceListener.RestartChoice.CONTINUE);
        }
    }
}
