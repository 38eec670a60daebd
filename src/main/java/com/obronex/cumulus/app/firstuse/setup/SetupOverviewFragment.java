/*
 * Runs an editable summary of the setup choices as a small step machine that shows one child
 * fragment at a time in its container and records which one in currentStep. Child screens report
 * edits through the SetupCallbacks and OverviewListener methods. These update the local copies of
 * the house, room and Wi-Fi values and pass most edits on to the host activity. The bottom buttons
 * move between steps and reach the host only at the summary step. The host must implement
 * BottomBarListener and SetupCallbacks, which onAttach checks.
 */
package com.obronex.cumulus.app.firstuse.setup;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.obronex.cumulus.app.firstuse.setup.flow.AddHouseFragment;
import com.obronex.cumulus.app.firstuse.setup.flow.CustomSsidFragment;
import com.obronex.cumulus.app.firstuse.setup.flow.HouseNameFragment;
import com.obronex.cumulus.app.firstuse.setup.flow.ThermostatNameFragment;
import com.obronex.cumulus.app.firstuse.setup.flow.WifiPasswordFragment;
import com.obronex.cumulus.app.firstuse.setup.flow.WifiSsidFragment;
import com.obronex.cumulus.model.House2;
import com.obronex.cumulus.model.HouseManager;
import com.obronex.dna.icon.R;

import java.nio.charset.Charset;

public class SetupOverviewFragment extends android.support.v4.app.Fragment implements  OverviewListener,
        BottomBarListener, SetupCallbacks {

    private enum OverviewStep {
        OVERVIEW,
        ROOM,
        HOUSE,
        WIFI_SSID,
        WIFI_PASSWORD,
        WIFI_MANUAL,
        ADD_HOUSE
    }

    /**
     * Decides what the left and right buttons do; each show method sets it before swapping the
     * child, so the two agree.
     */
    private OverviewStep currentStep;

    /**
     * Both listeners are the host activity, cast in onAttach.
     */
    private BottomBarListener navigationListener;
    private SetupCallbacks overviewListener;

    private String houseName;
    private String roomName;
    private String wifiSsid;
    private String wifiPassword;
    /**
     * Null means no house exists yet.
     */
    private Integer houseId;

    public SetupOverviewFragment() {
        currentStep = OverviewStep.OVERVIEW;
    }

    public static SetupOverviewFragment newInstance(String houseName, String roomName, String wifiSsid, String wifiPassword, Integer houseId) {
        Bundle args = new Bundle();
        args.putString("houseName", houseName);
        args.putString("roomName", roomName);
        args.putString("wifiSsid", wifiSsid);
        args.putString("wifiPassword", wifiPassword);
        // The key is left out for a null id because a Bundle int cannot hold null; onCreateView
        // reads a missing key back as null.
        if(null != houseId)
            args.putInt("houseId",houseId);

        SetupOverviewFragment fragment = new SetupOverviewFragment();
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater i, ViewGroup c, Bundle bundle) {
        View rootView = i.inflate(R.layout.fragment_setting_overview, c, false);
        Bundle args = getArguments();

        houseName = args.getString("houseName");
        roomName = args.getString("roomName");
        wifiSsid = args.getString("wifiSsid");
        wifiPassword = args.getString("wifiPassword");
        houseId = args.containsKey("houseId") ? args.getInt("houseId") : null;

        // Each new view starts at the summary, whatever step was shown before.
        showOverview();

        return rootView;
    }

    public void showOverview() {
        currentStep = OverviewStep.OVERVIEW;

        // The last argument is true when no house id is known, which makes the summary show its
        // house-creation text.
        showChildFragment(SetupUserOverviewFragment.newInstance(houseName, roomName, wifiSsid, null == houseId));
    }

    @Override
    public void onRightClick() {
        // Edit steps return to the summary, and the SSID and manual SSID steps continue to the
        // password step; for example, right at HOUSE shows OVERVIEW.
        switch(currentStep) {
            case ADD_HOUSE:
            case HOUSE:
            case ROOM:
            case WIFI_PASSWORD:
                showOverview();
                break;

            case OVERVIEW:
                // Confirming creates a house from the current name only when none was selected or
                // created, and then lets the host move on.
                if(null == houseId)
                    houseId = overviewListener.createHouse(houseName);
                navigationListener.onRightClick();
                break;

            case WIFI_MANUAL:
            case WIFI_SSID:
                showWifiPasswordStep();
                break;
        }
    }

    @Override
    public void onLeftClick() {
        // Back goes one step: from adding a house to the house step, from the password or manual
        // SSID step to the SSID step, and from the other edit steps to the summary; at the summary
        // it goes to the host.
        switch(currentStep) {
            case ADD_HOUSE:
                showHouseStep();
                break;

            case HOUSE:
            case ROOM:
            case WIFI_SSID:
                showOverview();
                break;

            case WIFI_PASSWORD:
            case WIFI_MANUAL:
                showWifiSsidStep();
                break;

            case OVERVIEW:
                navigationListener.onLeftClick();
                break;
        }
    }

    private void showHouseStep() {
        currentStep = OverviewStep.HOUSE;
        showChildFragment(HouseNameFragment.newInstance(houseId, houseName, true));
    }

    private void showRoomStep() {
        currentStep = OverviewStep.ROOM;
        showChildFragment(ThermostatNameFragment.newInstance(roomName, houseId, true));
    }

    private void showWifiSsidStep() {
        currentStep = OverviewStep.WIFI_SSID;
        showChildFragment(WifiSsidFragment.newInstance(wifiSsid, true));
    }

    private void showWifiPasswordStep() {
        currentStep = OverviewStep.WIFI_PASSWORD;
        showChildFragment(WifiPasswordFragment.newInstance(wifiPassword, true));
    }

    private void showWifiManualStep() {
        currentStep = OverviewStep.WIFI_MANUAL;
        showChildFragment(CustomSsidFragment.newInstance(wifiSsid, true));
    }

    private void showAddHouseStep() {
        currentStep = OverviewStep.ADD_HOUSE;
        showChildFragment(AddHouseFragment.newInstance(houseName, true));
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        try {
            // Both casts must succeed; a host lacking either interface fails here with a
            // ClassCastException.
            navigationListener = (BottomBarListener)context;
            overviewListener = (SetupCallbacks)context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement TechnicianListener");
        }
    }

    private void showChildFragment(android.support.v4.app.Fragment i) {
        FragmentManager fm = getChildFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        // Replacing removes the previous step's child, so the container holds one step at a time.
        ft.replace(R.id.setting_overview_container, i, i.toString()).setTransition(FragmentTransaction.TRANSIT_NONE);
        // commitAllowingStateLoss lets a step change happen even after state is saved, but such a
        // change is not restored afterwards.
        ft.commitAllowingStateLoss();
    }

    /**
     * Row taps from SetupUserOverviewFragment arrive here and open the matching edit step.
     */
    @Override
    public void onEvent(OverviewListener.EditTarget targetId) {
        switch(targetId) {
            case HOUSE_NAME:
                showHouseStep();
                break;

            case ROOM_NAME:
                showRoomStep();
                break;

            case WIFI:
                showWifiSsidStep();
                break;
        }
    }

    @Override
    public void onEvent(SetupCallbacks.HouseAction action) {
        switch(action) {
            case ADD_HOUSE:
                showAddHouseStep();
                break;

            case MANUAL_WIFI:
                showWifiManualStep();
                break;
        }
    }

    /**
     * Records the name and the host's new id locally, so the summary shows them and a later
     * confirm at the summary does not create the house again.
     */
    @Override
    public int createHouse(String name) {
        this.houseName = name;
        houseId = overviewListener.createHouse(name);

        return houseId;
    }

    /**
     * The name is looked up by matching the house id; if nothing matches, the previous name is
     * kept.
     */
    @Override
    public void onHouseSelected(Integer id) {
        houseId = id;

        for(House2 house : HouseManager.getInstance().getDemoHouses()) {
            if(house.getId() == id) {
                houseName = house.getDescription();
                break;
            }
        }

        // The host is told even when no demo house matched.
        overviewListener.onHouseSelected(id);
    }

    @Override
    public void onStringEntered(String value) {
        // The text is forwarded without being stored here.
        overviewListener.onStringEntered(value);
    }

    @Override
    public void onWifiPasswordChanged(String pwd) {
        wifiPassword = pwd;
        overviewListener.onWifiPasswordChanged(pwd);
    }

    @Override
    public void onWifiSsidChanged(byte[] ssid) {
        // The bytes are decoded as UTF-8 only for the summary text; the host receives the original
        // bytes, so invalid sequences change only what is shown.
        wifiSsid = new String(ssid, Charset.forName("UTF-8"));
        overviewListener.onWifiSsidChanged(ssid);
    }

    @Override
    public void onRoomNameChanged(String room) {
        roomName = room;
        overviewListener.onRoomNameChanged(room);
    }

    /**
     * Keeps the edited house name for the summary. The host's onHouseNameChanged removes a
     * pairing, so the name is not passed on.
     */
    @Override
    public void onHouseNameChanged(String name) {
        houseName = name;
    }
}
