/*
 * Shows the factory reset prompt: the shared factory reset layout with a bottom bar whose right
 * button starts the reset. Its clicks go to the host activity as a BottomBarListener.
 */
package com.obronex.cumulus.app.individualroom.factoryreset;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.obronex.cumulus.app.firstuse.setup.BottomBar;
import com.obronex.cumulus.app.firstuse.setup.BottomBarListener;
import com.obronex.dna.icon.R;

/**
 * User prompt for resetting to factory settings
 */
public class FactoryResetPromptFragment extends Fragment {

	private BottomBarListener navigationListener;

	private View view;

	/**
	 * The framework needs this empty public constructor to recreate the fragment.
	 */
	public FactoryResetPromptFragment() {
	}

	@Override
	public void onAttach(Context activity) {
		super.onAttach(activity);
		try {
			// Set before onCreateView builds the bar; a host without the listener fails here.
			navigationListener = (BottomBarListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException("must implement NavigationListener");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.fragment_factory_reset, container, false);
		new BottomBar(view, navigationListener)
				.setRightText(R.string.factory_reset_button);
		return view;
	}
}
