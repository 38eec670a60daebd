/*
 * Runs a short settings check for one thermostat as a step machine. onResume always starts at the
 * technician warning. A right click moves from the warning to the settings overview, then sends a
 * confirm payload to the thermostat and waits. HomeState events then move the flow to success or
 * retry. The listener is registered only between onResume and onPause. The step field and
 * setupConfig are shared by the click handlers, the listener and the fragments, which report edits
 * through onEvent.
 */
package com.obronex.cumulus.app.individualroom;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;

import com.obronex.cumulus.app.AppLog;
import com.obronex.cumulus.app.CumulusApplication;
import com.obronex.cumulus.app.firstuse.InstallationCode;
import com.obronex.cumulus.app.firstuse.setup.BottomBarListener;
import com.obronex.cumulus.app.firstuse.setup.FlowListener;
import com.obronex.cumulus.app.firstuse.setup.SetupActivity;
import com.obronex.cumulus.app.firstuse.setup.flow.GuideFragment;
import com.obronex.cumulus.app.firstuse.setup.flow.SetupNavigator;
import com.obronex.cumulus.app.firstuse.setup.screens.SettingOverviewFragment;
import com.obronex.cumulus.app.firstuse.setup.screens.SettingsHelper;
import com.obronex.cumulus.app.firstuse.setup.screens.TechnicianWarningFragment;
import com.obronex.cumulus.app.individualroom.configuration.RetryFragment;
import com.obronex.cumulus.app.individualroom.configuration.SetupCompleteFragment;
import com.obronex.cumulus.connect.ConnectManager;
import com.obronex.cumulus.connect.MessageBuilder;
import com.obronex.cumulus.mapping.DominionProtocol;
import com.obronex.cumulus.model.HomeState;
import com.obronex.cumulus.model.HouseManager;
import com.obronex.cumulus.model.Marker;
import com.obronex.cumulus.model.Room;
import com.obronex.cumulus.model.ThermostatDevice;
import com.obronex.cumulus.status.ConfirmableRoom;
import com.obronex.cumulus.status.Switchable;
import com.obronex.cumulus.status.ThermostatStatus;
import com.obronex.dna.icon.R;

public class QuickConfigActivity extends FragmentActivity implements BottomBarListener, FlowListener, Marker {
    /**
     * Each show method sets this together with the fragment it shows, and the click handlers and
     * listener branch on it.
     */
    private Step step = Step.OVERVIEW;
    /**
     * Values sent in the confirm payload: taken from the room on resume, replaced by defaults when
     * the room has none, and overwritten whenever onEvent is called.
     */
    private InstallationCode.SelectedSetupValues setupConfig;

    private enum Step {
        WARNING,
        OVERVIEW,
        CONFIRM,
        RETRY,
        SUCCESS,
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Passing null stops the fragment manager from restoring saved fragments; onResume
        // rebuilds the flow from the warning step anyway.
        super.onCreate(null);
        if (CumulusApplication.isSupported()) {
            AppLog.log("QuickConfig is only for Dominion...");
            finish();
            return;
        }
        SettingsHelper.prefetchOffsetTable();
        setContentView(R.layout.setup_phase_activity_fragment_container);
    }

    @Override
    protected void onResume() {
        super.onResume();
        HomeState.getInstance().addListener(responseListener);

        ThermostatDevice room = getCurrentRoom();
        // The instanceof check is false for null as well. Resuming mid-wait shows the warning
        // again, which moves step off CONFIRM, so later confirm results are ignored.
        if (room != null && room instanceof ThermostatStatus) {
            setupConfig = room.getSetupState();
            if (setupConfig == null) {
                //load some defaults
                setupConfig = SetupActivity.DEFAULT_SETTINGS;
            }
            showWarningStep();
        } else {
            exitSetup();
        }
    }

    /**
     * A room that is not Switchable leaves both the screen and step unchanged, so the flow stays
     * on the warning step.
     */
    private void onRoomUpdated(final Room room) {
        if (room instanceof Switchable) {
            //update the fragment
            showFragment(SettingOverviewFragment.newInstance(setupConfig, ((Switchable) room).isEnabled(), true));

            step = Step.OVERVIEW;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        HomeState.getInstance().removeListener(responseListener);
    }

    private final HomeState.HomeStateListener responseListener = new HomeState.HomeStateListener() {
        // True when the last result handled during the CONFIRM step was IN_PROGRESS.
        private boolean wasInProgress = false;

        @Override
        public void onEvent(final HomeState.HomeStateListener.Event event) {
            final Room room = getCurrentRoom();
            // Runs for any event and in any step, so losing the room ends the flow at once.
            if (room == null || !(room instanceof ConfirmableRoom)) {
                exitSetup();
            } else {
                final ConfirmableRoom.ConfirmResult confirmResult = ((ConfirmableRoom) room).getConfirmResult();
                // Returns before wasInProgress is updated, so events outside the CONFIRM step do
                // not change it.
                if(confirmResult == null || step!=Step.CONFIRM){
                    return;
                }
                Log.d("QuickConfigActivity", "Received confirm response while waiting or it. response=" + confirmResult);
                switch (confirmResult) {
                    case IN_PROGRESS:
                        break;

                    case CONFIRMED:
                        // Acts only right after an IN_PROGRESS: the sequence IN_PROGRESS,
                        // CONFIRMED shows success, while a CONFIRMED that arrives first is
                        // ignored.
                        if (wasInProgress) {
                            //we were waiting for thermostat and got it, make success step
                            showSuccessStep();
                        }
                        break;

                    case TIMED_OUT:
                        if (wasInProgress) {
                            //we got a timeout, assume it didn't go well
                            showRetryStep();
                        }
                        break;
                }

                // Any result other than IN_PROGRESS clears the flag, so a second CONFIRMED or
                // TIMED_OUT in a row does nothing.
                wasInProgress = (confirmResult == ConfirmableRoom.ConfirmResult.IN_PROGRESS);
            }
        }
    };

    private void exitSetup() {
        finish();
        SetupNavigator.openSetup(this);
    }

    /**
     * Uses the "roomId" extra with -1 as the default. A null result passes the cast, but a room of
     * another type makes the cast throw.
     */
    private ThermostatDevice getCurrentRoom() {
        return (ThermostatDevice) HouseManager.getInstance().getSelectedHouse()
                .getThermostat(getIntent().getIntExtra("roomId", -1));
    }

    @Override
    public void onRightClick() {
        final ThermostatDevice room = getCurrentRoom();
        if (room != null) {
            // CONFIRM has no case, so a right click while waiting does nothing.
            switch (step) {
                case WARNING:
                    onRoomUpdated(room);
                    break;
                case OVERVIEW:
                case RETRY:
                    //send message
                    final MessageBuilder payloadToConfirm =
                            SettingsHelper.buildPayload(setupConfig,
                                    false,
                                    DominionProtocol.PairingMessageType.MDG_CONFIRM_SYSTEM_WIZARD_INFO,
                                    DominionProtocol.DeviceGroup.MDG);
                    // The payload goes to the thermostat's serial number, and the screen then
                    // switches to CONFIRM so the listener starts handling results.
                    ConnectManager.getInstance().sendToPeer(room.getSerialNumber(), payloadToConfirm);

                    //show waiting for thermostat
                    showConfirmStep();
                    break;
                case SUCCESS: {
                    //done with setup
                    exitSetup();
                    break;
                }
            }
        } else {
            exitSetup();
        }
    }

    private void showConfirmStep() {
        final GuideFragment fragment = new GuideFragment();
        final Bundle bundle = new Bundle();
        bundle.putIntArray("HelpTexts", new int[]{R.string.configuration_confirm_message});
        bundle.putIntArray("HelpImages", new int[]{3});
        // Hides the right button, so during the wait the user can only go left, which exits.
        bundle.putBoolean("BottomBar_rightVisible", false);
        fragment.setArguments(bundle);

        // step is set before the fragment is shown, so events that arrive during the transaction
        // are already matched against CONFIRM.
        step = Step.CONFIRM;
        showFragment(fragment);
    }

    private void showWarningStep() {
        final TechnicianWarningFragment warningFragment = new TechnicianWarningFragment();
        showFragment(warningFragment);
        step = Step.WARNING;
    }

    @Override
    public void onLeftClick() {
        // Only the overview goes back, to the warning; every other step leaves the activity.
        switch (step) {
            case OVERVIEW:
                showWarningStep();
                break;

            case WARNING:
            case CONFIRM:
            case RETRY:
            case SUCCESS:
                exitSetup();
                break;
        }
    }

    @Override
    public void onEvent(InstallationCode.SelectedSetupValues setupConfig) {
        this.setupConfig = setupConfig;
    }

    @Override
    public void onNavigateWithName(String name, InstallationCode.SelectedSetupValues setupValues) {
        //this activity doesn't support opening the specified fragment
        throw new UnsupportedOperationException("Not allowed to set hexa");
    }

    /**
     * Nothing is added to the back stack, so the Back key leaves the activity instead of returning
     * to the previous step; commitAllowingStateLoss avoids an exception if state was already
     * saved.
     */
    protected void showFragment(Fragment fragment) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.container, fragment).setTransition(0);
        transaction.commitAllowingStateLoss();
    }

    private void showRetryStep() {
        RetryFragment retryFragment = new RetryFragment();
        showFragment(retryFragment);
        step = Step.RETRY;
    }

    private void showSuccessStep() {
        SetupCompleteFragment successFragment = new SetupCompleteFragment();
        showFragment(successFragment);
        step = Step.SUCCESS;
    }
}
