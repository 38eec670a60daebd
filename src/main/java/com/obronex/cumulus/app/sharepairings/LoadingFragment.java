/*
 * Shows a header text taken from its arguments, with the progress wheel hidden and the left
 * bottom-bar button hidden. Instances must come from newInstance so that the text resource is
 * stored in the arguments. The hosting context must implement BottomBarListener.
 */
package com.obronex.cumulus.app.sharepairings;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obronex.cumulus.app.firstuse.ProgressAnimation;
import com.obronex.cumulus.app.firstuse.setup.BottomBar;
import com.obronex.cumulus.app.firstuse.setup.BottomBarListener;
import com.obronex.dna.icon.R;

/**
 * Displays a header text with the progress wheel hidden.
 * 
 */
public class LoadingFragment extends Fragment {
	/** Listener for bottom-bar events. */
	private BottomBarListener	listener;

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		
		try {
			listener = (BottomBarListener)context;
		} catch(ClassCastException e) {
			// A host that is not a BottomBarListener fails here when attached, not later on a
			// button press.
			throw new ClassCastException("must implement NavigationListener");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// getArguments is set only by newInstance; a fragment built any other way fails here.
		int resource = getArguments().getInt("textResource");

		View layout = inflater.inflate(R.layout.fragment_loading, container, false);

		TextView textView = (TextView) layout.findViewById(R.id.header_text);

		textView.setText(resource);

		ProgressAnimation animation = (ProgressAnimation) layout.findViewById(R.id.progress_wheel);
		animation.setVisibility(View.INVISIBLE);

		new BottomBar(layout, listener).setLeftVisible(false);
		
		return layout;
	}
	
	/**
	 * Keeping the resource id in the Bundle lets Android recreate the fragment with the same text.
	 */
	static public LoadingFragment newInstance(int textResource) {
		Bundle args = new Bundle();
		args.putInt("textResource", textResource);
	
		LoadingFragment fragment = new LoadingFragment();
		
		fragment.setArguments(args);
		
		return fragment;
	}
}
