/*
 * Shows the houses from HouseManager as a single-choice list and hands the id of the checked one
 * to the host. newInstance stores the preselection and a nested flag in the arguments. onCreate
 * uses that flag to take the host from the parent fragment or the activity, which must implement
 * both BottomBarListener and SetupCallbacks. Next needs a checked row before it reports
 * onHouseSelected and forwards the click; back is forwarded as is.
 */
package com.obronex.cumulus.app.firstuse.setup.flow;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.obronex.cumulus.app.firstuse.setup.BottomBar;
import com.obronex.cumulus.app.firstuse.setup.BottomBarListener;
import com.obronex.cumulus.app.firstuse.setup.SetupCallbacks;
import com.obronex.cumulus.model.House2;
import com.obronex.cumulus.model.HouseManager;
import com.obronex.dna.icon.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Page where the user picks the house of the thermostat from the known houses; the chosen id
 * reaches the host through onHouseSelected, and "add a house" asks for ADD_HOUSE.
 */
public class HouseNameFragment extends Fragment implements View.OnClickListener, BottomBarListener {
    private BottomBarListener setupListener;
    private SetupCallbacks createGroupListener;
    private ListView houseList;
    /**
     * Kept in the same order as the list rows, so a checked position indexes straight into it.
     */
    private List<House2> houses;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        resolveListeners(getArguments().getBoolean("nested", false));
    }

    /**
     * A host lacking either interface fails its cast and is rethrown as a ClassCastException
     * naming the host, so a wrong host fails when the fragment is created rather than at the first
     * click.
     */
    private void resolveListeners(boolean fromParentFragment) {
        Object component = fromParentFragment ? getParentFragment() : getActivity();
        try {
            setupListener = (BottomBarListener) component;
            createGroupListener = (SetupCallbacks) component;
        } catch (ClassCastException e) {
            throw new ClassCastException(component + " must implement CreateGroupListener");
        }
    }

    /**
     * The house is checked by its id, or else by its name, when it is one of the known houses.
     */
    public static HouseNameFragment newInstance(Integer houseId, String houseName, boolean fromParentFragment) {
        Bundle arguments = new Bundle();
        // houseId is only put when given; its presence in the bundle is what makes onCreateView
        // match by id instead of by name.
        if (houseId != null) {
            arguments.putInt("houseId", houseId);
        }
        arguments.putString("houseName", houseName);
        arguments.putBoolean("nested", fromParentFragment);
        HouseNameFragment fragment = new HouseNameFragment();
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_house_name, container, false);

        new BottomBar(root, this);

        Bundle arguments = getArguments();
        houses = new ArrayList<>(HouseManager.getInstance().getDemoHouses());
        List<String> names = new ArrayList<>();
        int selected = -1;
        for (House2 house : houses) {
            // With a houseId argument only the id counts. For example, id 3 checks the house with
            // id 3 even if its name differs from houseName. When several houses match, the last
            // one wins because selected is overwritten on each match.
            if (arguments.containsKey("houseId") ? house.getId() == arguments.getInt("houseId")
                    : house.getDescription().equals(arguments.getString("houseName"))) {
                // names.size() before the add is the row index this house is about to get.
                selected = names.size();
            }
            names.add(house.getDescription());
        }
        houseList = (ListView) root.findViewById(R.id.house_list);
        houseList.setAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_single_choice, names));
        // A value of -1 means no house matched, so no row starts checked and the user has to pick
        // one.
        if (selected != -1) {
            houseList.setItemChecked(selected, true);
        }

        root.findViewById(R.id.add_house).setOnClickListener(this);
        return root;
    }

    @Override
    public void onRightClick() {
        int position = houseList.getCheckedItemPosition();
        // With no checked row, a short toast appears and the step does not advance.
        if (position == ListView.INVALID_POSITION) {
            Toast.makeText(getActivity(), getResources().getString(R.string.setup_name_must_be_supplied),
                    Toast.LENGTH_SHORT).show();
            return;
        }
        // The host is told the house id before it is told to advance.
        createGroupListener.onHouseSelected(houses.get(position).getId());
        setupListener.onRightClick();
    }

    @Override
    public void onLeftClick() {
        setupListener.onLeftClick();
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.add_house) {
            createGroupListener.onEvent(SetupCallbacks.HouseAction.ADD_HOUSE);
        }
    }
}
