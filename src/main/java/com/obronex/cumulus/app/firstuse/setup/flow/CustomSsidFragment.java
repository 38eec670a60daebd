/*
 * Collects a custom Wi-Fi SSID during setup, checks its length, and passes it as UTF-8 bytes to
 * the host's onWifiSsidChanged before letting the host advance. It works like the house-name
 * screen: the "nested" argument chooses the parent fragment or the activity as host, which must
 * implement both callback interfaces. The fragment listens to its own bottom bar, so forward
 * clicks are validated first. A non-empty "roomName" argument prefills the field.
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

import java.nio.charset.Charset;

public class CustomSsidFragment extends Fragment implements View.OnClickListener, BottomBarListener {
    private BottomBarListener setupListener;
    private SetupCallbacks createGroupListener;
    private EditText ssidField;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        resolveListeners(getArguments().getBoolean("nested", false));
    }

    /**
     * One host object is cast to both interfaces; if either cast fails, onCreate throws.
     */
    private void resolveListeners(boolean fromParentFragment) {
        Object component;
        if (fromParentFragment) {
            component = getParentFragment();
        } else {
            component = getActivity();
        }

        try {
            setupListener = (BottomBarListener) component;
            createGroupListener = (SetupCallbacks) component;
        } catch (ClassCastException e) {
            throw new ClassCastException(component + " must implement CreateGroupListener");
        }
    }

    public static CustomSsidFragment newInstance(String roomName, boolean fromParentFragment) {
        Bundle arguments = new Bundle();
        arguments.putString("roomName", roomName);
        arguments.putBoolean("nested", fromParentFragment);
        CustomSsidFragment fragment = new CustomSsidFragment();
        fragment.setArguments(arguments);
        return fragment;
    }


    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_custom_ssid, container, false);

        // This fragment is the bar's listener, so forward clicks run validateSsid before they
        // reach the host.
        new BottomBar(root, this);

        ssidField = (EditText) root.findViewById(R.id.ssid_field);

        root.findViewById(R.id.edit_btn).setOnClickListener(this);

        Bundle arguments = getArguments();
        String roomName = arguments == null ? null : arguments.getString("roomName");
        if (roomName != null && !roomName.equals("")) {
            ssidField.setText(roomName);
        }

        return root;
    }

    /**
     * Accepts a trimmed value of 1 to 32 characters, with no duplicate check. The limit counts
     * String length before encoding. On success the host gets the bytes immediately, as a side
     * effect of validating.
     */
    private boolean validateSsid(boolean showFeedback) {
        String roomName = ssidField.getText().toString().trim();

        boolean emptyRoomName = roomName.length() == 0;
        boolean tooLongName = roomName.length() > 32;
        boolean error = emptyRoomName || tooLongName;
        if (!error) {
            // "MyNet" becomes five bytes; characters outside ASCII take more than one byte each in
            // UTF-8.
            createGroupListener.onWifiSsidChanged(roomName.getBytes(Charset.forName("UTF-8")));
        } else if (showFeedback) {
            int resId;
            // An empty value is reported before a value that is too long.
            if (emptyRoomName) {
                resId = R.string.setup_ssid_must_be_supplied;
            } else {
                resId = R.string.setup_ssid_max_length;
            }

            Toast.makeText(getActivity(), getResources().getString(resId),
                    Toast.LENGTH_SHORT).show();
        }

        return !error;
    }

    @Override
    public void onRightClick() {
        // The host advances only after it has received the SSID bytes.
        if (validateSsid(true)) {
            setupListener.onRightClick();
        }
    }

    @Override
    public void onLeftClick() {
        // Back is forwarded without validation and without sending an SSID.
        setupListener.onLeftClick();
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.edit_btn) {
            ssidField.setText("");
        }
    }
}
