/*
 * Runs the factory reset of one thermostat room, chosen by the roomPeerId intent extra, as a flow
 * of screens in one container: prompt, then guide while waiting, then timeout or complete.
 * Bottom-bar clicks and the back key branch on the type of currentFragment. Asking for the reset
 * sends a local confirm request through the room's controller. A HomeState listener then watches
 * the room's confirm result to move the flow on and, on confirmation, to remove the room from the
 * selected house.
 */
package com.obronex.cumulus.app.individualroom.factoryreset;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import com.obronex.cumulus.app.firstuse.FirstUseActivity;
import com.obronex.cumulus.app.firstuse.setup.BottomBarListener;
import com.obronex.cumulus.app.firstuse.setup.flow.GuideFragment;
import com.obronex.cumulus.model.HomeState;
import com.obronex.cumulus.model.House;
import com.obronex.cumulus.model.House2;
import com.obronex.cumulus.model.HouseManager;
import com.obronex.cumulus.model.Marker;
import com.obronex.cumulus.model.ThermostatDevice;
import com.obronex.cumulus.status.ConfirmableRoom;
import com.obronex.cumulus.home.storage.HomeManager;
import com.obronex.dna.icon.R;

/**
 * An activity which handles resetting a remote thermostat back to its factory default setting.
 */
public class FactoryResetActivity extends AppCompatActivity implements BottomBarListener, Marker {
	private Fragment currentFragment;
	private String roomPeerId;

	/**
	 * Acts only while the guide is shown, and only on a result whose previous event there was
	 * IN_PROGRESS, so a TIMED_OUT or CONFIRMED left over from an earlier request is ignored.
	 * Example: IN_PROGRESS then CONFIRMED removes the room and shows the complete screen;
	 * CONFIRMED alone does nothing.
	 */
	private final HomeState.HomeStateListener confirmResponseListener = new HomeState.HomeStateListener() {
		private boolean wasInProgress = false;
		@Override
		public void onEvent(HomeState.HomeStateListener.Event event) {
			ThermostatDevice room = findRoom();
			// The room disappears once confirmRoomReset removes it, so the complete screen must
			// stay open; on any other screen a missing room ends the activity.
			if (room == null || !(room instanceof ConfirmableRoom)) {
				if (!(currentFragment instanceof ResetCompleteFragment)) {
					FactoryResetActivity.this.finish();
				}
				return;
			}
			ConfirmableRoom.ConfirmResult confirmResult = ((ConfirmableRoom)room).getConfirmResult();
			if (confirmResult == null) return;
			if (currentFragment instanceof GuideFragment) {
				Log.d("FactoryResetActivity", "Received confirm response while waiting or it. response=" + confirmResult);
				switch (confirmResult) {
					case TIMED_OUT:
						if (wasInProgress) {
							showResetTimeout();
						}
						break;
					case CONFIRMED:
						if (wasInProgress) {
							confirmRoomReset();
							showResetComplete();
						}
						break;
				}
				wasInProgress = (confirmResult == ConfirmableRoom.ConfirmResult.IN_PROGRESS);
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_factory_reset);

		roomPeerId = getIntent().getStringExtra("roomPeerId");

		if (savedInstanceState == null) {
			showFragment(new FactoryResetPromptFragment());
		} else {
			// After recreation the fragment manager restores the shown screen itself, so only the
			// field needs refilling.
			currentFragment = getSupportFragmentManager().findFragmentById(R.id.container);
		}
	}

	@Override
	public void onBackPressed() {
		if (currentFragment instanceof FactoryResetPromptFragment) {
			finish();
		}

		// Leaving the guide goes back to the prompt and sends nothing to the thermostat, so the
		// reset is not asked for again.
		if (currentFragment instanceof GuideFragment) {
			showResetPrompt();
		}
		if (currentFragment instanceof ResetTimeoutFragment) {
			showResetPrompt();
		}
		if (currentFragment instanceof ResetCompleteFragment) {
			// back is ignored once the reset is done
		}
	}

	protected void showFragment(Fragment fragment) {
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		// commitAllowingStateLoss lets a listener event swap screens even after state is saved;
		// the field is set at once, before the transaction runs.
		ft.replace(R.id.container, fragment, fragment.toString()).setTransition(0);
		ft.commitAllowingStateLoss();
		currentFragment = fragment;
	}

	private ThermostatDevice findRoom() {
		HouseManager houseManager = HouseManager.getInstance();
		House2 house = houseManager.getSelectedHouse();
		// Returns null when the selected house is not a House or has no room with this peer id.
		if (house instanceof House) {
			ThermostatDevice room = ((House) house).findRoomByPeerId(roomPeerId);
			if (room != null) {
				return room;
			}
		}
		return null;
	}



	@Override
	protected void onResume() {
		super.onResume();
		// Paired with removal in onPause, so events that arrive in the background are not seen and
		// wasInProgress keeps its last value.
		HomeState.getInstance().addListener(confirmResponseListener);
	}

	@Override
	protected void onPause() {
		super.onPause();
		HomeState.getInstance().removeListener(confirmResponseListener);
	}

	public void showResetPrompt() {
		showFragment(new FactoryResetPromptFragment());
	}

	private void showResetComplete() {
		showFragment(new ResetCompleteFragment());
	}

	private void showConfirmHelp() {
		GuideFragment guideFragment = new GuideFragment();

		Bundle bundle = new Bundle();
		bundle.putIntArray("HelpTexts", new int[]{R.string.factory_reset_confirm});
		// One help text, the image value 3, and a false flag under the right-visibility key; the
		// guide is left through back or through the listener's result.
		bundle.putIntArray("HelpImages", new int[]{3});
		bundle.putBoolean("BottomBar_rightVisible", false);
		guideFragment.setArguments(bundle);

		showFragment(guideFragment);
	}

	private void confirmRoomReset() {
		House2 house = HouseManager.getInstance().getSelectedHouse();
		// Removes the room found again by peer id from the selected house once the device
		// confirms; this drops its pairing and peer.
		house.removeThermostat(findRoom());
	}

	private void showResetTimeout() {
		showFragment(new ResetTimeoutFragment());
	}

	private void launchFirstUseIfNeeded() {
		if (!HomeManager.getRepository().hasPairings()) {
			Intent intent = new Intent(this, FirstUseActivity.class);
			// CLEAR_TASK together with NEW_TASK makes first-use the only activity in a new task;
			// this is called before finish in onRightClick.
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			startActivity(intent);
		}
	}

	@Override
	public void onRightClick() {
		// The checks are not else-chained, but each move here sets currentFragment to a guide,
		// whose branch is empty, so one click moves only one step.
		if (currentFragment instanceof FactoryResetPromptFragment) {
			// The user asks for the reset: the local confirm request goes to the thermostat once,
			// then the guide waits for its confirmation.
			cancelRoomOperation();
			showConfirmHelp();
		}
		if (currentFragment instanceof GuideFragment) {}
		if (currentFragment instanceof ResetTimeoutFragment) {
			cancelRoomOperation();
			showConfirmHelp();
		}
		if (currentFragment instanceof ResetCompleteFragment) {
			Log.d("FactoryResetActivity", "Reset complete, finishing");
			launchFirstUseIfNeeded();
			finish();
		}
	}

	private void cancelRoomOperation() {
		ThermostatDevice room = findRoom();
		// Expects the room to still be in the selected house, since findRoom returns null
		// otherwise.
		room.createController().confirmLocalRequest();
	}

	@Override
	public void onLeftClick() {
		// The left button follows the same per-screen rules as back.
		onBackPressed();
	}
}
