/*
 * Shows a static warning screen for technicians with a bottom bar, whose navigation is handled by
 * the hosting context, which must implement BottomBarListener.
 */
package com.obronex.cumulus.app.firstuse.setup.screens;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.obronex.cumulus.app.firstuse.setup.BottomBar;
import com.obronex.cumulus.app.firstuse.setup.BottomBarListener;
import com.obronex.dna.icon.R;

public class TechnicianWarningFragment extends android.support.v4.app.Fragment {
	private BottomBarListener navigationListener;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_technician_warning, container, false);
		new BottomBar(rootView, navigationListener);
		return rootView;
	}

	@Override
	public void onAttach(Context activity) {
		super.onAttach(activity);
		try {
			// onAttach runs before onCreateView, so the listener passed to BottomBar is already
			// set. A host that does not implement the interface fails at attach time.
			navigationListener = (BottomBarListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement NavigationListener");
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
	}
}
