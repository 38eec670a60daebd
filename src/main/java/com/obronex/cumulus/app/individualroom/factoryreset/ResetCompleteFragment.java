/*
 * Shows the reset-complete message by reusing the factory reset layout with its body text
 * replaced. Only the right button stays, and its click lets the host finish or start first-use
 * setup.
 */
package com.obronex.cumulus.app.individualroom.factoryreset;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obronex.cumulus.app.firstuse.setup.BottomBar;
import com.obronex.cumulus.app.firstuse.setup.BottomBarListener;
import com.obronex.dna.icon.R;

public class ResetCompleteFragment extends Fragment {

	private BottomBarListener navigationListener;

	/**
	 * The framework needs this to recreate the fragment after a restore.
	 */
	public ResetCompleteFragment() {
	}

	@Override
	public void onAttach(Context activity) {
		super.onAttach(activity);
		try {
			navigationListener = (BottomBarListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException("must implement NavigationListener");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(
				R.layout.fragment_factory_reset,
				container, false);
		((TextView) rootView.findViewById(R.id.body)).setText(R.string.factory_reset_complete);
		// Left is hidden, so the only way out is the right button; no right label is set here.
		new BottomBar(rootView, navigationListener)
				.setLeftVisible(false);
		return rootView;
	}
}
