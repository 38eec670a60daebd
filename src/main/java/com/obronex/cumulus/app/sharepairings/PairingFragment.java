package com.obronex.cumulus.app.sharepairings;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.obronex.cumulus.app.firstuse.setup.BottomBar;
import com.obronex.cumulus.app.firstuse.setup.BottomBarListener;
import com.obronex.dna.icon.R;

/**
 * Holds text for the pairing process.
 * 
 */
public class PairingFragment extends Fragment {
	/** Listener for bottom-bar events. */
	private BottomBarListener	listener;

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);

		// The host activity must implement BottomBarListener; otherwise attaching fails at once
		// with a clear message instead of failing later on a button press.
		try {
			listener = (BottomBarListener) context;
		} catch (ClassCastException e) {
			throw new ClassCastException("must implement NavigationListener");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_firstuse_message, container, false);

		// get the relevant texts and an image as
		// provided by the args
		int bodyTextId = getArguments().getInt("textHeader");
		int subHeadingTextId = getArguments().getInt("textBody");
		int imageId = getArguments().getInt("image");
		boolean showRight = getArguments().getBoolean("showRight");

		TextView body = (TextView) view.findViewById(R.id.header);
		TextView subHeading = (TextView) view.findViewById(R.id.description);
		ImageView image = (ImageView) view.findViewById(R.id.image);

		body.setText(bodyTextId);
		subHeading.setText(subHeadingTextId);
		// An image id of 0 means no image; the view then keeps its layout visibility.
		if (imageId != 0) {
			image.setImageDrawable(getResources().getDrawable(imageId));
			image.setVisibility(View.VISIBLE);
		}

		BottomBar bottomBar = new BottomBar(view, listener);
		bottomBar.setRightVisible(showRight);

		return view;
	}

	/**
	 * Creates a new PairingFragment with the specified args and returns it.
	 * 
	 * @param textHeader
	 *            The main text at the top.
	 * @param textBody
	 *            An additional line of text.
	 * @param image
	 *            An image that displays in the middle.
	 * @param showRight
	 *            Whether to show the button to the right or not.
	 * @return A fragment containing all the provided info.
	 */
	static public PairingFragment newInstance(int textHeader, int textBody, int image, boolean showRight) {
		// The values travel in the arguments bundle so the fragment can be recreated by the system
		// with the same texts.
		Bundle args = new Bundle();
		args.putInt("textHeader", textHeader);
		args.putInt("textBody", textBody);
		args.putInt("image", image);
		args.putBoolean("showRight", showRight);

		PairingFragment fragment = new PairingFragment();

		fragment.setArguments(args);

		return fragment;
	}

}
