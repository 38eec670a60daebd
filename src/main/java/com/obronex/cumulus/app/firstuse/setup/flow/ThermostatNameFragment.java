/*
 * Collects the room name of the thermostat in a text field and passes it to the host once it is
 * valid. The nested argument decides whether the host is the parent fragment or the activity, and
 * the host must implement BottomBarListener and SetupCallbacks. Next hides the keyboard,
 * validates, reports onRoomNameChanged and only then forwards the click. Back hides the keyboard
 * and forwards the click without any check.
 */
package com.obronex.cumulus.app.firstuse.setup.flow;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import com.obronex.cumulus.app.firstuse.setup.BottomBar;
import com.obronex.cumulus.app.firstuse.setup.BottomBarListener;
import com.obronex.cumulus.app.firstuse.setup.SetupCallbacks;
import com.obronex.dna.icon.R;
import com.obronex.shared.view.KeyboardUtils;

/**
 * Page where the user names the room of the thermostat; a trimmed name of 1 to 32 characters
 * reaches the host through onRoomNameChanged.
 */
public class ThermostatNameFragment extends Fragment implements View.OnClickListener, BottomBarListener {
    private BottomBarListener setupListener;
    private SetupCallbacks createGroupListener;
    private EditText nameField;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        resolveListeners(getArguments().getBoolean("nested", false));
    }

    /**
     * A host lacking either interface fails its cast here, during onCreate, and is rethrown naming
     * the host.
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
     * The room's house is chosen on its own page, so houseId is not needed here.
     */
    public static ThermostatNameFragment newInstance(String roomName, Integer houseId, boolean fromParentFragment) {
        Bundle arguments = new Bundle();
        // A null roomName is stored as is; onCreateView then leaves the field empty.
        arguments.putString("roomName", roomName);
        arguments.putBoolean("nested", fromParentFragment);
        ThermostatNameFragment fragment = new ThermostatNameFragment();
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_thermostat_name, container, false);

        // This fragment is the bar's listener, so both buttons pass through onRightClick and
        // onLeftClick here before reaching the host.
        new BottomBar(root, this);

        nameField = (EditText) root.findViewById(R.id.thermostat_name_field);
        root.findViewById(R.id.edit_btn).setOnClickListener(this);

        String roomName = getArguments().getString("roomName");
        if (roomName != null) {
            nameField.setText(roomName);
        }
        return root;
    }

    /**
     * The name is trimmed before checking, so "  Kitchen " is sent as "Kitchen" and a name of only
     * spaces counts as empty. Length 0 shows the must-be-supplied message and more than 32 shows
     * the max-length one; 33 characters after trimming fail, 32 pass. On failure the host hears
     * nothing.
     */
    private boolean validateName() {
        String name = nameField.getText().toString().trim();
        boolean empty = name.length() == 0;
        boolean tooLong = name.length() > 32;
        if (empty || tooLong) {
            int resId = empty ? R.string.setup_name_must_be_supplied : R.string.setup_name_max_length;
            Toast.makeText(getActivity(), getResources().getString(resId), Toast.LENGTH_SHORT).show();
            return false;
        }
        createGroupListener.onRoomNameChanged(name);
        return true;
    }

    @Override
    public void onRightClick() {
        // The keyboard is hidden whether or not the name passes.
        KeyboardUtils.hideKeyboard(getActivity(), nameField);
        if (validateName()) {
            setupListener.onRightClick();
        }
    }

    @Override
    public void onLeftClick() {
        KeyboardUtils.hideKeyboard(getActivity(), nameField);
        setupListener.onLeftClick();
    }

    @Override
    public void onClick(View view) {
        // The edit button only clears the field; nothing reaches the host until next is pressed.
        if (view.getId() == R.id.edit_btn) {
            nameField.setText("");
        }
    }
}
