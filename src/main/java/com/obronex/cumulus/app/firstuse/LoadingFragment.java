/*
 * Shows a loading screen with a header text and, optionally, an image and a help overlay, all
 * chosen from arguments stored by the newInstance factories. onAttach requires the host to be a
 * BottomBarListener and keeps it for the BottomBar built in onCreateView. When help is enabled,
 * the bottom bar's help action shows the overlay, and the overlay's close button hides it again.
 */
package com.obronex.cumulus.app.firstuse;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obronex.cumulus.app.firstuse.setup.BottomBar;
import com.obronex.cumulus.app.firstuse.setup.BottomBarListener;
import com.obronex.dna.icon.R;

public class LoadingFragment extends Fragment {
	private final String tag = "LoadingFragment";
	private RelativeLayout infoOverlay;
	private BottomBarListener listener;
	/**
	 * Handed to the bottom bar as its help action; infoOverlay is set in setupHelpOverlay before
	 * this action is registered.
	 */
	private final Runnable showOverlayAction = new Runnable() {
		@Override
		public void run() {
			infoOverlay.setVisibility(View.VISIBLE);
		}
	};

	/**
	 * Fills the shared info overlay with help text and hides its subheader; the overlay and the
	 * close button share one click listener.
	 */
	private void setupHelpOverlay(View parent) {
		infoOverlay = (RelativeLayout)parent.findViewById(R.id.info_overlay);
		((TextView)parent.findViewById(R.id.info_subheader)).setVisibility(View.GONE);
		((TextView)parent.findViewById(R.id.info_description)).setText(R.string.setup_help_text);
		parent.findViewById(R.id.close_button).setOnClickListener(closeClickListener);
		// A tap on the overlay background goes to the same listener, but only the close button's
		// id hides it, so the tap is taken and the overlay stays.
		infoOverlay.setOnClickListener(closeClickListener);
		((TextView)parent.findViewById(R.id.info_header)).setText(R.string.help);
	}

	/**
	 * Stores no drawable or help flag, so onCreateView reads 0 and false and builds the plain
	 * variant.
	 */
	public static LoadingFragment newInstance(final int headerText) {
		Bundle args = new Bundle();
		args.putInt("textResource", headerText);

		LoadingFragment frag = new LoadingFragment();
		frag.setArguments(args);
		return frag;
	}

	public static Fragment newInstance(final int headerText, final int drawableId) {
		Bundle args = new Bundle();
		args.putInt("textResource", headerText);
		args.putInt("drawableResource", drawableId);

		LoadingFragment frag = new LoadingFragment();
		frag.setArguments(args);
		return frag;
	}
	
	/**
	 * With showHelp set, onCreateView fills the overlay and wires the help action.
	 */
	public static Fragment newInstance(final int headerText, final int drawableId, boolean showHelp) {
		Bundle args = new Bundle();
		args.putInt("textResource", headerText);
		args.putInt("drawableResource", drawableId);
		args.putBoolean("showHelp", showHelp);

		LoadingFragment frag = new LoadingFragment();
		frag.setArguments(args);
		return frag;
	}


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Bundle args = getArguments();

		int textResource = args.getInt("textResource");
		// A missing key reads as 0, which selects the branch without a graphic.
		int drawableResource = args.getInt("drawableResource");
		boolean showHelp = args.getBoolean("showHelp");

		View view = inflater.inflate(R.layout.fragment_loading, container, false);
		final TextView header = (TextView)view.findViewById(R.id.header_text);
		header.setText(textResource);

		BottomBar bottomBar;
		// With a graphic, every bottom bar control is hidden; without one, only the right button
		// and the help control are hidden.
		if(drawableResource != 0) {
			((ImageView)view.findViewById(R.id.graphic)).setImageResource(drawableResource);
			view.findViewById(R.id.graphic).setVisibility(View.VISIBLE);
			bottomBar = new BottomBar(view, listener).hideAll();
		} else {
			bottomBar = new BottomBar(view, listener).setRightVisible(false).setHelpVisibility(View.GONE);
		}

		// Without showHelp the overlay is never set up and no help action is registered.
		if(showHelp) {
            setupHelpOverlay(view);
            bottomBar.setHelpAction(showOverlayAction);
		}

		return view;
	}
	private final View.OnClickListener closeClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			if(view.getId() == R.id.close_button)
				infoOverlay.setVisibility(View.GONE);
		}
	};

	@Override
	public void onAttach(final Context context) {
		super.onAttach(context);
		try {
			// The host must implement BottomBarListener; a failed cast is rethrown with a message
			// that names the context.
			listener = (BottomBarListener)context;
		} catch(ClassCastException ce) {
			throw new ClassCastException(context + " must implement NavigationListener");
		}
	}
}
