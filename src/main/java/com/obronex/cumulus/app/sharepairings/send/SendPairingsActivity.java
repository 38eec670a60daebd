/*
 * Drives the sending side of sharing a house. It first checks that no peer is disconnected and
 * that no thermostat's pairing table is full, then, for an online house, asks whether the receiver
 * may edit users. Next it starts pairing mode and shows the one-time password. When the receiving
 * phone sends its name and public key, it broadcasts a new pairing and forwards a JSON description
 * of the house, split into chunks if the phone asked for that. A private PairingState field
 * records the current step; ConnectManager callbacks and the bottom-bar buttons both read it and
 * move it, and most moves swap the fragment on screen.
 */
package com.obronex.cumulus.app.sharepairings.send;

import static com.obronex.cumulus.mapping.DominionProtocol.MessageDomain.MDG;

import android.os.Bundle;
import android.util.Log;

import com.obronex.cumulus.app.firstuse.InstallationCode;
import com.obronex.cumulus.app.firstuse.LoadingFragment;
import com.obronex.cumulus.app.sharepairings.PairingActivity;
import com.obronex.cumulus.app.sharepairings.PairingFragment;
import com.obronex.cumulus.connect.ConnectManager;
import com.obronex.cumulus.connect.MdgProxy;
import com.obronex.cumulus.connect.MessageBuilder;
import com.obronex.cumulus.mapping.DominionProtocol.PairingMessageType;
import com.obronex.cumulus.model.DeviceConnection;
import com.obronex.cumulus.model.DeviceDataModel;
import com.obronex.cumulus.model.House;
import com.obronex.cumulus.model.House2;
import com.obronex.cumulus.model.HouseManager;
import com.obronex.cumulus.model.Thermostat;
import com.obronex.cumulus.model.ThermostatDevice;
import com.obronex.dna.icon.R;

import java.nio.charset.Charset;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SendPairingsActivity extends PairingActivity implements HouseEditUsersListener {
    private static final String LOGTAG = "SendPairingsActivity";

    /**
     * Current wizard step; onPairingState, onRightClick and onBackPressed all branch on it.
     */
    private PairingState state = PairingState.INITIAL;
    private String otp;
    private String peerId;
    /**
     * Sent to the receiver as houseEditUsers. It defaults to true, is set by setHouseEditUsers,
     * and is forced to false for a house that is not online.
     */
    private boolean houseEditUsers = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_factory_reset);
    }

    private void startPairing() {
        // Clears the OTP and peer id from any earlier attempt. State and houseEditUsers are left
        // as they are, so a retry keeps the user's earlier choice.
        clearState();

        // Registered before MdgProxy.startPairingMode is called, so the listener is in place for
        // anything that call triggers.
        ConnectManager.getInstance().setPairingListener(this);
        showFragment(LoadingFragment.newInstance(R.string.share_house_send_getting_otp));
        MdgProxy.startPairingMode();
        // setOtp later moves the state to AWAITING_PAIRING, where onPairingState starts acting on
        // timeout and completion events.
        state = PairingState.ENABLE_PAIRING;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so coming back to this screen repeats the checks and restarts the
        // flow. A disconnected peer is tested first, then full pairing tables.
        if (ConnectManager.getInstance().hasDisconnectedPeer()) {
            Log.d(LOGTAG, "Can't share house, there's unconnected thermostats");
            state = PairingState.ERROR_STATE;
            showFragment(PairingFragment.newInstance(R.string.share_house_send_error_generic_header, R.string.share_house_send_error_unconnected_thermostats, 0, false));
        } else if (isPairingTableFull()) {
            Log.d(LOGTAG, "Can't share house, one or more thermostats are full");
            state = PairingState.ERROR_STATE;
            showFragment(PairingFragment.newInstance(R.string.share_house_send_error_generic_header, R.string.share_house_send_error_pairing_table_full, 0, false));
        } else {
            if (HouseManager.getInstance().getSelectedHouse().isOnline()) {
                showUserPrivileges();
            } else { // Only local
                // A house that is not online skips the privileges question, and the receiver is
                // told it may not edit users.
                houseEditUsers = false;
                startPairing();
            }
        }
    }

    private void showUserPrivileges() {
        // The fragment answers through setHouseEditUsers, and that call is what starts pairing
        // from here.
        state = PairingState.USER_PRIVILEGES;
        UserPrivilegesFragment fragment = new UserPrivilegesFragment();
        showFragment(fragment);
    }

    private boolean isPairingTableFull() {
        House2 house = HouseManager.getInstance().getSelectedHouse();

        // Only a House's thermostats are checked; any other selected house, such as a Thermostat,
        // is never reported full.
        if (house instanceof House) {
            House realHouse = (House) house;

            for (ThermostatDevice rt : realHouse.getThermostats()) {
                DeviceConnection dc = ConnectManager.getInstance().getPeerState(rt.getSerialNumber());
                // A thermostat with no peer state or no data model is skipped and counts as not
                // full.
                if (dc != null) {
                    DeviceDataModel ddm = dc.getDataModel();
                    if (ddm != null) {
                        byte[] tmp = ddm.getValue(MDG.code, PairingMessageType.MDG_PAIRING_COUNT.code);
                        // The first byte is read unsigned, so 0xC8 gives 200 rather than -56; a
                        // missing value counts as zero pairings.
                        int noPairings = (tmp != null ? (tmp[0] & 0xff) : 0);
                        // Ten or more pairings on any one thermostat blocks sharing. For example,
                        // a count of 10 returns true at once without checking the rest.
                        if (noPairings >= 10) {
                            Log.d(LOGTAG, "Found a thermostat with 10 unique pairings already");
                            return true;
                        }
                    }
                }
            }
        }


        return false;
    }

    @Override
    public void onDataReceived(byte[] data) {
        try {
            // phoneName and phonePublicKey are required, so a missing one throws JSONException and
            // shows the generic error.
            String json = new String(data, Charset.forName("UTF-8"));
            Log.d(LOGTAG, "Received data: " + json);

            JSONObject obj = new JSONObject(json);

            String phoneName = obj.getString("phoneName");
            String publicKey = obj.getString("phonePublicKey");

            boolean chunked = false;
            // chunkedMessage is optional and defaults to false, which selects the single-write
            // path in sendChunked.
            if (obj.has("chunkedMessage")) {
                chunked = obj.getBoolean("chunkedMessage");
            }

            state = PairingState.PHONE_INFO_RECEIVED;
            // The pairing is broadcast before the house is sent, and sendHouse is skipped if
            // addPairing switched to the error state.
            addPairing(phoneName, publicKey);

            if (state != PairingState.ERROR_STATE) {
                sendHouse(chunked);
            }

        } catch (JSONException e) {
            Log.d(LOGTAG, "Illegal json", e);
            showGenericError();
        }
    }

    @Override
    public void onPairingState(PairingActivity.PairingState cumulusPairingState) {
        Log.d(LOGTAG, "Received event of type " + cumulusPairingState.toString());

        // Reacts to events only while awaiting pairing. It returns early in TIMEOUT, ERROR_STATE
        // and WIZARD_COMPLETE, so later events are ignored there; every other state falls through
        // to the connection-loss handling.
        switch (state) {
            case AWAITING_PAIRING:
                switch (cumulusPairingState) {
                    case LOST_PEER_CONNECTION:
                        // If the peer connection dropped, we will handle that below
                        break;
                    case OTP_TIMEOUT:
                        // A timeout is handled here only, because the second switch has no
                        // OTP_TIMEOUT case.
                        state = PairingState.TIMEOUT;
                        showFragment(PairingFragment.newInstance(R.string.share_house_send_otp_header, R.string.share_house_send_otp_timeout, 0, true));
                        break;
                    case PAIRING_COMPLETE:
                        // PAIRING_COMPLETE lasts only while the loading screen is shown. The state
                        // ends as PLACED_REMOTE_CALL, from which back restarts pairing.
                        state = PairingState.PAIRING_COMPLETE;
                        showFragment(LoadingFragment.newInstance(R.string.share_house_send_sending_setup));
                        state = PairingState.PLACED_REMOTE_CALL;
                        break;
                }
                break;
            case TIMEOUT:
            case ERROR_STATE:
            case WIZARD_COMPLETE:
                return;
        }

        // Connection losses show an error screen but leave state unchanged, so the buttons act on
        // whatever step was current when the connection dropped.
        switch (cumulusPairingState) {
            case LOST_SDG_CONNECTION:
                showFragment(PairingFragment.newInstance(R.string.share_house_send_error_generic_header, R.string.share_house_send_error_sdg_connection, 0, false));
                break;
            case LOST_PEER_CONNECTION:
                showFragment(PairingFragment.newInstance(R.string.share_house_send_error_generic_header, R.string.share_house_send_error_peer_connection, 0, false));
                break;
            case LOST_THERMOSTAT_CONNECTION:
                showFragment(PairingFragment.newInstance(R.string.share_house_send_error_generic_header, R.string.share_house_send_error_unconnected_thermostats, 0, false));
                break;
        }
    }

    private void addPairing(String name, String key) {
        ConnectManager cm = ConnectManager.getInstance();

        // If a peer is disconnected, the state goes to ERROR_STATE instead, and onDataReceived
        // checks for that before sending the house.
        if (!cm.hasDisconnectedPeer()) {
            MessageBuilder mb = new MessageBuilder();

            // The public key arrives as a hex string and is sent as raw bytes. The key and the
            // phone name travel as two payloads in a single broadcast message.
            byte[] keyData = InstallationCode.hexToBytes(key);
            mb.addPayload(MDG.code, PairingMessageType.MDG_ADD_PAIRING.code, keyData);

            byte[] nameData = name.getBytes(Charset.forName("UTF-8"));
            mb.addPayload(MDG.code, PairingMessageType.MDG_PAIRING_DESCRIPTION.code, nameData);

            cm.broadcast(mb);
        } else {
            state = PairingState.ERROR_STATE;
            showFragment(PairingFragment.newInstance(R.string.share_house_send_error_generic_header, R.string.share_house_send_error_unconnected_thermostats, 0, true));
        }
    }

    private void sendHouse(boolean chunked) {
        House2 house = HouseManager.getInstance().getSelectedHouse();

        // A House is sent with a rooms array holding one entry per thermostat. A single Thermostat
        // is sent with its peer id. Any other type throws.
        if (house instanceof House) {
            House realHouse = (House) house;

            List<ThermostatDevice> rtList = realHouse.getThermostats();

            try {
                JSONArray roomsJson = new JSONArray();
                JSONObject houseJson = new JSONObject();
                houseJson.put("houseName", house.getDescription());
                houseJson.put("houseEditUsers", houseEditUsers);

                for (ThermostatDevice rt : rtList) {
                    JSONObject roomJson = new JSONObject();
                    roomJson.put("roomName", rt.getDescription());
                    // Each room is identified by the thermostat's serial number, the same value
                    // isPairingTableFull uses to look up the peer.
                    roomJson.put("peerId", rt.getSerialNumber());
                    roomJson.put("zone", rt.getRoomType());
                    roomJson.put("sortOrder", rt.getFloor());
                    roomsJson.put(roomJson);
                }
                houseJson.put("rooms", roomsJson);

                byte[] data = houseJson.toString().getBytes(Charset.forName("UTF-8"));

                sendChunked(data, chunked);
                Log.d(LOGTAG, "sent house: " + houseJson.toString());

                // SENT_HOUSE passes straight through to WIZARD_COMPLETE, where the right button
                // finishes the activity and pairing events are ignored.
                state = PairingState.SENT_HOUSE;
                showFragment(com.obronex.cumulus.app.sharepairings.LoadingFragment.newInstance(R.string.share_house_send_setup_complete));
                state = PairingState.WIZARD_COMPLETE;
            } catch (JSONException e) {
                showGenericError();
            }
        } else if (house instanceof Thermostat) {
            Thermostat rt = (Thermostat) house;

            try {
                JSONObject houseJson = new JSONObject();
                houseJson.put("houseName", rt.getDescription());
                houseJson.put("housePeerId", rt.getPeerId());
                houseJson.put("houseEditUsers", houseEditUsers);
                byte[] data = houseJson.toString().getBytes(Charset.forName("UTF-8"));

                sendChunked(data, chunked);
                Log.d(LOGTAG, "sent house: " + houseJson.toString());

                state = PairingState.SENT_HOUSE;
                showFragment(com.obronex.cumulus.app.sharepairings.LoadingFragment.newInstance(R.string.share_house_send_setup_complete));
                state = PairingState.WIZARD_COMPLETE;
            } catch (JSONException e) {
                showGenericError();
            }
        } else {
            throw new UnsupportedOperationException("Fix for [new flavor]");
        }
    }

    /**
     * In chunked mode the first packet carries an 8-byte header: bytes 0-3 stay zero and bytes 4-7
     * hold the total length, little endian. For 1200 bytes, bytes 4-7 are B0 04 00 00, and the
     * writes are 8 + 504 = 512 bytes, then 512, then 184.
     */
    private void sendChunked(byte[] data, boolean chunked) {
        if (chunked) {
            int total = data.length;
            byte[] firstPacket = new byte[512];

            // Total length, little endian, after a 4 byte header
            firstPacket[4] = (byte) (total & 0xff);
            firstPacket[5] = (byte) ((total >> 8) & 0xff);
            firstPacket[6] = (byte) ((total >> 16) & 0xff);
            firstPacket[7] = (byte) ((total >> 24) & 0xff);

            // At most 504 data bytes fit after the header in the 512-byte packet; a shorter
            // payload writes only toWrite + 8 bytes.
            int toWrite = (total < 512 - 8 ? total : 512 - 8);
            System.arraycopy(data, 0, firstPacket, 8, toWrite);
            ConnectManager.getInstance().forwardData(firstPacket, 0,  toWrite + 8);

            int left = total - toWrite;
            int offset = toWrite;
            // The remaining bytes are written straight from data in 512-byte pieces, with the last
            // piece shorter.
            while (left > 0) {
                toWrite = (left < 512 ? left : 512);
                ConnectManager.getInstance().forwardData(data, offset, toWrite);
                offset += toWrite;
                left -= toWrite;
            }
        } else {
            ConnectManager.getInstance().forwardData(data, 0, data.length);
        }
    }

    // Note that this is actually the "next" action...
    @Override
    public void onRightClick() {
        // This is basically the next/retry button

        Log.d(LOGTAG, "Hit next, currently at: " + state);
        // Only the retry states restart pairing and only the completed wizard finishes; in every
        // other state this button does nothing.
        switch (state) {
            case ERROR_STATE:
            case TIMEOUT:
                startPairing();
                break;
            case WIZARD_COMPLETE:
                finish();
                break;

        }
    }

    @Override
    public void onBackPressed() {
        Log.d(LOGTAG, "Hit back, currently at: " + state);

        // Before pairing, back leaves the activity. During pairing it returns to the privileges
        // question, or leaves for a local-only house. After pairing it starts over. On an error or
        // timeout it leaves.
        switch (state) {
            case INITIAL:
            case USER_PRIVILEGES:
                finish();
                break;
            case ENABLE_PAIRING:
            case AWAITING_PAIRING:
                if (HouseManager.getInstance().getSelectedHouse().isOnline()) {
                    showUserPrivileges();
                } else { // Only local
                    finish();
                }
                break;
            case PAIRING_COMPLETE:
            case PLACED_REMOTE_CALL:
            case CONNECTION_ESTABLISHED:
            case PHONE_INFO_RECEIVED:
            case SENT_HOUSE:
                startPairing();
                break;
            case TIMEOUT:
            case ERROR_STATE:
                finish();
                break;
            // Covers HOUSE_UPDATED and WIZARD_COMPLETE, which both restart pairing.
            default:
                startPairing();
                break;
        }
    }

    @Override
    public void onLeftClick() {
        // This is basically the back button
        onBackPressed();
    }

    @Override
    public void setOtp(String otp) {
        Log.d(LOGTAG, "setOtp");
        this.otp = otp;
        // AWAITING_PAIRING is the only state in which onPairingState reacts to timeout and
        // completion.
        state = PairingState.AWAITING_PAIRING;

        OtpFragment fragment = new OtpFragment();
        Bundle argsBundle = new Bundle();
        // The key "otp" must match what OtpFragment.onAttach reads.
        argsBundle.putString("otp", otp);
        fragment.setArguments(argsBundle);
        showFragment(fragment);
    }

    @Override
    public void onErrorMessage(String peerId) {
        Log.d(LOGTAG, "setPeerId, peerId=" + peerId);
        this.peerId = peerId;
        // Records the peer id and moves to CONNECTION_ESTABLISHED, from which back restarts
        // pairing.
        state = PairingState.CONNECTION_ESTABLISHED;
    }

    private void showGenericError() {
        // Used for malformed phone data and for JSON building errors. ERROR_STATE makes the right
        // button retry and back leave.
        state = PairingState.ERROR_STATE;
        showFragment(PairingFragment.newInstance(R.string.share_house_send_error_generic_header, R.string.share_house_send_error_generic, 0, true));
    }

    private void clearState() {
        otp = null;
        peerId = null;
    }

    @Override
    public void setHouseEditUsers(boolean on) {
        // Called by UserPrivilegesFragment with the user's answer. The flag is stored before
        // startPairing so that sendHouse later includes it.
        houseEditUsers = on;
        startPairing();
    }

    private enum PairingState {
        INITIAL,
        USER_PRIVILEGES,
        ENABLE_PAIRING,
        AWAITING_PAIRING,
        PAIRING_COMPLETE,
        PLACED_REMOTE_CALL,
        CONNECTION_ESTABLISHED,
        PHONE_INFO_RECEIVED,
        HOUSE_UPDATED,
        SENT_HOUSE,
        WIZARD_COMPLETE,
        TIMEOUT,
        ERROR_STATE,
    }
}
