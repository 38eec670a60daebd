/*
 * Fragment page with one password field, filled from the "password" argument, that passes the
 * shared bottom bar's buttons on to a host. onCreate finds the host once, using the "nested"
 * argument, and keeps it under both callback interfaces. The next button first gives the field's
 * text to the host and then lets the host move on. Both buttons close the keyboard before they
 * pass the press on.
 */
package com.obronex.cumulus.app.firstuse.setup.flow;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.obronex.cumulus.app.firstuse.setup.BottomBar;
import com.obronex.cumulus.app.firstuse.setup.BottomBarListener;
import com.obronex.cumulus.app.firstuse.setup.SetupCallbacks;
import com.obronex.dna.icon.R;
import com.obronex.shared.view.KeyboardUtils;

/**
 * Page for the home Wi-Fi password; the text reaches the host through onWifiPasswordChanged
 * before the page moves on.
 */
public class WifiPasswordFragment extends Fragment implements View.OnClickListener, BottomBarListener {
    private BottomBarListener setupListener;
    private SetupCallbacks createGroupListener;
    private EditText passwordField;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are read with no null check, so the fragment must be made through newInstance
        // or be given arguments some other way.
        resolveListeners(getArguments().getBoolean("nested", false));
    }

    private void resolveListeners(boolean fromParentFragment) {
        // The same object must implement both BottomBarListener and SetupCallbacks; a host that
        // lacks either fails here, when the page is created, instead of later on a button press.
        Object component = fromParentFragment ? getParentFragment() : getActivity();
        try {
            setupListener = (BottomBarListener) component;
            createGroupListener = (SetupCallbacks) component;
        } catch (ClassCastException e) {
            throw new ClassCastException(component + " must implement CreateGroupListener");
        }
    }

    public static WifiPasswordFragment newInstance(String password, boolean fromParentFragment) {
        Bundle arguments = new Bundle();
        arguments.putString("password", password);
        arguments.putBoolean("nested", fromParentFragment);
        WifiPasswordFragment fragment = new WifiPasswordFragment();
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_wifi_password, container, false);

        new BottomBar(root, this);

        passwordField = (EditText) root.findViewById(R.id.password_field);
        root.findViewById(R.id.edit_btn).setOnClickListener(this);

        // A null password leaves the field as the layout sets it; an empty string is set as it is.
        String password = getArguments().getString("password");
        if (password != null) {
            passwordField.setText(password);
        }
        return root;
    }

    @Override
    public void onRightClick() {
        KeyboardUtils.hideKeyboard(getActivity(), passwordField);
        // This is reported before onRightClick so the host already holds the text when it moves to
        // the next page; the text goes as typed, even when it is empty.
        createGroupListener.onWifiPasswordChanged(passwordField.getText().toString());
        setupListener.onRightClick();
    }

    @Override
    public void onLeftClick() {
        KeyboardUtils.hideKeyboard(getActivity(), passwordField);
        setupListener.onLeftClick();
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.edit_btn) {
            passwordField.setText("");
        }
    }
}
