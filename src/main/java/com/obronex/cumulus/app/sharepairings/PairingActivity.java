/*
 * Base for pairing screens: it receives pairing events from ConnectManager only while resumed and
 * ends itself once paused. Subclasses supply the event callbacks and swap the fragments they show
 * through showFragment.
 */
package com.obronex.cumulus.app.sharepairings;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;

import com.obronex.cumulus.app.firstuse.setup.BottomBarListener;
import com.obronex.cumulus.connect.ConnectManager;
import com.obronex.cumulus.model.Marker;
import com.obronex.dna.icon.R;

public abstract class PairingActivity extends AppCompatActivity implements BottomBarListener, Marker {
	/**
	 * Replaces the fragment visible to the user.
	 */
	protected void showFragment(Fragment fragment) {
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

		// Fragments are tagged by their toString text, and a transition of 0 means no animation.
		transaction.replace(R.id.container, fragment, fragment.toString()).setTransition(0);
		// Lets the swap run even after the state has been saved, at the cost of possibly losing it
		// on recreation.
		transaction.commitAllowingStateLoss();
	}

	@Override
	protected void onResume() {
		super.onResume();

		ConnectManager.getInstance().setPairingListener(this);
	}

	@Override
	protected void onPause() {
		super.onPause();

		ConnectManager.getInstance().setPairingListener(null);

		// Leaving the foreground ends the activity, so a pairing run never resumes from a paused
		// screen.
		finish();
	}

	public abstract void onPairingState(PairingState state);

	public abstract void onDataReceived(byte[] value);

	public abstract void setOtp(String string);

	public abstract void onErrorMessage(String string);

	/** Specifies states of the pairing process. */
	public enum PairingState {
		LOST_SDG_CONNECTION, LOST_PEER_CONNECTION, LOST_THERMOSTAT_CONNECTION, OTP_TIMEOUT, OTP_MISMATCH, PAIRING_COMPLETE;
	};
}
