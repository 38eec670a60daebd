/*
 * Shows the reset timeout message on the shared factory reset layout, with the right button
 * labelled like the prompt's so the user can send the reset request again. Clicks go to the host
 * activity.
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

public class ResetTimeoutFragment extends Fragment {
	private BottomBarListener navigationListener;

	public ResetTimeoutFragment() {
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
		View rootView = inflater.inflate(R.layout.fragment_factory_reset, container, false);

		// The body view of the shared layout carries each screen's own message.
		TextView tv = (TextView) rootView.findViewById(R.id.body);
		tv.setText(R.string.factory_reset_timeout);

		// Left stays visible, and in the host it returns to the prompt.
		new BottomBar(rootView, navigationListener)
				.setRightText(R.string.factory_reset_button);
		return rootView;
	}
}
