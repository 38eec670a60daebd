/*
 * Hosts a child container that switches between a TechnicianFragment overview and a nested
 * SettingListFragment for one setting, and keeps the latest SelectedSetupValues. showSetting swaps
 * in the list and sets showingSetting. While a list is showing, both bottom-bar buttons return to
 * the overview instead of navigating; on the overview they go to the activity. A nested list
 * reports edits through onEvent, which stores them and forwards them to the activity, which must
 * implement BottomBarListener and FlowListener.
 */
package com.obronex.cumulus.app.firstuse.setup.screens;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.obronex.cumulus.app.firstuse.InstallationCode.SelectedSetupValues;
import com.obronex.cumulus.app.firstuse.setup.BottomBarListener;
import com.obronex.cumulus.app.firstuse.setup.FlowListener;
import com.obronex.dna.icon.R;

public class SettingOverviewFragment extends android.support.v4.app.Fragment implements SettingSelector, BottomBarListener {


    /**
     * Replaced by onEvent with each edit, so the next overview or list starts from the latest
     * values.
     */
    private SelectedSetupValues settings;
    private FlowListener listener;
    private BottomBarListener navigationListener;

    /**
     * Used to know whether the user has entered the SettingListFragment or not.
     */
    private boolean showingSetting = false;
    private boolean breakout;

    /**
     * The hideTimer flag is not read here; showOverview passes it on to each TechnicianFragment.
     */
    public static SettingOverviewFragment newInstance(SelectedSetupValues settings, boolean breakout, boolean hideTimer) {

        Bundle bundle = new Bundle();
        bundle.putIntArray("settings", settings.toIntArray());
        bundle.putBoolean("breakout", breakout);
        bundle.putBoolean("hideTimer", hideTimer);

        SettingOverviewFragment fragment = new SettingOverviewFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_setting_overview, container, false);

        Bundle args = getArguments();
        // Read in onCreateView, so showOverview, which uses these fields, must run only after
        // this.
        settings = SelectedSetupValues.fromIntArray(args.getIntArray("settings"));
        breakout = args.getBoolean("breakout", false);

        showOverview();

        return view;
    }

    public void showOverview() {
        showingSetting = false;
        // A fresh overview is built each time, so it always reflects the current settings field.
        TechnicianFragment fragment = new TechnicianFragment();
        Bundle args = new Bundle();
        args.putIntArray("settings", settings.toIntArray());
        args.putBoolean("breakout", breakout);
        args.putBoolean("hideTimer", getArguments().getBoolean("hideTimer", false));
        fragment.setArguments(args);
        showFragment(fragment);
    }

    @Override
    public void onRightClick() {
        // A nested list has already called onEvent before this runs, so the rebuilt overview shows
        // the value just picked.
        if (showingSetting) {
            showOverview();
        } else {
            navigationListener.onRightClick();
        }
    }

    @Override
    public void onLeftClick() {
        // Back from a list returns to the overview without an event, so the earlier settings stay.
        if (showingSetting) {
            showOverview();
        } else {
            navigationListener.onLeftClick();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            navigationListener = (BottomBarListener) context;
            listener = (FlowListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() +
                    " must implement TechnicianListener");
        }
    }


    private void showFragment(android.support.v4.app.Fragment fragment) {
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        // Replaces whatever is in the container with no transition animation; the fragment's
        // toString serves as the tag.
        transaction.replace(R.id.setting_overview_container, fragment, fragment.toString()).setTransition(0);
        // Commits even after the state has been saved, and in that case the swap can be lost when
        // the state is restored.
        transaction.commitAllowingStateLoss();

    }

    @Override
    public void onEvent(SelectedSetupValues newSettings) {
        settings = newSettings;
        listener.onEvent(newSettings);
    }

    @Override
    public void onNavigateWithName(String name, SelectedSetupValues parcelable) {

        // Throws on every call; this host does not support navigation by name.
        throw new UnsupportedOperationException("Not allowed to set hexa");
    }

    @Override
    public void showSetting(SettingType setting) {
        showingSetting = true;
        // nestedFragment is true, so the list binds to this fragment through getParentFragment.
        showFragment(SettingListFragment.newInstance(settings, setting, true, breakout));
    }
}
