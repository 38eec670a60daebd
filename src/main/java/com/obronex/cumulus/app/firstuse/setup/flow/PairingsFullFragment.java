/*
 * Lists the thermostat's existing pairings and passes the id of the tapped one to the host.
 * newInstance stores two parallel arrays, names and uuids, where index i of each describes the
 * same pairing. The list shows the names, and a tap at position i sends uuids[i]. onAttach
 * requires the host activity to implement BottomBarListener and SetupCallbacks, and the bar's
 * right button is hidden, so tapping a pairing is the way forward.
 */
package com.obronex.cumulus.app.firstuse.setup.flow;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.obronex.cumulus.app.firstuse.setup.BottomBar;
import com.obronex.cumulus.app.firstuse.setup.BottomBarListener;
import com.obronex.cumulus.app.firstuse.setup.SetupCallbacks;
import com.obronex.dna.icon.R;

/**
 * Shown when the thermostat holds the most pairings it can: lists the paired phones by name, and
 * tapping one hands its id to the host through onHouseNameChanged, which removes that pairing.
 */
public class PairingsFullFragment extends Fragment implements AdapterView.OnItemClickListener {
    private BottomBarListener navigationListener;
    private SetupCallbacks setupListener;

    public static PairingsFullFragment newInstance(String[] names, String[] uuids) {
        Bundle arguments = new Bundle();
        arguments.putStringArray("names", names);
        arguments.putStringArray("uuids", uuids);
        PairingsFullFragment fragment = new PairingsFullFragment();
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_pairings_full, container, false);
        // onAttach runs before onCreateView, so navigationListener is already set when the bar
        // receives it.
        new BottomBar(root, navigationListener).setRightVisible(false);

        // The array is cloned so that replacing null names changes only the shown copy, not the
        // array kept in the arguments.
        String[] names = getArguments().getStringArray("names").clone();
        for (int i = 0; i < names.length; i++) {
            // A pairing with no name shows a placeholder text; tapping it still sends its uuid.
            if (names[i] == null) {
                names[i] = getString(R.string.setup_unnamed_pairing);
            }
        }
        ListView list = (ListView) root.findViewById(R.id.pairings_list);
        list.setAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, names));
        list.setOnItemClickListener(this);
        return root;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            navigationListener = (BottomBarListener) context;
            setupListener = (SetupCallbacks) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement NavigationListener");
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Positions line up with the uuids array because the names are neither filtered nor
        // reordered, only relabelled.
        setupListener.onHouseNameChanged(getArguments().getStringArray("uuids")[position]);
    }
}
