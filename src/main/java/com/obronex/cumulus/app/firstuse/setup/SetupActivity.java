/*
 * Runs a step-by-step setup wizard that connects the phone to a thermostat over a local link,
 * collects names, Wi-Fi details or installer settings, writes them to the device and then waits
 * for the device to come online through the cloud. All navigation goes through the step field:
 * bottom-bar, fragment and connection callbacks change it, set a slide direction and call
 * showCurrentStep, which either swaps in the fragment for that step or starts connecting or
 * saving. Many moves add or subtract one from the step's ordinal, so the order of the SetupStep
 * constants is part of the logic. Timed work runs on a main-looper Handler. The cloud poller and
 * several delayed step changes check the step before they act. Most entered values survive
 * re-creation through the saved-instance Bundle.
 */
package com.obronex.cumulus.app.firstuse.setup;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import com.obronex.cumulus.app.CumulusApplication;
import com.obronex.cumulus.app.MainActivity;
import com.obronex.cumulus.app.firstuse.BaseConnectManager;
import com.obronex.cumulus.app.firstuse.ConfiguredStartFragment;
import com.obronex.cumulus.app.firstuse.FirstUseActivity;
import com.obronex.cumulus.app.firstuse.InstallationCode;
import com.obronex.cumulus.app.firstuse.LoadingFragment;
import com.obronex.cumulus.app.firstuse.UserSetupStartFragment;
import com.obronex.cumulus.app.firstuse.setup.flow.ActivityTransition;
import com.obronex.cumulus.app.firstuse.setup.flow.AddHouseFragment;
import com.obronex.cumulus.app.firstuse.setup.flow.CloudConnectionErrorFragment;
import com.obronex.cumulus.app.firstuse.setup.flow.CloudErrorFragment;
import com.obronex.cumulus.app.firstuse.setup.flow.ConnectionErrorC1Fragment;
import com.obronex.cumulus.app.firstuse.setup.flow.ConnectionErrorFragment;
import com.obronex.cumulus.app.firstuse.setup.flow.CustomSsidFragment;
import com.obronex.cumulus.app.firstuse.setup.flow.DialogUtils;
import com.obronex.cumulus.app.firstuse.setup.flow.GuideFragment;
import com.obronex.cumulus.app.firstuse.setup.flow.HouseNameFragment;
import com.obronex.cumulus.app.firstuse.setup.flow.InvalidHexaFragment;
import com.obronex.cumulus.app.firstuse.setup.flow.ManualConnectionFragment;
import com.obronex.cumulus.app.firstuse.setup.flow.NamePhoneFragment;
import com.obronex.cumulus.app.firstuse.setup.flow.PairingsFullFragment;
import com.obronex.cumulus.app.firstuse.setup.flow.ThermostatNameFragment;
import com.obronex.cumulus.app.firstuse.setup.flow.UserSavedFragment;
import com.obronex.cumulus.app.firstuse.setup.flow.WifiPasswordFragment;
import com.obronex.cumulus.app.firstuse.setup.flow.WifiSsidFragment;
import com.obronex.cumulus.app.firstuse.setup.screens.ContinueOrRestartFragment;
import com.obronex.cumulus.app.firstuse.setup.screens.EnterHexFragment;
import com.obronex.cumulus.app.firstuse.setup.screens.NewOrReplaceFragment;
import com.obronex.cumulus.app.firstuse.setup.screens.SettingListFragment;
import com.obronex.cumulus.app.firstuse.setup.screens.SettingOverviewFragment;
import com.obronex.cumulus.app.firstuse.setup.screens.SettingSelector;
import com.obronex.cumulus.app.firstuse.setup.screens.SettingsHelper;
import com.obronex.cumulus.app.firstuse.setup.screens.TechnicianWarningFragment;
import com.obronex.cumulus.model.House2;
import com.obronex.cumulus.model.HouseManager;
import com.obronex.cumulus.home.storage.HomeManager;
import com.obronex.cumulus.home.storage.HomeRepository;
import com.obronex.cumulus.permission.StoragePermissionHelper;
import com.obronex.cumulus.playservices.PlayServicesChecker;
import com.obronex.cumulus.model.device.FormatUtils;
import com.obronex.cumulus.connect.ConnectManager;
import com.obronex.cumulus.connect.MdgProxy;
import com.obronex.cumulus.connect.MessageBuilder;
import com.obronex.cumulus.mapping.DnaSchema;
import com.obronex.cumulus.mapping.DominionProtocol;
import com.obronex.cumulus.mapping.ProtocolIds;
import com.obronex.dna.icon.R;

import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.Date;

public class SetupActivity extends FragmentActivity implements BaseConnectManager.ConnectListener, BottomBarListener,
        ErrorListener, HouseChoiceListener, SetupCallbacks {

    /**
     * Installer values used when the wizard starts and again when the installer chooses to start
     * over in onEvent(RestartChoice); they are what the technician setting screens show before
     * anything is picked.
     */
    public static final InstallationCode.SelectedSetupValues DEFAULT_SETTINGS =
            new InstallationCode.SelectedSetupValues(
                    InstallationCode.SetupTimer.ON, InstallationCode.FlooringType.TILES,
                    InstallationCode.RoomType.BATHROOM,
                    InstallationCode.SensorType.DEVI_15K, InstallationCode.ControlMode.ROOM_AND_FLOOR, 100);

    private static final String TAG = "SetupActivity";

    /**
     * Bundle keys written by onSaveInstanceState and read back by onCreate; renaming one drops
     * that value for any state saved under the old key.
     */
    private static final String ACTIVE_SETUP_STATE = "SetupActivity_ActiveSetupState";
    private static final String SETTINGS = "SetupActivity_settings";
    private static final String HEXA = "SetupActivity_hexa";
    private static final String ROOM_NAME = "SetupActivity_roomName";
    private static final String HOUSE_ID = "SetupActivity_houseId";
    private static final String HOUSE_NAME = "SetupActivity_houseName";
    private static final String WIFI_SSID = "SetupActivity_wifiSsid";
    private static final String WIFI_PASSWORD = "SetupActivity_wifiPassword";
    private static final String PHONE_NAME = "SetupActivity_phoneName";
    private static final String USER_STEP = "SetupActivity_userStep";
    private static final String PEER_ID = "peerId";
    private static final String MANUAL_CONNECT = "SetupActivity_manualConnect";

    /**
     * Code entered on the hex screen through onNavigateWithName; it is cleared on restart and
     * tested with InstallationCode.isBreakoutCode once the existing thermostat connects.
     */
    private String hexaCode;
    /**
     * Current wizard position; handlers change it first and then call showCurrentStep, and
     * onCreate restores it from its saved ordinal.
     */
    private SetupStep step;
    /**
     * Selected house id, or null when none is known; because a Bundle int cannot hold null,
     * onCreate maps the missing-key default of -1 back to null.
     */
    private Integer houseId;
    private String roomName;
    private String houseName;
    /**
     * Wi-Fi network name kept as raw bytes so it goes to the thermostat unchanged;
     * getWifiSsidString decodes it as UTF-8 only for display.
     */
    private byte[] wifiSsid;
    /**
     * SSID that was current when the password was last typed, paired with cachedPassword so
     * getWifiPasswordOrDefault only reuses a password for the same network; neither of the two is
     * put into the saved state.
     */
    private byte[] cachedSsid;
    private String wifiPassword;
    private String cachedPassword;
    private String phoneName;
    /**
     * Phase of setupPoller: 0 means the next run opens a new cloud wait, 1 means it is waiting for
     * the peer; it is saved so onResume can restart an interrupted wait.
     */
    private int userStep = 0;
    /**
     * skipWifi leaves Wi-Fi out of the saved message, demoBehavior picks MainActivity over
     * FirstUseActivity on exit, manualConnect marks that the phone was sent to join the thermostat
     * network by hand, and waitingForSave suppresses connection-failure screens while the cloud
     * wait runs.
     */
    private boolean skipWifi, demoBehavior, manualConnect, waitingForSave;
    /**
     * Peer id taken from the local link at save time; the poller uses it to ask ConnectManager
     * whether that same device has come online.
     */
    private String peerId;

    /**
     * Repeating check that waits up to 60 s for the saved thermostat to show up as a connected
     * peer. startSaving posts it after 2 s, and a retry or a resume posts it at once. On timeout
     * it reads a progress byte from the device to choose the error screen.
     */
    private final Runnable setupPoller = new Runnable() {
        // Lives only in this runnable and is not saved, so each pass through userStep 0 opens a
        // fresh 60 s window.
        private long startTime;

        @Override
        public void run() {
            // Ends the loop without rescheduling once the wizard has left the saving steps, for
            // example after success, an error screen or the user going back.
            if (step != SetupStep.USER_SAVING && step != SetupStep.USER_CONFIGURED_SAVING && step != SetupStep.RETRY_SAVING) {
                return;
            }
            switch (userStep) {
                case 0: // Determine initial startTime
                    // Elapsed realtime counts from boot and ignores wall-clock changes, so
                    // changing the clock does not shift the timeout.
                    startTime = SystemClock.elapsedRealtime();
                    BaseConnectManager.getInstance().start();
                    // connectionHeld makes the request happen once per hold; the hold is released
                    // on timeout and in onPause, and a restart from userStep 0 requests it again.
                    if (!connectionHeld) {
                        CumulusApplication.getInstance().getServices().requestConnection();
                        connectionHeld = true;
                    }

                    userStep = 1;
                    showFragment(LoadingFragment.newInstance(R.string
                            .setup_thermostat_connecting_to_cloud, R.mipmap.command_render_base_857));
                    break;
                case 1: // Waiting for the peer to connect
                    // Success: the peer captured in startSaving is reported connected, so the
                    // wizard moves to USER_SUCCESS and the return skips the reschedule.
                    if (ConnectManager.getInstance().isPeerConnected(peerId)) {
                        step = SetupStep.USER_SUCCESS;
                        transition = TransitionDirection.FORWARD;
                        showCurrentStep();
                        waitingForSave = false;
                        return;
                    }

                    // Example: with startTime 10000 ms, the first poll after elapsed time passes
                    // 70000 ms takes this branch; at one poll per 5 s that is about twelve waiting
                    // polls.
                    if (startTime + 60000 < SystemClock.elapsedRealtime()) {
                        // if control api not connected, then stop trying, since data from MDG can't be read
                        if (MdgProxy.isControlConnected()) {
                            if (BaseConnectManager.getInstance().isConnected()) {
                                byte[] value = BaseConnectManager.getInstance().readRaw(
                                        DominionProtocol.DeviceGroup.DOMINION_SYSTEM.id,
                                        DominionProtocol.PairingMessageType.SYSTEM_MDG_CONNECT_PROGRESS.id);
                                // A reply of any length other than one byte is discarded, so it
                                // counts as no reply and leads to CLOUD_CONNECT_FAILED.
                                if ((value != null) && (value.length != 1)) {
                                    value = null;
                                }
                                if (value != null) {
                                    // The single progress byte picks the screen: 1 gives
                                    // CLOUD_CONNECT_C1, 2 gives C2, 3 gives C3, and any other
                                    // value, including 0, gives CLOUD_CONNECT_OTHER.
                                    switch (value[0]) {
                                        case 1:
                                            //Connect to SSID fail
                                            step = SetupStep.CLOUD_CONNECT_C1;
                                            break;
                                        case 2:
                                            //No IP from SSID
                                            step = SetupStep.CLOUD_CONNECT_C2;
                                            break;
                                        case 3:
                                            //No Internet
                                            step = SetupStep.CLOUD_CONNECT_C3;
                                            break;
                                        default:
                                            //Any other error
                                            step = SetupStep.CLOUD_CONNECT_OTHER;
                                            break;
                                    }
                                } else {
                                    step = SetupStep.CLOUD_CONNECT_FAILED;
                                }
                            } else {
                                step = SetupStep.CLOUD_CONNECT_FAILED;
                            }
                        } else {
                            step = SetupStep.CLOUD_CONNECT_FAILED_NO_MDG;
                        }

                        // Clearing waitingForSave after the error screen lets later
                        // CONNECTION_FAILED events show the connection error again.
                        transition = TransitionDirection.FORWARD;
                        showCurrentStep();
                        waitingForSave = false;

                        if (connectionHeld) {
                            CumulusApplication.getInstance().getServices().releaseConnection();
                            connectionHeld = false;
                        }
                        return;
                    }
                    break;
            }
            // Reached after the first-run setup and after each wait poll without a result, so the
            // first peer check comes 5 s after the window opens.
            handler.postDelayed(this, 5000);
        }
    };
    /**
     * Installer choices, replaced as a whole by onEvent(SelectedSetupValues), onNavigateWithName
     * and a restart.
     */
    private InstallationCode.SelectedSetupValues settings = DEFAULT_SETTINGS;
    /**
     * Bound to the main looper so every delayed callback runs on the UI thread, where it may
     * change step and replace fragments.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    /**
     * True while this activity holds the app-wide connection requested in setupPoller; it keeps
     * the release from happening twice.
     */
    private boolean connectionHeld = false;
    /**
     * Slide direction for the next showFragment call, which consumes it and resets it to NONE.
     */
    private TransitionDirection transition = TransitionDirection.NONE;

    // The new install flow is always used.
    private boolean isNewInstallFlow() {
        return true;
    }

    /**
     * Handles choices from the cloud error screens: a retry restarts the cloud wait, proceed opens
     * the app, and the C1 to OTHER codes jump straight to the matching error step.
     */
    @Override
    public void onEvent(final ErrorListener.ErrorType type) {
        switch (type) {
            case RETRY_CLOUD_CONNECT:
                userStep = 0;
                // The poller is only queued here; when this runs on the main thread, the poller
                // starts after this method returns, by which time step is RETRY_SAVING and passes
                // the poller's guard.
                handler.post(setupPoller);
                step = SetupStep.RETRY_SAVING;
                showFragment(LoadingFragment.newInstance(R.string
                        .setup_thermostat_connecting_to_cloud, R.mipmap.command_render_base_857));
                break;
            case PROCEED_TO_APP:
                openMainActivity();
                break;
            case C1:
                step = SetupStep.CLOUD_CONNECT_C1;
                transition = TransitionDirection.FORWARD;
                showCurrentStep();
                break;
            case C2:
                step = SetupStep.CLOUD_CONNECT_C2;
                transition = TransitionDirection.FORWARD;
                showCurrentStep();
                break;
            case C3:
                step = SetupStep.CLOUD_CONNECT_C3;
                transition = TransitionDirection.FORWARD;
                showCurrentStep();
                break;
            case OTHER_ERROR:
                step = SetupStep.CLOUD_CONNECT_OTHER;
                transition = TransitionDirection.FORWARD;
                showCurrentStep();
                break;
            default:
                break;
        }
    }

    /**
     * Moves one step forward. Most steps go to the next ordinal; the cases below block the move,
     * skip a step or jump to a step outside the ordered runs.
     */
    @Override
    public void onRightClick() {
        // While coarse location is not granted, checkLocationPermission asks for it and the
        // forward move is dropped; the user must tap again once the permission is granted.
        if (checkLocationPermission()) {
            return;
        }
        switch (step) {
            case NEW_CONNECTING:
            case TECHNICIAN_NEW_SAVING:
            case TECHNICIAN_EXISTING_CONNECTING:
            case TECHNICIAN_EXISTING_SAVING:
            case USER_SAVING:
            case USER_CONFIGURED_SAVING:
                // Next is ignored while a connection attempt is running; when none is running, the
                // break keeps the same step, so showCurrentStep starts connecting or saving again.
                if (BaseConnectManager.getInstance().isActive()) {
                    Log.d(TAG, "Ignoring next since waiting for LocalConnectManager: " + step);
                    return;
                }
                break;
            case NEW_OR_REPLACE:
            case TECHNICIAN_PROCEED:
            // Next has no target on these steps; the step changes only through the other callbacks
            // in this class.
            case HEXA_CODE_ILLEGAL:
            case CLOUD_CONNECT_FAILED_NO_MDG:
            case CLOUD_CONNECT_C2 :
            case CLOUD_CONNECT_C3 :
            case CLOUD_CONNECT_OTHER :
            case CLOUD_CONNECT_FAILED:
                Log.d(TAG, "Ignoring next since no default next is available: " + step);
                return;
            case USER_SUCCESS:
                openMainActivity();
                return;

            // Skip the following step when already connected.
            case TECHNICIAN_NEW_SETTINGS:
            case TECHNICIAN_EXISTING_SETTINGS:
            case USER_WIFI_PASSWORD:
            case USER_CONFIGURED_OVERVIEW:
            case RETRY_PASSWORD:
                // Skips the reconnect guide when the local link is still up. Example:
                // USER_WIFI_PASSWORD plus 2 is USER_SAVING and plus 1 is USER_REACTIVATE;
                // TECHNICIAN_NEW_SETTINGS plus 2 is TECHNICIAN_NEW_SAVING. This relies on each of
                // these steps being followed by its reconnect guide and then its saving step in
                // SetupStep.
                if (BaseConnectManager.getInstance().isConnected()) {
                    step = SetupStep.values()[step.ordinal() + 2];
                } else {
                    step = SetupStep.values()[step.ordinal() + 1];
                }
                break;

            // State to show room or phone depending on application flow
            case USER_HOUSE_NAME:
                // With the new flow the house name goes straight to the phone name, so
                // USER_THERMO_NAME is reached only through ADD_HOUSE.
                if (isNewInstallFlow()) {
                    step = SetupStep.USER_PHONE_NAME;
                } else {
                    step = SetupStep.values()[step.ordinal() + 1];
                }
                break;

            case ADD_HOUSE:
                // ADD_HOUSE sits outside the ordered user run, so its next step is named
                // explicitly.
                step = SetupStep.USER_THERMO_NAME;
                break;
            case USER_MANUAL_SSID:
                // Choosing a network clears any earlier skip, so startSaving writes Wi-Fi again.
                skipWifi = false;
                step = SetupStep.USER_WIFI_PASSWORD;
                break;
            case RETRY_MANUAL_SSID:
                step = SetupStep.RETRY_PASSWORD;
                break;
            case USER_WIFI_SSID:
            case RETRY_SSID:
                // No break: after clearing skipWifi this falls into default, so USER_WIFI_SSID
                // goes to USER_WIFI_PASSWORD and RETRY_SSID goes to RETRY_PASSWORD.
                skipWifi = false;

            default:
                // Examples: USER_THERMO_NAME goes to USER_PHONE_NAME, USER_REACTIVATE to
                // USER_SAVING and CLOUD_CONNECT_C1 to RETRY_GUIDE. The last SetupStep constant
                // must be handled above, or this index runs past the end of values().
                step = SetupStep.values()[step.ordinal() + 1];
                break;

        }
        transition = TransitionDirection.FORWARD;
        showCurrentStep();
    }

    /**
     * Writes everything the user chose to the thermostat in one message, records the house locally
     * and starts the cloud wait. Callers run it only when the local link reports connected, since
     * both the peer id and the message go over that link.
     */
    private void startSaving() {
        // Set before sending, so a CONNECTION_FAILED raised while the thermostat leaves the local
        // link for Wi-Fi is ignored in onEvent.
        waitingForSave = true;
        // Captured now, while the local link is up, because the poller later looks for this peer
        // through ConnectManager.
        peerId = BaseConnectManager.getInstance().getConnectedPeerId();
        transition = TransitionDirection.FORWARD;
        showFragment(LoadingFragment.newInstance(R.string.setup_thermostat_saving, R.mipmap.command_render_base_857));

        MessageBuilder builder = new MessageBuilder();
        // The phone's own id, held as hex text, is turned into bytes and sent as the new pairing.
        byte[] tmp = InstallationCode.hexToBytes(MdgProxy.getLocalId());
        builder.addPayload(ProtocolIds.instance.mdgDomain, ProtocolIds.instance.mdgAddPairing, tmp);
        builder.addDateTime(ProtocolIds.instance.systemDomain, ProtocolIds.instance.systemTime,
                new Date());

        if (isNewInstallFlow()) {
            // Always taken, since isNewInstallFlow returns true. The house name below is encoded
            // with the platform default charset, while the phone name further down is encoded as
            // UTF-8.
            builder.addPayload(DnaSchema.ConfigGroup.SYSTEM.id, DnaSchema.Attribute.SYSTEM_TIME_OFFSET_TABLE.id,
                    SettingsHelper.getOffsetTable());

            final byte[] b = houseName.getBytes();
            builder.addPayload(DnaSchema.ConfigGroup.ALL_ROOMS.id, DnaSchema.Attribute.HOUSE_NAME.id, b);
        }

        // With the new flow this reduces to !skipWifi: when the user skipped Wi-Fi, the SSID, the
        // key and the connect flags are all left out.
        if (!isNewInstallFlow() || !skipWifi) {
            final byte[] b = wifiSsid;
            // A null password adds no key entry; the SSID and the flags are still sent.
            writeWifiPassword(builder, wifiPassword);
            int wifiFunction = ProtocolIds.instance.wifiDomain;
            builder.addPayload(wifiFunction, ProtocolIds.instance.wifiConnectSsid, b);
            builder.addByte(wifiFunction, ProtocolIds.instance.wifiConnect, 1);
            builder.addByte(wifiFunction, ProtocolIds.instance.wifiSecurity, 2);
        }

        builder.addByte(ProtocolIds.instance.systemDomain, ProtocolIds.instance.systemSetupDone, 1);
        byte[] bytes = phoneName.getBytes(Charset.forName("UTF-8"));
        builder.addPayload(ProtocolIds.instance.mdgDomain, ProtocolIds.instance.mdgPairingDescription, bytes);
        // All entries go to the device in this single send.
        BaseConnectManager.getInstance().sendMessage(builder);

        if (isNewInstallFlow()) {
            // Always taken, so the pairing is recorded through HomeRepository unless the app
            // reports itself unsupported.
            registerDevice();
        } else {
            completeSetupWithRoom("Living");
        }

        // Resetting userStep makes the first poll, 2 s from now, take the setup branch and open a
        // fresh 60 s window.
        userStep = 0;
        handler.postDelayed(setupPoller, 2000);
    }

    /**
     * Adds the key as ASCII bytes; String.getBytes encodes each character outside ASCII as the
     * replacement byte '?'. A null password is left out.
     */
    private void writeWifiPassword(MessageBuilder builder, final String password) {
        if (password != null) {
            final byte[] b = password.getBytes(Charset.forName("ASCII"));
            builder.addPayload(ProtocolIds.instance.wifiDomain, ProtocolIds.instance.wifiConnectKey, b);
        }
    }

    /**
     * The field this.roomName and the parameter roomName are different values: the call passes the
     * field set by onRoomNameChanged together with the parameter, which both callers give as
     * "Living". It then selects houseId as the current house.
     */
    private void completeSetupWithRoom(String roomName) {
        HouseManager houseManager = HouseManager.getInstance();
        houseManager.addHouse(BaseConnectManager.getInstance().getConnectedPeerId(),
                this.roomName, houseId, roomName);
        houseManager.selectHouse(houseId);
    }

    /**
     * Records the connected thermostat as a pairing in HomeRepository, names it after the house
     * entered in this setup and selects it, using the returned pairing id as the house id. When
     * CumulusApplication.isUnsupported is true, it instead resolves houseId from the house name
     * and goes through HouseManager.
     */
    private void registerDevice() {
        // The thermostat line keeps its houses apart from the pairings (a pairing without a house
        // is no house at all): the thermostat joins the house named in this setup.
        if (CumulusApplication.isUnsupported()) {
            houseId = HouseManager.getInstance().getHouseIdByName(houseName);
            completeSetupWithRoom("Living");
            return;
        }
        HomeRepository repository = HomeManager.getRepository();

        int pairingId = repository.addPairing(BaseConnectManager.getInstance().getConnectedPeerId());
        repository.renameHouse(pairingId, houseName);
        HouseManager.getInstance().selectHouse(pairingId);
    }

    /**
     * Shows the screen for the current step.
     */
    private void showCurrentStep() {
        // Cleared on every screen change, so manualConnect is true only while the manual-connect
        // screen from onEvent is the latest one; onResume relies on this.
        manualConnect = false;
        Log.d(TAG, "Setup for step: " + step);

        BaseConnectManager localManager = BaseConnectManager.getInstance();

        switch (step) {
            case NEW_OR_REPLACE:
                showFragment(new NewOrReplaceFragment());
                break;
            case NEW_ACTIVATE:
                showFragment(createActivateFragment());
                break;
            case NEW_CONNECTING:
                startConnecting();
                break;
            case TECHNICIAN_WARNING:
                showFragment(new TechnicianWarningFragment());
                break;
            case TECHNICIAN_NEW_SETTINGS:
            case TECHNICIAN_EXISTING_SETTINGS:
                // Both settings overviews use the current installer values and the thermostat's
                // breakout flag, which is read over the local link each time the screen is shown.
                showFragment(SettingOverviewFragment.newInstance(settings,
                        localManager.readFlag(DominionProtocol.DeviceGroup.DOMINION_SYSTEM.id,
                                DominionProtocol.PairingMessageType.SYSTEM_INFO_BREAKOUT.id), false));
                break;
            case TECHNICIAN_NEW_SETTING_1:
                showTechnicianSetting(SettingSelector.SettingType.CONTROL_MODE);
                break;
            case TECHNICIAN_NEW_SETTING_2:
                showTechnicianSetting(SettingSelector.SettingType.SENSOR);
                break;
            case TECHNICIAN_NEW_SETTING_3:
                showTechnicianSetting(SettingSelector.SettingType.FLOOR);
                break;
            case TECHNICIAN_NEW_SETTING_4:
                showTechnicianSetting(SettingSelector.SettingType.ROOM);
                break;
            case TECHNICIAN_NEW_SETTING_5:
                showTechnicianSetting(SettingSelector.SettingType.OUTPUT);
                break;
            case TECHNICIAN_NEW_SETTING_6:
                showTechnicianSetting(SettingSelector.SettingType.TIMER);
                break;
            case TECHNICIAN_NEW_SAVING:
                // If the link is up the write happens now; otherwise connecting starts, and
                // CONNECTION_ESTABLISHED in onEvent then calls saveTechnicianSettings.
                if (localManager.isConnected()) {
                    saveTechnicianSettings();
                } else {
                    startConnecting();
                }
                break;
            case TECHNICIAN_NEW_RECONNECT:
                showFragment(createReconnectFragment());
                break;
            case TECHNICIAN_EXISTING_HEXA:
                showFragment(EnterHexFragment.newInstance(null, false));
                break;
            case TECHNICIAN_EXISTING_ACTIVATE:
                showFragment(createActivateFragment());
                break;
            case TECHNICIAN_EXISTING_CONNECTING:
                startConnecting();
                break;
            case TECHNICIAN_EXISTING_SAVING:
                if (localManager.isConnected()) {
                    saveTechnicianSettings();
                } else {
                    startConnecting();
                }
                break;
            case TECHNICIAN_EXISTING_RECONNECT:
                showFragment(createReconnectFragment());
                break;
            case TECHNICIAN_SUCCESS:
                // No fragment is shown for this step, so the saving screen stays up for 2 s; the
                // move on happens only if nothing has changed the step meanwhile.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (step == SetupStep.TECHNICIAN_SUCCESS) {
                            step = SetupStep.TECHNICIAN_PROCEED;
                            transition = TransitionDirection.FORWARD;
                            showCurrentStep();
                        }
                    }
                }, 2000);
                break;
            case TECHNICIAN_PROCEED:
                showFragment(new ContinueOrRestartFragment());
                break;
            case HEXA_CODE_ILLEGAL:
                showFragment(new InvalidHexaFragment());
                break;
            case CLOUD_CONNECT_FAILED_NO_MDG:
                // isNewInstallFlow is always true, so the flag passed to each of these error
                // screens is false.
                showFragment(CloudErrorFragment.newInstance(R.string.setup_error_no_mdg_header,
                        R.string.setup_error_no_mdg_description, !isNewInstallFlow()));
                break;
            case CLOUD_CONNECT_C2:
                showFragment(CloudErrorFragment.newInstance(R.string.setup_error_no_ip_header,
                        R.string.setup_error_no_ip_description, !isNewInstallFlow()));
                break;
            case CLOUD_CONNECT_C3:
                showFragment(CloudErrorFragment.newInstance(R.string.setup_error_no_internet_header,
                        R.string.setup_error_no_internet_description, !isNewInstallFlow()));
                break;
            case CLOUD_CONNECT_OTHER:
                showFragment(CloudErrorFragment.newInstance(R.string.setup_error_other_header,
                        R.string.setup_error_other_description, !isNewInstallFlow()));
                break;
            case CLOUD_CONNECT_FAILED:
                showFragment(new CloudConnectionErrorFragment());
                break;
            case USER_INITIAL_MESSAGE:
                showFragment(UserSetupStartFragment.newInstance());
                break;
            case USER_PAIRINGS_FULL:
            case USER_CONFIGURED_PAIRINGS_FULL:
                //Retrieve max pairings
                byte[] maxPairings = localManager.readRaw(ProtocolIds.instance.mdgDomain,
                        ProtocolIds.instance.mdgPairingCount);
                // The pairings-full screen is possible only when the first byte of the pairing
                // count equals 10, the number of description and id slots read below; a null or
                // empty reply skips the check.
                if ((maxPairings != null) && (maxPairings.length > 0) && (maxPairings[0] == 10)) {
                    int[] indexes = new int[]{
                            ProtocolIds.instance.mdgPairing0Description,
                            ProtocolIds.instance.mdgPairing1Description,
                            ProtocolIds.instance.mdgPairing2Description,
                            ProtocolIds.instance.mdgPairing3Description,
                            ProtocolIds.instance.mdgPairing4Description,
                            ProtocolIds.instance.mdgPairing5Description,
                            ProtocolIds.instance.mdgPairing6Description,
                            ProtocolIds.instance.mdgPairing7Description,
                            ProtocolIds.instance.mdgPairing8Description,
                            ProtocolIds.instance.mdgPairing9Description};
                    // read house names
                    String[] houses = new String[indexes.length];
                    for (int i = 0; i < houses.length; i++) {
                        houses[i] = localManager.readString(ProtocolIds.instance.mdgDomain,
                                indexes[i]);
                    }

                    // read uuids
                    indexes = new int[]{
                            ProtocolIds.instance.mdgPairing0Id,
                            ProtocolIds.instance.mdgPairing1Id,
                            ProtocolIds.instance.mdgPairing2Id,
                            ProtocolIds.instance.mdgPairing3Id,
                            ProtocolIds.instance.mdgPairing4Id,
                            ProtocolIds.instance.mdgPairing5Id,
                            ProtocolIds.instance.mdgPairing6Id,
                            ProtocolIds.instance.mdgPairing7Id,
                            ProtocolIds.instance.mdgPairing8Id,
                            ProtocolIds.instance.mdgPairing9Id};
                    String[] uuids = new String[indexes.length];
                    boolean presentUuid = false;
                    String currentId = MdgProxy.getLocalId();
                    // Each slot id is turned into hex text and compared with this phone's id; if
                    // the phone already holds one of the pairings, no slot needs to be freed.
                    for (int i = 0; i < uuids.length; i++) {
                        String uuid = FormatUtils.toHex(localManager.readRaw(ProtocolIds.instance.mdgDomain,
                                indexes[i]), 1, 32);
                        if (uuid.equals(currentId)) {
                            presentUuid = true;
                        }
                        uuids[i] = uuid;
                    }
                    // Every slot belongs to another phone, so the user picks one to remove, and
                    // onHouseNameChanged then revokes it.
                    if (!presentUuid) {
                        showFragment(PairingsFullFragment.newInstance(houses, uuids));
                        return;
                    }
                }

                // No removal is needed: continue to the house name, or to the phone name for a
                // configured thermostat. transition keeps the value the caller set, because no
                // fragment has been shown yet in this pass.
                step = step == SetupStep.USER_PAIRINGS_FULL ? SetupStep.USER_HOUSE_NAME: SetupStep.USER_CONFIGURED_PHONE_NAME;
                showCurrentStep();
                break;
            case USER_HOUSE_NAME:
                if (isNewInstallFlow()) {
                    // The name already stored on the thermostat is offered first; houseName from
                    // this session is the fallback.
                    String txt = localManager.readString(
                            DnaSchema.ConfigGroup.ALL_ROOMS.id,
                            DnaSchema.Attribute.HOUSE_NAME.id);
                    if (txt == null) {
                        txt = houseName;
                    }
                    showFragment(AddHouseFragment.newInstance(txt, false));
                } else {
                    String houseNameText = localManager.readString(
                            DominionProtocol.DeviceGroup.DOMINION_SYSTEM.id,
                            DominionProtocol.PairingMessageType.SYSTEM_HOUSE_NAME.id);
                    showFragment(HouseNameFragment.newInstance(houseId, houseNameText, false));
                }
                break;
            case USER_THERMO_NAME:
                final String thermoName = getRoomNameOrDefault();
                showFragment(ThermostatNameFragment.newInstance(thermoName, houseId, false));
                break;
            case USER_PHONE_NAME:
                showFragment(NamePhoneFragment.newInstance(getPhoneNameOrDefault()));
                break;
            case USER_WIFI_SSID:
                showFragment(WifiSsidFragment.newInstance(getWifiSsidString(), false));
                break;
            case RETRY_SSID:
                showFragment(WifiSsidFragment.newInstance(getWifiSsidString(), false));
                break;
            case USER_WIFI_PASSWORD:
                showFragment(WifiPasswordFragment.newInstance(getWifiPasswordOrDefault(), false));
                break;
            case RETRY_PASSWORD:
                showFragment(WifiPasswordFragment.newInstance(getWifiPasswordOrDefault(), false));
                break;
            case USER_REACTIVATE:
            case USER_CONFIGURED_REACTIVATE:
            case RETRY_REACTIVATE:
                showFragment(createReconnectFragment());
                break;
            case USER_SAVING:
            case USER_CONFIGURED_SAVING:
            case RETRY_SAVING:
                // Same pattern as the technician saving steps: save now if linked, otherwise
                // connect and let CONNECTION_ESTABLISHED call startSaving.
                if (localManager.isConnected()) {
                    startSaving();
                } else {
                    startConnecting();
                }
                break;
            case USER_SUCCESS:
                // The local link is closed before the success screen. The bundle sets the bottom
                // bar's right label and hides its left button, and onLeftClick ignores back here
                // as well.
                localManager.disconnect();
                Bundle bundle = new Bundle();
                bundle.putInt("BottomBar_rightText", R.string.setup_user_succes_start_button);
                bundle.putBoolean("BottomBar_leftVisible", false);
                showFragment(UserSavedFragment.newInstance(bundle, R.string.setup_thermostat_user_saved));
                break;
            case USER_CONFIGURED_INITIAL_MESSAGE:
                showFragment(ConfiguredStartFragment.newInstance());
                break;
            case USER_CONFIGURED_PHONE_NAME:
                showFragment(NamePhoneFragment.newInstance(getPhoneNameOrDefault()));
                break;
            case USER_CONFIGURED_OVERVIEW:
                showOverview();
                break;
            case CLOUD_CONNECT_C1:
                showFragment(ConnectionErrorC1Fragment.newInstance(!isNewInstallFlow()));
                break;
            case ADD_HOUSE:
                // Offers the house name stored on the thermostat; unlike USER_HOUSE_NAME, this has
                // no fallback to houseName.
                showFragment(AddHouseFragment.newInstance(
                        localManager.readString(
                                DominionProtocol.DeviceGroup.DOMINION_SYSTEM.id,
                                DominionProtocol.PairingMessageType.SYSTEM_HOUSE_NAME.id),
                        false));
                break;
            case USER_MANUAL_SSID:
                showFragment(CustomSsidFragment.newInstance(getWifiSsidString(), false));
                break;
            case RETRY_MANUAL_SSID:
                showFragment(CustomSsidFragment.newInstance(getWifiSsidString(), false));
                break;
            case RETRY_GUIDE:
                showFragment(createReconnectFragment());
                break;
            case RETRY_CONNECTING:
                startConnecting();
                break;
        }
    }

    /**
     * Returns the name given in this session or, when that is null or empty, the room name stored
     * on the thermostat, which may itself be null.
     */
    private String getRoomNameOrDefault() {
        BaseConnectManager localManager = BaseConnectManager.getInstance();
        String name = roomName;
        if ((name == null) || name.isEmpty()) {
            name = localManager.readString(DominionProtocol.DeviceGroup.DOMINION_SYSTEM.id,
                    DominionProtocol.PairingMessageType.SYSTEM_ROOM_NAME.id);
        }
        return name;
    }

    /**
     * Gathers the thermostat's house name and the room and Wi-Fi values, preferring the ones from
     * this session, for the configured-thermostat overview.
     */
    private void showOverview() {
        BaseConnectManager localManager = BaseConnectManager.getInstance();
        String house = localManager.readString(
                DominionProtocol.DeviceGroup.DOMINION_SYSTEM.id,
                DominionProtocol.PairingMessageType.SYSTEM_HOUSE_NAME.id);
        String room = getRoomNameOrDefault();
        String ssid = getWifiSsidString();
        String password = getWifiPasswordOrDefault();

        // When no house is selected yet, a demo house whose description equals the thermostat's
        // house name becomes the selection; the first match wins, and no match leaves houseId
        // null.
        if (houseId == null && house != null) {
            for (House2 demoHouse : HouseManager.getInstance().getDemoHouses()) {
                if (house.equals(demoHouse.getDescription())) {
                    houseId = demoHouse.getId();
                    break;
                }
            }
        }

        showFragment(SetupOverviewFragment.newInstance(house, room, ssid,
                password, houseId));
    }

    /**
     * Falls back to the name saved by onStringEntered during an earlier setup. Only null triggers
     * the fallback, so an empty name entered here is kept.
     */
    private String getPhoneNameOrDefault() {
        String name = phoneName;
        if (phoneName == null) {
            name = CumulusApplication.getPrefs().getString("SetupClientPhoneName", null);
        }
        return name;
    }

    /**
     * An empty SSID counts as missing, both in memory and from the thermostat; the method returns
     * null when neither has one.
     */
    private String getWifiSsidString() {
        BaseConnectManager localManager = BaseConnectManager.getInstance();
        byte[] ssid = wifiSsid;
        if (ssid == null || ssid.length == 0) {
            ssid = localManager.readBytes(ProtocolIds.instance.wifiDomain, ProtocolIds.instance.wifiConnectSsid);
        }
        if (ssid != null && ssid.length != 0) {
            return new String(ssid, Charset.forName("UTF-8"));
        }
        return null;
    }

    /**
     * Order of preference: the password entered in this session; then the cached password, if it
     * is not empty and was typed for an SSID with the same bytes (Arrays.equals compares content,
     * not identity); then the key stored on the thermostat.
     */
    private String getWifiPasswordOrDefault() {
        String passwd = wifiPassword;
        if (passwd == null && cachedSsid != null && Arrays.equals(cachedSsid, wifiSsid) && cachedPassword != null && !cachedPassword.isEmpty()) {
            passwd = cachedPassword;
        }
        if (passwd == null) {
            BaseConnectManager localManager = BaseConnectManager.getInstance();
            passwd = localManager.readString(ProtocolIds.instance.wifiDomain, ProtocolIds.instance.wifiConnectKey);
        }
        return passwd;
    }

    /**
     * Shows the picker for one installer setting, given the current values and the thermostat's
     * breakout flag.
     */
    private void showTechnicianSetting(final SettingSelector.SettingType settingType) {
        showFragment(SettingListFragment.newInstance(settings, settingType, false,
                BaseConnectManager.getInstance().readFlag(DominionProtocol.DeviceGroup.DOMINION_SYSTEM.id,
                        DominionProtocol.PairingMessageType.SYSTEM_INFO_BREAKOUT.id)));
    }

    /**
     * With FLAG_ACTIVITY_CLEAR_TOP, if a MainActivity is already in the task, the activities above
     * it are closed; finish then drops this wizard as well.
     */
    private void openMainActivity() {
        Intent intent = new Intent(this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        ActivityTransition.apply(this);
        finish();
    }

    /**
     * Shows a loading fragment and sends a write message.
     * A check is scheduled to see if communication with the thermostat was successful.
     */
    private void saveTechnicianSettings() {
        transition = TransitionDirection.FORWARD;
        showFragment(LoadingFragment.newInstance(R.string.setup_thermostat_saving));

        MessageBuilder messageBuilder = SettingsHelper.buildPayload(settings, true);

        BaseConnectManager.getInstance().sendMessage(messageBuilder);

        // The first check comes 2 s after sending, then one check every 1 s until isWriteComplete
        // reports true, at which point the wizard moves to TECHNICIAN_SUCCESS.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (BaseConnectManager.getInstance().isWriteComplete()) {
                    step = SetupStep.TECHNICIAN_SUCCESS;
                    transition = TransitionDirection.FORWARD;
                    showCurrentStep();
                } else {
                    handler.postDelayed(this, 1000);
                }
            }
        }, 2000);
    }

    /**
     * Shared by all connecting steps. Results are handled in onEvent(BaseConnectManager.Event),
     * which acts only while step is one of the connecting or saving steps.
     */
    private void startConnecting() {
        showConnectingProgress();
        BaseConnectManager manager = BaseConnectManager.getInstance();
        // Carries on from the thermostat's network when the phone is already on it, else scans.
        if (!manager.connectIfReady()) {
            manager.startScan();
        }
    }

    private void showConnectingProgress() {
        if (isNewInstallFlow()) {
            showFragment(LoadingFragment.newInstance(R.string.setup_enable_icon,
                    R.mipmap.command_render_base_857, true));
        } else {
            showFragment(LoadingFragment.newInstance(R.string.setup_themostat_connecting));
        }
    }

    private void showCommunicating() {
        showFragment(LoadingFragment.newInstance(R.string.setup_thermostat_communicating));
    }

    /**
     * Moves one step back and also serves the system back button. Most steps go to the previous
     * ordinal; the cases below leave the wizard, ignore back or jump to a named step.
     */
    @Override
    public void onLeftClick() {
        Log.d(TAG, "Previous from step: " + step);
        // Since isNewInstallFlow is always true, back from any step up to USER_HOUSE_NAME in
        // SetupStep order closes the link and leaves the wizard. That covers every technician step
        // and the start of the user run.
        if (isNewInstallFlow() && step.ordinal() <= SetupStep.USER_HOUSE_NAME.ordinal()) {
            exitToFirstUse();
            return;
        }
        switch (step) {
            case NEW_CONNECTING:
            case TECHNICIAN_NEW_SAVING:
            case TECHNICIAN_EXISTING_CONNECTING:
            case TECHNICIAN_EXISTING_SAVING:
            case USER_SAVING:
            case USER_CONFIGURED_SAVING:
            case RETRY_SAVING:
            case RETRY_CONNECTING:
                // Only an attempt still running without a link is stopped; an established link
                // stays open.
                if (BaseConnectManager.getInstance().isActive() && !BaseConnectManager.getInstance().isConnected()) {
                    Log.d(TAG, "Stopping connect - user is going back");
                    BaseConnectManager.getInstance().disconnect();
                }
                if (isNewInstallFlow()) {
                    // From any saving or connecting step that gets this far, back lands on the
                    // Wi-Fi password screen.
                    step = SetupStep.USER_WIFI_PASSWORD;
                } else {
                    step = SetupStep.values()[step.ordinal() - 1];
                }
                break;
            case NEW_OR_REPLACE:
                finishSetup();
                return;
            case HEXA_CODE_ILLEGAL:
                // HEXA_CODE_ILLEGAL is last in SetupStep, so it passes the early exit; the link to
                // the rejected thermostat is closed before the code is asked for again.
                BaseConnectManager.getInstance().disconnect();
                step = SetupStep.TECHNICIAN_EXISTING_HEXA;
                break;
            case CLOUD_CONNECT_FAILED_NO_MDG:
            case CLOUD_CONNECT_FAILED:
            case USER_SUCCESS:
            case TECHNICIAN_SUCCESS:
                // Back is blocked on these result screens; only their forward actions lead on.
                Log.d(TAG, "Ignoring previous since it is not allowed at this point");
                return;
            case CLOUD_CONNECT_C2 :
            case CLOUD_CONNECT_C3 :
            case CLOUD_CONNECT_OTHER :
            case CLOUD_CONNECT_C1:
                // The old flow falls back to the generic cloud error, while the new flow blocks
                // back here.
                if (!isNewInstallFlow()) {
                    step = SetupStep.CLOUD_CONNECT_FAILED;
                    break;
                }
                Log.d(TAG, "Ignoring previous since it is not allowed at this point");
                return;
            case USER_HOUSE_NAME:
                step = SetupStep.USER_INITIAL_MESSAGE;
                break;
            case ADD_HOUSE:
                // Without demo houses there is no house list to return to, so back leaves the
                // wizard.
                if (HouseManager.getInstance().getDemoHouses().isEmpty()) {
                    exitToFirstUse();
                    return;
                } else {
                    step = SetupStep.USER_HOUSE_NAME;
                }
                break;
            case USER_MANUAL_SSID:
                step = SetupStep.USER_WIFI_SSID;
                break;
            case RETRY_MANUAL_SSID:
                step = SetupStep.RETRY_SSID;
                break;
            case NEW_ACTIVATE:
                if (isNewInstallFlow()) {
                    finishSetup();
                    return;
                }
                step = SetupStep.NEW_OR_REPLACE;
                break;
            case TECHNICIAN_WARNING:
            case USER_INITIAL_MESSAGE:
            case USER_CONFIGURED_INITIAL_MESSAGE:
                // USER_CONFIGURED_INITIAL_MESSAGE is past the early exit, so back from it closes
                // the link and shows the plug-in guide again.
                BaseConnectManager.getInstance().disconnect();
                step = SetupStep.NEW_ACTIVATE;
                break;
            case TECHNICIAN_EXISTING_HEXA:
                step = SetupStep.NEW_OR_REPLACE;
                break;
            case TECHNICIAN_EXISTING_ACTIVATE:
                BaseConnectManager.getInstance().disconnect();
                step = SetupStep.TECHNICIAN_EXISTING_HEXA;
                break;
            case USER_CONFIGURED_PHONE_NAME:
                // Named explicitly so that back skips USER_CONFIGURED_PAIRINGS_FULL, which would
                // read the pairing slots again.
                step = SetupStep.USER_CONFIGURED_INITIAL_MESSAGE;
                break;
            case USER_PHONE_NAME:
                if (isNewInstallFlow()) {
                    // Back from the phone name returns to the house name, skipping
                    // USER_THERMO_NAME just as onRightClick does going forward.
                    step = SetupStep.USER_HOUSE_NAME;
                } else {
                    step = SetupStep.values()[step.ordinal() - 1];
                }
                break;
            default:
                // Examples: USER_WIFI_SSID goes to USER_PHONE_NAME, USER_REACTIVATE to
                // USER_WIFI_PASSWORD and RETRY_PASSWORD to RETRY_SSID.
                step = SetupStep.values()[step.ordinal() - 1];
                break;
        }
        transition = TransitionDirection.BACKWARDS;
        showCurrentStep();
    }

    /**
     * Used when backing out of the wizard: the local link is closed before leaving.
     */
    private void exitToFirstUse() {
        BaseConnectManager.getInstance().disconnect();
        finishSetup();
    }

    /**
     * Resets HomeManager, then goes to the main app when started with the "demobehavior" extra, or
     * to the first-use screen otherwise.
     */
    private void finishSetup() {
        HomeManager.getInstance().reset();
        Class<?> nextActivity = demoBehavior ? MainActivity.class : FirstUseActivity.class;
        startActivity(new Intent(this, nextActivity));
        ActivityTransition.apply(this);
        finish();
    }

    /**
     * Choice from the new-or-replace screen; like forward navigation, it is dropped while location
     * permission is missing. NEW goes to the plug-in guide and any other type goes to hex code
     * entry.
     */
    @Override
    public void onHouseTypeChosen(HouseType type) {
        if (checkLocationPermission()) {
            return;
        }
        if (type == HouseType.NEW) {
            step = SetupStep.NEW_ACTIVATE;
        } else {
            step = SetupStep.TECHNICIAN_EXISTING_HEXA;
        }
        transition = TransitionDirection.FORWARD;
        showCurrentStep();
    }

    /**
     * User choice on how to proceed after initial connect to a configured thermostat
     */
    @Override
    public void onEvent(RestartChoice choice) {
        // CONTINUE keeps the link and the values read so far and starts the user setup. Any other
        // choice closes the link, restores DEFAULT_SETTINGS, forgets the hex code and starts over.
        if (choice == RestartChoice.CONTINUE) {
            step = SetupStep.USER_INITIAL_MESSAGE;
        } else {
            BaseConnectManager.getInstance().disconnect();
            settings = DEFAULT_SETTINGS;
            hexaCode = null;
            step = SetupStep.NEW_OR_REPLACE;
        }
        transition = TransitionDirection.FORWARD;
        showCurrentStep();
    }

    /**
     * Takes a new set of installer values from the setting screens; saveTechnicianSettings writes
     * whichever set was stored last.
     */
    @Override
    public void onEvent(InstallationCode.SelectedSetupValues values) {
        settings = values;
    }

    /**
     * Stores the entered hex code together with the installer values that come with it.
     */
    @Override
    public void onNavigateWithName(String name, InstallationCode.SelectedSetupValues values) {
        hexaCode = name;
        settings = values;
    }

    /**
     * Sends a revoke for the pairing slot with this hex id and, after a delay, shows the
     * pairings-full step again so the slots are read again. With the new flow, a pairing-count
     * request follows after 5 s and the refresh waits 10 s; otherwise the refresh comes after 5 s.
     */
    @Override
    public void onHouseNameChanged(String uuid) {
        Log.d(TAG, "removePairing: " + uuid);
        transition = TransitionDirection.FORWARD;
        if (!isNewInstallFlow()) {
            showFragment(LoadingFragment.newInstance(R.string.setup_thermostat_full_saving));
        } else {
            showFragment(LoadingFragment.newInstance(R.string.setup_thermostat_full_saving,
                    R.mipmap.command_render_base_857));
        }
        MessageBuilder messageBuilder = new MessageBuilder();
        // uuid is the hex slot id chosen on the pairings-full screen, turned back into bytes.
        byte[] uuidBytes = InstallationCode.hexToBytes(uuid);
        messageBuilder.addPayload(ProtocolIds.instance.mdgDomain,
                ProtocolIds.instance.mdgRevokeSpecificPairing, uuidBytes);
        BaseConnectManager.getInstance().sendMessage(messageBuilder);

        final int delay;
        if (isNewInstallFlow()) {
            delay = 10000;
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    MessageBuilder messageBuilder = new MessageBuilder();
                    messageBuilder.addEmpty(ProtocolIds.instance.mdgDomain, ProtocolIds.instance.mdgPairingCount);
                    BaseConnectManager.getInstance().sendMessage(messageBuilder);
                }
            }, 5000);
        } else {
            delay = 5000;
        }

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Refreshes only if the user is still on a pairings-full step; showCurrentStep
                // then either shows the remaining slots or moves on once the count byte is no
                // longer 10 or this phone is found among them.
                if (step == SetupStep.USER_PAIRINGS_FULL ||step == SetupStep.USER_CONFIGURED_PAIRINGS_FULL) {
                    transition = TransitionDirection.FORWARD;
                    showCurrentStep();
                }
            }
        }, delay);
    }

    /**
     * Actions from the house and Wi-Fi screens. SKIP_WIFI marks Wi-Fi as skipped and goes straight
     * to saving; any other action leaves step unchanged and only redraws it.
     */
    @Override
    public void onEvent(HouseAction action) {
        if (action == HouseAction.ADD_HOUSE) {
            step = SetupStep.ADD_HOUSE;
        } else if (action == HouseAction.MANUAL_WIFI) {
            step = SetupStep.USER_MANUAL_SSID;
        } else if (action == HouseAction.SKIP_WIFI) {
            skipWifi = true;
            step = SetupStep.USER_SAVING;
        }
        transition = TransitionDirection.FORWARD;
        showCurrentStep();
    }

    @Override
    public void onRoomNameChanged(String name) {
        roomName = name;
    }

    @Override
    public void onHouseSelected(Integer houseId) {
        this.houseId = houseId;
    }

    /**
     * With the new flow, the name is only remembered for startSaving and registerDevice, and -1 is
     * returned while houseId stays as it was.
     */
    @Override
    public int createHouse(String name) {
        if (isNewInstallFlow()) {
            houseName = name;
            return -1;
        }
        return houseId = HouseManager.getInstance().getHouseIdByName(name);
    }

    /**
     * The phone name is also written to preferences, so a later setup offers it through
     * getPhoneNameOrDefault.
     */
    @Override
    public void onStringEntered(String p) {
        CumulusApplication.getPrefs().edit().putString("SetupClientPhoneName", p).apply();
        phoneName = p;
    }

    /**
     * Keeps the current wifiSsid array with the typed password, recording which network the
     * password belongs to.
     */
    @Override
    public void onWifiPasswordChanged(String p) {
        cachedPassword = p;
        cachedSsid = wifiSsid;
        wifiPassword = p;
    }

    @Override
    public void onWifiSsidChanged(byte[] s) {
        wifiSsid = s;
    }

    /**
     * Connection events matter only while a connecting or saving step is current; on any other
     * step they are dropped.
     */
    @Override
    public void onEvent(final BaseConnectManager.Event event) {
        Log.d(TAG, "LocalConnectManager.Event: " + event);
        switch (step) {
            case NEW_CONNECTING:
            case TECHNICIAN_NEW_SAVING:
            case TECHNICIAN_EXISTING_CONNECTING:
            case TECHNICIAN_EXISTING_SAVING:
            case USER_SAVING:
            case USER_CONFIGURED_SAVING:
            case RETRY_SAVING:
            case RETRY_CONNECTING:
                break;
            default:
                return;

        }
        switch (event) {
            case WAITING_FOR_DATA:
                // The new flow keeps its progress screen and shows no communicating screen.
                if (!isNewInstallFlow()) {
                    transition = TransitionDirection.FORWARD;
                    showCommunicating();
                }
                break;
            case CONFIRMATION_REQUIRED:
                transition = TransitionDirection.FORWARD;
                showConfirmConnection();
                break;
            case CONNECTION_FAILED:
                // Connection failures are ignored once a save has been written and the cloud wait
                // is running, because the thermostat drops the local link while joining Wi-Fi.
                if ((step == SetupStep.USER_SAVING || step == SetupStep.USER_CONFIGURED_SAVING
                        || step == SetupStep.RETRY_SAVING) && waitingForSave) {
                    return;
                }
                // Before a save is written, or when no save is pending, a dropped link shows the
                // connection error.
                showConnectionError();
                break;
            case CONNECTION_ESTABLISHED:
                BaseConnectManager localManager = BaseConnectManager.getInstance();
                if (step == SetupStep.NEW_CONNECTING) {
                    if (isNewInstallFlow()) {
                        // New flow: go straight to the pairings check, which continues to the
                        // house name when a slot is free or this phone is already paired.
                        step = SetupStep.USER_PAIRINGS_FULL;
                    } else {
                        byte[] control = localManager.readRaw(
                                DominionProtocol.DeviceGroup.DOMINION_SYSTEM.id,
                                DominionProtocol.PairingMessageType.SCHEDULER_CONTROL_INFO.id);
                        boolean schedulerOff = (control != null) && (control.length == 1) && (control[0] == 0);
                        byte[] wizard = localManager.readRaw(
                                DominionProtocol.DeviceGroup.DOMINION_SYSTEM.id,
                                DominionProtocol.PairingMessageType.SYSTEM_WIZARD_INFO.id);
                        boolean wizardUsed = (wizard != null) && (wizard.length == 7) && (wizard[6] == 1);

                        if (schedulerOff || !wizardUsed) {
                            step = SetupStep.TECHNICIAN_WARNING;
                        } else {
                            String room = localManager.readString(
                                    DominionProtocol.DeviceGroup.DOMINION_SYSTEM.id,
                                    DominionProtocol.PairingMessageType.SYSTEM_ROOM_NAME.id);
                            String house = localManager.readString(
                                    DominionProtocol.DeviceGroup.DOMINION_SYSTEM.id,
                                    DominionProtocol.PairingMessageType.SYSTEM_HOUSE_NAME.id);
                            byte[] ssid = localManager.readBytes(
                                    DominionProtocol.DeviceGroup.WIFI.id,
                                    DominionProtocol.PairingMessageType.WIFI_CONNECT_SSID.id);
                            String password = localManager.readString(
                                    DominionProtocol.DeviceGroup.WIFI.id,
                                    DominionProtocol.PairingMessageType.WIFI_CONNECT_KEY.id);
                            boolean sane = true;
                            if ((room == null) || (room.isEmpty())) {
                                sane = false;
                            }
                            if ((house == null) || (house.isEmpty())) {
                                sane = false;
                            }
                            if ((ssid == null) || (ssid.length <= 0)) {
                                sane = false;
                            }
                            if (sane) {
                                roomName = room;
                                wifiSsid = ssid;
                                wifiPassword = password;
                                step = SetupStep.USER_CONFIGURED_INITIAL_MESSAGE;
                            } else {
                                step = SetupStep.USER_INITIAL_MESSAGE;
                            }
                        }
                    }
                    transition = TransitionDirection.FORWARD;
                    showCurrentStep();
                } else if (step == SetupStep.TECHNICIAN_EXISTING_CONNECTING) {
                    boolean breakoutDevice = BaseConnectManager.getInstance().readFlag(
                            DominionProtocol.DeviceGroup.DOMINION_SYSTEM.id,
                            DominionProtocol.PairingMessageType.SYSTEM_INFO_BREAKOUT.id);
                    // Leads to HEXA_CODE_ILLEGAL only when isBreakoutCode accepts hexaCode and the
                    // breakout flag is not set.
                    if (InstallationCode.isBreakoutCode(hexaCode) && !breakoutDevice) {
                        step = SetupStep.HEXA_CODE_ILLEGAL;
                        transition = TransitionDirection.FORWARD;
                        showCurrentStep();
                    } else {
                        step = SetupStep.TECHNICIAN_EXISTING_SETTINGS;
                        transition = TransitionDirection.FORWARD;
                        showCurrentStep();
                    }
                } else if (step == SetupStep.USER_SAVING || step == SetupStep.USER_CONFIGURED_SAVING
                        || step == SetupStep.RETRY_SAVING) {
                    // The save deferred by a saving step runs now that the link is up.
                    startSaving();
                } else if (step == SetupStep.TECHNICIAN_EXISTING_SAVING || step == SetupStep.TECHNICIAN_NEW_SAVING) {
                    saveTechnicianSettings();
                } else if (step == SetupStep.RETRY_CONNECTING) {
                    // A retry reconnect continues by choosing the Wi-Fi network again.
                    step = SetupStep.RETRY_SSID;
                    transition = TransitionDirection.FORWARD;
                    showCurrentStep();
                }
                break;
            case DEVICE_NOT_FOUND:
                showConnectionError();
                break;
            case MANUAL_WIFI_NEEDED:
                // The flag carries into onResume, which resumes connecting instead of stepping
                // back when the user returns from joining the network by hand.
                manualConnect = true;
                showManualConnect();
                break;
        }
    }

    /**
     * Guide screen asking the user to confirm the connection; its right button is hidden, so the
     * wizard waits for the next connection event.
     */
    public void showConfirmConnection() {
        GuideFragment fragment = new GuideFragment();
        Bundle bundle = new Bundle();
        bundle.putIntArray("HelpTexts", new int[]{R.string.setup_confirm_connection});
        bundle.putIntArray("HelpImages", new int[]{3});
        bundle.putBoolean("BottomBar_rightVisible", false);
        fragment.setArguments(bundle);
        showFragment(fragment);
    }

    private void showConnectionError() {
        showFragment(new ConnectionErrorFragment());
    }

    /**
     * Restores the wizard from the Bundle or starts at NEW_ACTIVATE, which onResume turns into
     * NEW_CONNECTING; the first screen is drawn in onResume, not here.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Passing null means the support fragment manager restores no fragments; onResume redraws
        // the current step instead.
        super.onCreate(null);
        StoragePermissionHelper.requestStoragePermission(this);

        if (savedInstanceState != null) {
            roomName = savedInstanceState.getString(ROOM_NAME);
            // -1 is the default for a missing key, since onSaveInstanceState writes no house id
            // when it is null.
            houseId = savedInstanceState.getInt(HOUSE_ID, -1);
            if (houseId == -1) {
                houseId = null;
            }
            houseName = savedInstanceState.getString(HOUSE_NAME);
            wifiSsid = savedInstanceState.getByteArray(WIFI_SSID);
            wifiPassword = savedInstanceState.getString(WIFI_PASSWORD);
            phoneName = savedInstanceState.getString(PHONE_NAME);
            hexaCode = savedInstanceState.getString(HEXA);
            // Installer values come back from their int-array form, the reverse of toIntArray in
            // onSaveInstanceState.
            settings = InstallationCode.SelectedSetupValues.fromIntArray(
                    savedInstanceState.getIntArray(SETTINGS));
            peerId = savedInstanceState.getString(PEER_ID);
            // Restored so that onResume can tell whether the cloud wait had begun.
            userStep = savedInstanceState.getInt(USER_STEP);
            manualConnect = savedInstanceState.getBoolean(MANUAL_CONNECT);
        }

        if (savedInstanceState != null && savedInstanceState.containsKey(ACTIVE_SETUP_STATE)) {
            int index = savedInstanceState.getInt(ACTIVE_SETUP_STATE);
            // Steps are saved by ordinal, so reordering SetupStep changes which step a saved index
            // restores to.
            step = SetupStep.values()[index];
        } else {
            step = isNewInstallFlow() ? SetupStep.NEW_ACTIVATE : SetupStep.NEW_OR_REPLACE;
        }

        demoBehavior = getIntent().getBooleanExtra("demobehavior", false);

        setContentView(R.layout.setup_phase_activity_fragment_container);
    }

    @Override
    public void onBackPressed() {
        onLeftClick();
    }

    /**
     * Reattaches the connection manager and redraws the current step, first adjusting steps whose
     * work was cut off by onPause.
     */
    @Override
    public void onResume() {
        PlayServicesChecker.checkPlayServices(this);
        BaseConnectManager.getInstance().attachContext(this);
        SettingsHelper.prefetchOffsetTable();

        super.onResume();

        switch (step) {
            case USER_SUCCESS:
                // Setup finished while the activity was away, so go straight to the app.
                openMainActivity();
                return;
            case TECHNICIAN_SUCCESS:
                // Skips the success pause and shows the continue-or-restart screen.
                step = SetupStep.TECHNICIAN_PROCEED;
                break;
            case NEW_CONNECTING:
            case TECHNICIAN_NEW_SAVING:
            case TECHNICIAN_EXISTING_CONNECTING:
            case TECHNICIAN_EXISTING_SAVING:
                // Returning from joining the network by hand: resume connecting rather than
                // stepping back.
                if (manualConnect) {
                    showConnectionStatus();
                    return;
                }
                // Otherwise step back one to the guide before it: NEW_CONNECTING to NEW_ACTIVATE,
                // TECHNICIAN_NEW_SAVING to TECHNICIAN_NEW_RECONNECT, and
                // TECHNICIAN_EXISTING_SAVING to TECHNICIAN_EXISTING_RECONNECT.
                step = SetupStep.values()[step.ordinal() - 1];
                break;
            case USER_SAVING:
            case USER_CONFIGURED_SAVING:
            case RETRY_SAVING:
                // userStep 1 means the cloud wait was running when the activity paused. onPause
                // removed the poller and released the connection, so the wait restarts from
                // userStep 0 with a fresh 60 s window and a new connection request.
                if (userStep == 1) {
                    userStep = 0;
                    handler.post(setupPoller);
                    showFragment(LoadingFragment.newInstance(R.string.setup_thermostat_connecting_to_cloud, R.mipmap.command_render_base_857));
                    return;
                } else if (manualConnect) {
                    showConnectionStatus();
                    return;
                } else {
                    // Not yet waiting on the cloud: go back to the reconnect guide, for example
                    // from USER_SAVING to USER_REACTIVATE.
                    step = SetupStep.values()[step.ordinal() - 1];
                    break;
                }
            default:
                break;
        }

        // With the new flow the plug-in guide is skipped, so the first resume after onCreate goes
        // straight to NEW_CONNECTING, as does a NEW_CONNECTING that was stepped back above.
        if (isNewInstallFlow() && step == SetupStep.NEW_ACTIVATE) {
            step = SetupStep.values()[step.ordinal() + 1];
        }

        // No slide animation when redrawing after a resume.
        transition = TransitionDirection.NONE;
        showCurrentStep();
    }

    /**
     * Back from joining the thermostat's network by hand: connecting starts again from there.
     */
    private void showConnectionStatus() {
        // If an attempt is still running without a link, only its progress screen is shown;
        // otherwise a new attempt starts.
        if (BaseConnectManager.getInstance().isActive() && !BaseConnectManager.getInstance().isConnected()) {
            showConnectingProgress();
        } else {
            startConnecting();
        }
    }

    private void showManualConnect() {
        showFragment(new ManualConnectionFragment());
    }

    /**
     * Lets go of the connection manager, the held cloud connection and the poller; userStep is
     * kept, so onResume can restart the wait.
     */
    @Override
    public void onPause() {
        BaseConnectManager.getInstance().release();
        super.onPause();
        if (connectionHeld) {
            CumulusApplication.getInstance().getServices().releaseConnection();
            connectionHeld = false;
        }
        handler.removeCallbacks(setupPoller);
    }

    /**
     * Only non-null values are written, so onCreate reads missing ones back as null, or as -1 for
     * the house id; userStep and manualConnect are always written.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        SetupStep setupStep = step;
        if (setupStep != null) {
            outState.putInt(ACTIVE_SETUP_STATE, setupStep.ordinal());
        }

        if (roomName != null) {
            outState.putString(ROOM_NAME, roomName);
        }

        if (houseId != null) {
            outState.putInt(HOUSE_ID, houseId);
        }

        if (houseName != null) {
            outState.putString(HOUSE_NAME, houseName);
        }

        if (wifiSsid != null) {
            outState.putByteArray(WIFI_SSID, wifiSsid);
        }

        if (wifiPassword != null) {
            outState.putString(WIFI_PASSWORD, wifiPassword);
        }

        if (phoneName != null) {
            outState.putString(PHONE_NAME, phoneName);
        }

        if (hexaCode != null) {
            outState.putString(HEXA, hexaCode);
        }

        if (settings != null) {
            outState.putIntArray(SETTINGS, settings.toIntArray());
        }

        if (peerId != null) {
            outState.putString(PEER_ID, peerId);
        }

        outState.putInt(USER_STEP, userStep);
        outState.putBoolean(MANUAL_CONNECT, manualConnect);
    }

    /**
     * Two-page guide; the HelpTexts, HelpImages and HelpOverlay arrays hold one entry per page,
     * matched by index.
     */
    protected Fragment createActivateFragment() {
        Bundle bundle = new Bundle();
        bundle.putIntArray("HelpTexts", new int[]{R.string.setup_insert_in_socket, R.string.setup_ensure_blue});
        bundle.putIntArray("HelpImages", new int[]{1, 2});
        bundle.putIntArray("HelpOverlay", new int[]{-1, R.string.setup_ensure_blue_help});

        Fragment fragment = new GuideFragment();
        fragment.setArguments(bundle);

        return fragment;
    }

    /**
     * One-page guide shared by every reconnect and retry guide step.
     */
    protected Fragment createReconnectFragment() {
        Bundle bundle = new Bundle();
        bundle.putIntArray("HelpTexts", new int[]{R.string.setup_ensure_blue});
        bundle.putIntArray("HelpImages", new int[]{2});
        bundle.putIntArray("HelpOverlay", new int[]{R.string.setup_ensure_blue_help});

        Fragment fragment = new GuideFragment();
        fragment.setArguments(bundle);

        return fragment;
    }

    /**
     * Replaces the single fragment in R.id.container and tags it with its toString text. The
     * pending transition picks the slide animation and is then reset to NONE, so callers must set
     * it before each call. commitAllowingStateLoss lets the change through even after the state
     * has been saved, as can happen from handler callbacks, but that change is then lost if the
     * activity is re-created.
     */
    private void showFragment(Fragment fragment) {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        String name = fragment.toString();
        switch (transition) {
            case FORWARD:
                ft.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left);
                break;
            case BACKWARDS:
                ft.setCustomAnimations(R.anim.slide_in_left, R.anim.slide_out_right);
                break;
            default:
                ft.setTransition(0);
                break;
        }
        ft.replace(R.id.container, fragment, name);
        ft.commitAllowingStateLoss();
        transition = TransitionDirection.NONE;
    }

    /**
     * Returns true when coarse location is not granted, which is what the local hasPermission
     * holds, after asking for it. When Android reports that a rationale should be shown, an
     * explanatory dialog comes first. Request code 17 is matched in onRequestPermissionsResult.
     */
    private boolean checkLocationPermission() {
        boolean hasPermission = ContextCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED;
        if (hasPermission) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                DialogUtils.createDialogWithListener(this,
                        R.drawable.icn_update_warning,
                        getString(R.string.setup_permission_request_title),
                        getString(R.string.setup_permission_request_body),
                        new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                ActivityCompat.requestPermissions(SetupActivity.this,
                                        new String[]{
                                                Manifest.permission.ACCESS_COARSE_LOCATION},
                                        17);
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                        17);
            }
        }
        return hasPermission;
    }

    /**
     * An empty result, as when the request is cancelled, counts as a denial. A denial only shows a
     * dialog; the blocked action is not retried, so the user taps again after granting.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 17 && (grantResults.length <= 0
                || grantResults[0] != PackageManager.PERMISSION_GRANTED)) {
            String text = getString(R.string.setup_permission_denied_body);

            DialogUtils.createDialog(this,
                    R.drawable.icn_update_warning,
                    getString(R.string.setup_permission_denied_title),
                    text);
        }
    }

    /**
     * Slide direction consumed by showFragment; NONE gives no animation.
     */
    private enum TransitionDirection {
        BACKWARDS, NONE, FORWARD
    }



    /**
     * This enum defines the different states the setup wizard can be in. Steps are compared
     * and navigated by their order.
     */
    private enum SetupStep {
        /* New or replacement thermostat */
        NEW_OR_REPLACE,
        /* Insert power plug */
        NEW_ACTIVATE,
        /* Wait for connection */
        NEW_CONNECTING,


        // Technician settings

        /* Technician warning */
        TECHNICIAN_WARNING,

        /* Control mode */
        TECHNICIAN_NEW_SETTING_1,
        /* Sensor */
        TECHNICIAN_NEW_SETTING_2,
        /* Floor */
        TECHNICIAN_NEW_SETTING_3,
        /* Room */
        TECHNICIAN_NEW_SETTING_4,
        /* Output */
        TECHNICIAN_NEW_SETTING_5,
        /* Timer */
        TECHNICIAN_NEW_SETTING_6,

        /* Overview of the settings */
        TECHNICIAN_NEW_SETTINGS,
        /* Reconnect guide */
        TECHNICIAN_NEW_RECONNECT,
        /* Wait for saving */
        TECHNICIAN_NEW_SAVING,
        /* Enter hexa code */
        TECHNICIAN_EXISTING_HEXA,
        /* Activate guide */
        TECHNICIAN_EXISTING_ACTIVATE,
        /* Wait for connection */
        TECHNICIAN_EXISTING_CONNECTING,
        /* Overview of the settings */
        TECHNICIAN_EXISTING_SETTINGS,
        /* Reconnect guide */
        TECHNICIAN_EXISTING_RECONNECT,
        /* Wait for saving */
        TECHNICIAN_EXISTING_SAVING,
        /* Success message */
        TECHNICIAN_SUCCESS,
        /* Continue or start over */
        TECHNICIAN_PROCEED,


        // Settings for the user-mode

        /* Start of the user setup */
        USER_INITIAL_MESSAGE,
        /* Maximum pairings reached, ask user to pick one to remove. */
        USER_PAIRINGS_FULL,
        /* Name of the home */
        USER_HOUSE_NAME,
        /* Name of the thermostat */
        USER_THERMO_NAME,
        /* Name of this phone */
        USER_PHONE_NAME,
        /* Home Wi-Fi SSID */
        USER_WIFI_SSID,
        /* Home Wi-Fi password */
        USER_WIFI_PASSWORD,
        /* Reconnect guide */
        USER_REACTIVATE,
        /* Wait for saving */
        USER_SAVING,
        /* Success message */
        USER_SUCCESS,

        /* Start of the setup of an already configured thermostat */
        USER_CONFIGURED_INITIAL_MESSAGE,
        /* Maximum pairings reached, ask user to pick one to remove. */
        USER_CONFIGURED_PAIRINGS_FULL,
        /* Name of this phone */
        USER_CONFIGURED_PHONE_NAME,
        /* Configured house, room, Wi-Fi SSID and password */
        USER_CONFIGURED_OVERVIEW,
        /* Reconnect guide */
        USER_CONFIGURED_REACTIVATE,
        /* Wait for saving */
        USER_CONFIGURED_SAVING,

        /* Cloud error page */
        CLOUD_CONNECT_FAILED,
        /* Cloud error page, connect to SSID failed */
        CLOUD_CONNECT_C1,
        /* Reconnect guide */
        RETRY_GUIDE,

        /* Wait for connection */
        RETRY_CONNECTING,
        /* Select Wifi ssid */
        RETRY_SSID,
        /* Type Wifi password */
        RETRY_PASSWORD,
        /* Reconnect guide */
        RETRY_REACTIVATE,
        /* Wait for saving */
        RETRY_SAVING,

        /**
         * From here to the end, the steps lie outside the ordered runs: each has its own case in
         * both onRightClick and onLeftClick, so no next or previous step is computed from their
         * ordinals.
         */
        CLOUD_CONNECT_FAILED_NO_MDG,
        /**
         * Chosen when the thermostat's progress byte is 2 or when the error screen sends C2; C3
         * and CLOUD_CONNECT_OTHER cover 3 and any other value.
         */
        CLOUD_CONNECT_C2,
        CLOUD_CONNECT_C3,
        CLOUD_CONNECT_OTHER,
        /**
         * Reached through HouseAction.ADD_HOUSE; next goes to USER_THERMO_NAME, and back goes to
         * USER_HOUSE_NAME unless there are no demo houses.
         */
        ADD_HOUSE,

        /**
         * Manual SSID entry during the first setup; RETRY_MANUAL_SSID is the same screen during a
         * retry, and each leads to its own password step.
         */
        USER_MANUAL_SSID,
        RETRY_MANUAL_SSID,
        /**
         * Shown when a breakout code is entered for a thermostat without the breakout flag; back
         * closes the link and returns to hex entry.
         */
        HEXA_CODE_ILLEGAL

    }

}
