/*
 * Collects a house name during setup, checks it, and hands it to the host's createHouse before
 * letting the host move to the next step. The host is either the parent fragment or the activity,
 * chosen by the "nested" argument in onCreate, and it must implement both the bottom-bar and setup
 * callback interfaces. The fragment registers itself as its own bottom bar's listener, so a
 * forward click runs validation first and reaches the host only if the name passes. Create
 * instances through newInstance, since onCreate reads the arguments bundle without a null check.
 */
package com.obronex.cumulus.app.firstuse.setup.flow;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Toast;

import com.obronex.cumulus.app.firstuse.setup.BottomBar;
import com.obronex.cumulus.app.firstuse.setup.BottomBarListener;
import com.obronex.cumulus.app.firstuse.setup.SetupCallbacks;
import com.obronex.cumulus.model.House2;
import com.obronex.cumulus.home.storage.HomeManager;
import com.obronex.cumulus.home.storage.HomeRepository;
import com.obronex.dna.icon.R;
import com.obronex.shared.view.KeyboardUtils;

import java.util.List;

public class AddHouseFragment extends Fragment implements View.OnClickListener, BottomBarListener
{
    /**
     * Host that receives forwarded bottom-bar clicks; it is the same object as
     * createGroupListener, resolved in onCreate.
     */
    private BottomBarListener listener;
    private List<String> suggestions;
    private SetupCallbacks createGroupListener;

    private EditText roomNameField;
    AdapterView.OnItemClickListener suggestionClickListener = new AdapterView.OnItemClickListener()
    {

        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int i, long l)
        {
            String suggestion = suggestions.get(i);
            roomNameField.setText(suggestion);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        resolveListeners(getArguments().getBoolean("nested", false));
    }

    /**
     * Casts one host object to both interfaces; a host missing either one makes onCreate throw a
     * ClassCastException that names the host.
     */
    private void resolveListeners(boolean fromParentFragment)
    {
        Object component;
        if (fromParentFragment)
        {
            component = getParentFragment();
        }
        else
        {
            component = getActivity();
        }

        try
        {
            listener = (BottomBarListener) component;
            createGroupListener = (SetupCallbacks) component;
        }
        catch (ClassCastException e)
        {
            throw new ClassCastException(component + " must implement CreateGroupListener");
        }
    }

    public static AddHouseFragment newInstance(String roomName, boolean fromParentFragment)
    {
        Bundle arguments = new Bundle();
        arguments.putString("roomName", roomName);
        arguments.putBoolean("nested", fromParentFragment);
        AddHouseFragment fragment = new AddHouseFragment();
        fragment.setArguments(arguments);
        return fragment;
    }


    @Override
    public void onDetach()
    {
        super.onDetach();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View root = inflater.inflate(R.layout.fragment_add_house, container, false);

        // Registers this fragment, not the host, as the bar's listener, so clicks pass through
        // onRightClick and onLeftClick below.
        new BottomBar(root, this);

        roomNameField = (EditText) root.findViewById(R.id.room_name_field);

        root.findViewById(R.id.edit_btn).setOnClickListener(this);

        Bundle arguments = getArguments();
        // A null or empty "roomName" leaves the field as inflated.
        String roomName = arguments == null ? null : arguments.getString("roomName");
        if (roomName != null && !roomName.equals(""))
        {
            roomNameField.setText(roomName);
        }

        return root;
    }

    /**
     * Returns true only when the trimmed name is 1 to 32 characters long and exactly matches no
     * existing house description (case-sensitive). On success it also calls createHouse as a side
     * effect, so calling it twice for one submission creates twice. For "  Attic  " the checks see
     * "Attic", length 5.
     */
    private boolean validateName(boolean showFeedback)
    {
        String roomName = roomNameField.getText().toString().trim();

        boolean emptyRoomName = roomName.length() == 0;

        boolean tooLongName = roomName.length() > 32;

        // The name must not match the description of an existing house.
        boolean duplicateName = false;
        // The repository scan is skipped when the length check has already failed.
        if (!emptyRoomName && !tooLongName)
        {
            HomeRepository manager = HomeManager.getInstance();
            for (House2 house : manager.getHouses())
            {
                String description = house.getDescription();
                if (roomName.equals(description))
                {
                    duplicateName = true;
                    break;
                }
            }
        }

        boolean error = emptyRoomName || tooLongName || duplicateName;
        if (!error)
        {
            createGroupListener.createHouse(roomName);
        }
        else if (showFeedback)
        {
            int resId;
            // Only one toast is shown, picked by priority: empty first, then length, then
            // duplicate. A 33-character name reports the maximum length without scanning for
            // duplicates.
            if (emptyRoomName)
            {
                resId = R.string.setup_name_must_be_supplied;
            }
            else if (tooLongName)
            {
                resId = R.string.setup_name_max_length;
            }
            else
            {
                resId = R.string.setup_name_already_exists;
            }

            Toast.makeText(getActivity(), getResources().getString(resId),
                    Toast.LENGTH_SHORT).show();
        }

        return !error;
    }

    @Override
    public void onRightClick()
    {
        // The keyboard is hidden whether or not validation then passes.
        KeyboardUtils.hideKeyboard(getActivity(), roomNameField);
        // The host advances only after createHouse has been called with the accepted name.
        if (validateName(true))
        {
            listener.onRightClick();
        }
    }

    @Override
    public void onLeftClick()
    {
        // Going back skips validation and creates nothing.
        KeyboardUtils.hideKeyboard(getActivity(), roomNameField);
        listener.onLeftClick();
    }

    @Override
    public void onClick(View view)
    {
        if (view.getId() == R.id.edit_btn)
        {
            // The edit button clears the field rather than opening an editor.
            roomNameField.setText("");
        }
    }
}
