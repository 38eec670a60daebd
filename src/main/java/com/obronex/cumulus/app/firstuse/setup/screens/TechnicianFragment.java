/*
 * Shows a summary of the technician's setup choices: the derived installation code and one label
 * each for sensor, control mode, flooring, room, timer and output. The choices are read from the
 * "settings", "breakout" and "hideTimer" arguments. Tapping a row asks the parent fragment, which
 * must implement BottomBarListener and SettingSelector, to open the selector for that setting.
 * Bottom-bar navigation also goes to that parent.
 */
package com.obronex.cumulus.app.firstuse.setup.screens;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obronex.cumulus.app.firstuse.InstallationCode;
import com.obronex.cumulus.app.firstuse.InstallationCode.SelectedSetupValues;
import com.obronex.cumulus.app.firstuse.setup.BottomBar;
import com.obronex.cumulus.app.firstuse.setup.BottomBarListener;
import com.obronex.dna.icon.R;

public class TechnicianFragment extends android.support.v4.app.Fragment implements View.OnClickListener {
	private BottomBarListener navigationListener;
	private SettingSelector technicianListener;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// onCreate runs before onCreateView, so navigationListener is set by the time the
		// BottomBar is built with it.
		attachListener(getParentFragment());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_setup_technician, container, false);
		new BottomBar(rootView, navigationListener)
				.setRightText(R.string.setup_phase_navigation_confirm);

		Bundle args = getArguments();
		SelectedSetupValues setup = SelectedSetupValues.fromIntArray(args.getIntArray("settings"));
		// The same settings can produce a different code depending on the breakout flag.
		String hexaCode = InstallationCode.encode(setup, args.getBoolean("breakout"));


		// When no code can be produced, a placeholder text is shown in its place.
		if (hexaCode == null) {
			hexaCode = getString(R.string.setup_hexa_code_undefined);
		}

		((TextView) rootView.findViewById(R.id.hexa_code)).setText(hexaCode);
		((TextView) rootView.findViewById(R.id.sensor_type))
				.setText(InstallationCode.getSensorTypeLabel(setup.sensorType));

		((TextView) rootView.findViewById(R.id.control_mode))
				.setText(InstallationCode.getControlModeLabel(setup.controlMode));

		((TextView) rootView.findViewById(R.id.flooring))
				.setText(InstallationCode.getFlooringTypeLabel(setup.flooringType));
		((TextView) rootView.findViewById(R.id.room))
				.setText(InstallationCode.getRoomTypeLabel(setup.roomType));

		((TextView) rootView.findViewById(R.id.timer))
				.setText(InstallationCode.getTimerLabel(setup.timer));
		((TextView) rootView.findViewById(R.id.output))
				.setText(InstallationCode.formatOutputWatts(getContext(), Integer.valueOf(setup.outputWatts)));

		// Each row container is a click target, and onClick maps its view id to the matching
		// setting type.
		rootView.findViewById(R.id.control_container).setOnClickListener(this);
		rootView.findViewById(R.id.sensor_container).setOnClickListener(this);
		rootView.findViewById(R.id.floor_container).setOnClickListener(this);
		rootView.findViewById(R.id.room_container).setOnClickListener(this);
		rootView.findViewById(R.id.output_container).setOnClickListener(this);
		rootView.findViewById(R.id.timer_container).setOnClickListener(this);

		// Hiding the timer removes both its row and its divider, so no empty separator is left
		// behind.
		if (args.getBoolean("hideTimer", false)) {
			rootView.findViewById(R.id.timer_container).setVisibility(View.GONE);
			rootView.findViewById(R.id.timer_divider).setVisibility(View.GONE);
		}

		return rootView;
	}

	private void attachListener(android.support.v4.app.Fragment parentFragment) {
		try {
			// Both interfaces must be implemented by the same parent fragment, otherwise creation
			// fails with a ClassCastException.
			navigationListener = (BottomBarListener) parentFragment;
			technicianListener = (SettingSelector) parentFragment;
		} catch (ClassCastException e) {
			throw new ClassCastException(parentFragment.toString() + " must implement TechnicianListener");
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
	}

	@Override
	public void onClick(View view) {
		// Clicks from views other than the six containers are ignored.
		switch (view.getId()) {
			case R.id.control_container:
				technicianListener.showSetting(SettingSelector.SettingType.CONTROL_MODE);
				break;
			case R.id.sensor_container:
				technicianListener.showSetting(SettingSelector.SettingType.SENSOR);
				break;
			case R.id.floor_container:
				technicianListener.showSetting(SettingSelector.SettingType.FLOOR);
				break;
			case R.id.output_container:
				technicianListener.showSetting(SettingSelector.SettingType.OUTPUT);
				break;
			case R.id.room_container:
				technicianListener.showSetting(SettingSelector.SettingType.ROOM);
				break;
			case R.id.timer_container:
				technicianListener.showSetting(SettingSelector.SettingType.TIMER);
				break;
		}
	}
}
