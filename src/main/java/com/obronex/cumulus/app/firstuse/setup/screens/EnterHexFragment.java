/*
 * Lets the user type an installation code as hex on a custom keyboard, checks it by decoding it
 * with InstallationCode, and passes both the text and the decoded values on to the setup flow. The
 * host is the parent fragment when the fragment is nested, otherwise the activity, and it must
 * implement both BottomBarListener and FlowListener. The OK key on the keyboard checks the code
 * and marks it as valid or not. The right bottom-bar button checks it again before it navigates.
 */
package com.obronex.cumulus.app.firstuse.setup.screens;

import android.os.Bundle;
import android.text.InputFilter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.obronex.cumulus.app.firstuse.CustomHexKeyboardView;
import com.obronex.cumulus.app.firstuse.InstallationCode;
import com.obronex.cumulus.app.firstuse.setup.BottomBar;
import com.obronex.cumulus.app.firstuse.setup.BottomBarListener;
import com.obronex.cumulus.app.firstuse.setup.FlowListener;
import com.obronex.dna.icon.R;

public class EnterHexFragment extends android.support.v4.app.Fragment implements View.OnClickListener, BottomBarListener {
	private CustomHexKeyboardView keyboard;
	private EditText hexCodeEdit;
	private ImageView editButton;
	private BottomBarListener listener;
	private FlowListener hexListener;

	private InstallationCode.SelectedSetupValues settings;

	/**
	 * The selection travels in the arguments as an int array and the key is only written when
	 * selected is non-null, so onCreate may read back a null array.
	 */
	public static EnterHexFragment newInstance(InstallationCode.SelectedSetupValues selected, boolean isNested) {
		EnterHexFragment fragment = new EnterHexFragment();

		Bundle args = new Bundle();
		if (selected != null) {
			args.putIntArray("settings", selected.toIntArray());
		}
		args.putBoolean("nestedFragment", isNested);

		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle args = getArguments();
		int[] selectedArray = args.getIntArray("settings");
		settings = InstallationCode.SelectedSetupValues.fromIntArray(selectedArray);

		boolean isNestedFragment = args.getBoolean("nestedFragment", false);
		attachListeners(isNestedFragment);
	}

	private void attachListeners(boolean isNestedFragment) {
		// Both listener fields are cast from this one object, so a host that implements only one
		// of the two interfaces fails here with a ClassCastException.
		Object listenersHolder = isNestedFragment ? getParentFragment() : getActivity();
		try {
			listener = (BottomBarListener) listenersHolder;
			hexListener = (FlowListener) listenersHolder;
		} catch (ClassCastException e) {
			throw new ClassCastException(listenersHolder + " must implement TechnicianListener");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_setup_technician_enter_hex, container, false);
		keyboard = (CustomHexKeyboardView) rootView.findViewById(R.id.custom_hex_keyboard);
		keyboard.setPositiveOnClickListener(this);
		editButton = (ImageView) rootView.findViewById(R.id.edit_btn);
		editButton.setOnClickListener(this);
		hexCodeEdit = (EditText) rootView.findViewById(R.id.enter_hex_code_edit_text);
		// AllCaps upper-cases typed characters. getHexInput still upper-cases and trims, so decode
		// always sees the same normalised form.
		hexCodeEdit.setFilters(new InputFilter[] { new InputFilter.AllCaps() });
		hexCodeEdit.setOnClickListener(this);
		hexCodeEdit.requestFocus();

		new BottomBar(rootView, this);
		return rootView;
	}

	@Override
	public void onClick(View view) {
		// The keyboard OK key hides the keyboard and swaps the edit button to a checkmark only
		// when the code decodes. Otherwise it stays a delete icon that clears the field.
		if (view.getId() == R.id.buttonOK) {
			keyboard.setVisibility(View.GONE);
			if (parseSettings() != null) {
				editButton.setImageResource(R.drawable.ic_checkmark);
			} else {
				editButton.setImageResource(R.drawable.btn_delete);
			}
		} else if (view.getId() == R.id.enter_hex_code_edit_text) {
			keyboard.setVisibility(View.VISIBLE);
			editButton.setImageResource(R.drawable.btn_delete);
		} else if (view.getId() == R.id.edit_btn) {
			hexCodeEdit.setText("");
		}
	}

	private InstallationCode.SelectedSetupValues parseSettings() {
		String hexaCode = getHexInput();
		try {
			return InstallationCode.decode(hexaCode);
		} catch (IllegalArgumentException e) {
			return null;
		} catch (Exception e) {
			Log.e("TechnicianEnterHex", "getSettingsFromHexaCode failed", e);
			return null;
		}
	}

	@Override
	public void onRightClick() {
		InstallationCode.SelectedSetupValues selectedSetupValues = parseSettings();
		if (selectedSetupValues != null) {
			// The flow listener receives the code and its decoded values before the right click is
			// forwarded, so it has them when navigation happens.
			hexListener.onNavigateWithName(getHexInput(), selectedSetupValues);
			listener.onRightClick();
		} else {
			Toast.makeText(getActivity(), R.string.setup_technician_hex_not_valid, Toast.LENGTH_SHORT).show();
		}

	}

	private String getHexInput() {
		return hexCodeEdit.getText().toString().trim().toUpperCase();
	}

	@Override
	public void onLeftClick() {
		listener.onLeftClick();
	}
}
