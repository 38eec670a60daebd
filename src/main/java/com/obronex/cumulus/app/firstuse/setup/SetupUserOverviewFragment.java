/*
 * Shows the house, room and Wi-Fi name from its arguments as a tappable summary with a confirm
 * bar. Its parent fragment receives both the bottom-bar clicks and the row taps, and turns them
 * into edit steps. The parent must therefore implement BottomBarListener and OverviewListener.
 */
package com.obronex.cumulus.app.firstuse.setup;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obronex.dna.icon.R;

public class SetupUserOverviewFragment extends android.support.v4.app.Fragment implements View.OnClickListener {

    private BottomBarListener navigationListener;
    private OverviewListener overviewListener;

    /**
     * houseAdded decides whether the house-creation text is shown.
     */
    public static SetupUserOverviewFragment newInstance(String houseName, String roomName, String wifiSsid, boolean houseAdded) {
        Bundle args = new Bundle();
        args.putString("houseName", houseName);
        args.putString("roomName", roomName);
        args.putString("wifiSsid", wifiSsid);
        args.putBoolean("houseAdded", houseAdded);

        SetupUserOverviewFragment fragment = new SetupUserOverviewFragment();
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Listeners are set in onCreate, which runs before onCreateView, so the BottomBar below
        // gets the parent as its listener.
        attachListeners(getParentFragment());
    }

    @Override
    public View onCreateView(LayoutInflater i, ViewGroup c, Bundle bundle) {
        View rootView = i.inflate(R.layout.fragment_setup_user_overview, c, false);

        // No help action is set here, so the help button keeps its layout visibility; left and
        // right clicks reach the parent's onLeftClick and onRightClick.
        new BottomBar(rootView, navigationListener)
                .setRightText(R.string.setup_phase_navigation_confirm);


        Bundle args = getArguments();

        String houseName = args.getString("houseName");
        String roomName = args.getString("roomName");
        String wifiSsid = args.getString("wifiSsid");

        TextView view = (TextView)rootView.findViewById(R.id.house);
        view.setText(houseName);

        view = (TextView)rootView.findViewById(R.id.room_name);
        view.setText(roomName);

        view = (TextView)rootView.findViewById(R.id.ssid);
        view.setText(wifiSsid);

        // The whole row container takes the tap, not only its text.
        rootView.findViewById(R.id.house_container).setOnClickListener(this);
        rootView.findViewById(R.id.room_container).setOnClickListener(this);
        rootView.findViewById(R.id.ssid_container).setOnClickListener(this);

        // Visible when the caller had no house id, meaning a house is created on confirm.
        rootView.findViewById(R.id.house_creation_text).setVisibility(args.getBoolean(
                "houseAdded") ? View.VISIBLE : View.GONE);

        return rootView;
    }

    private void attachListeners(android.support.v4.app.Fragment fragment) {
        try {
            navigationListener = (BottomBarListener)fragment;
            overviewListener = (OverviewListener)fragment;
        } catch (ClassCastException e) {
            throw new ClassCastException(fragment.toString()
                    + " must implement TechnicianListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onClick(View view) {
        // Each row maps to one EditTarget, and the parent opens the matching edit step; other ids
        // do nothing.
        switch(view.getId()) {
            case R.id.house_container:
                overviewListener.onEvent(OverviewListener.EditTarget.HOUSE_NAME);
                break;

            case R.id.room_container:
                overviewListener.onEvent(OverviewListener.EditTarget.ROOM_NAME);
                break;

            case R.id.ssid_container:
                overviewListener.onEvent(OverviewListener.EditTarget.WIFI);
                break;
        }
    }
}
