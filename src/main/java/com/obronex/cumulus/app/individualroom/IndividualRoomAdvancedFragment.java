/*
 * Fragment with two buttons that open quick configuration or factory reset for the activity's
 * current room. Each click reads the room again from the activity, so the room passed on is the
 * current one even if it changed after the view was built. onResume shows both buttons only for a
 * ThermostatDevice and hides them for any other room.
 */
package com.obronex.cumulus.app.individualroom;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.obronex.cumulus.app.individualroom.factoryreset.FactoryResetActivity;
import com.obronex.cumulus.model.Room;
import com.obronex.cumulus.model.ThermostatDevice;
import com.obronex.dna.icon.R;

/**
 * A thermostat room's advanced actions: quick configuration and factory reset.
 */
public class IndividualRoomAdvancedFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_individual_room_advanced, container, false);
        view.findViewById(R.id.goto_quick_config).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Room room = ((IndividualRoomActivity) getActivity()).initAnimations();
                // Quick configuration gets the room's id under "roomId"; with no room the click
                // does nothing.
                if (room != null) {
                    Intent intent = new Intent(getActivity(), QuickConfigActivity.class);
                    intent.putExtra("roomId", room.getId());
                    startActivity(intent);
                }
            }
        });
        view.findViewById(R.id.goto_factory_reset).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Room room = ((IndividualRoomActivity) getActivity()).initAnimations();
                // The type check guards the cast below, which reads the serial number passed as
                // "roomPeerId"; for any other room type the click does nothing.
                if (room instanceof ThermostatDevice) {
                    Intent intent = new Intent(getActivity(), FactoryResetActivity.class);
                    intent.putExtra("roomPeerId", ((ThermostatDevice) room).getSerialNumber());
                    startActivity(intent);
                }
            }
        });
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        getActivity().setTitle(R.string.individual_room_advanced);
        // Both flows are written for the thermostat line's rooms.
        Room room = ((IndividualRoomActivity) getActivity()).initAnimations();
        // GONE rather than INVISIBLE, so hidden buttons take up no space.
        int visibility = room instanceof ThermostatDevice ? View.VISIBLE : View.GONE;
        getView().findViewById(R.id.goto_quick_config).setVisibility(visibility);
        getView().findViewById(R.id.goto_factory_reset).setVisibility(visibility);
    }
}
