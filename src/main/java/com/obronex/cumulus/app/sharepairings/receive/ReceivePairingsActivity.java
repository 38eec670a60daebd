/*
 * Runs the receiving side of house sharing as a state machine kept in pairingState. The user
 * enters a phone name and then a one-time code, which is used to pair with the remote phone.
 * Pairing events, a two-minute timeout and back or next clicks move the state forward or back
 * while fragments are swapped. Once connected, the phone sends its own info. It then collects the
 * peer's house description, either in one message or in length-prefixed chunks, and stores it as a
 * new house, possibly with rooms. The stored house is then selected.
 */
package com.obronex.cumulus.app.sharepairings.receive;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.widget.Toast;

import com.obronex.cumulus.app.AppLog;
import com.obronex.cumulus.app.CumulusApplication;
import com.obronex.cumulus.app.MainActivity;
import com.obronex.cumulus.app.firstuse.setup.flow.ActivityTransition;
import com.obronex.cumulus.app.firstuse.setup.flow.NamePhoneFragment;
import com.obronex.cumulus.app.sharepairings.LoadingFragment;
import com.obronex.cumulus.app.sharepairings.PairingActivity;
import com.obronex.cumulus.app.sharepairings.PairingFragment;
import com.obronex.cumulus.connect.ConnectManager;
import com.obronex.cumulus.connect.MdgProxy;
import com.obronex.cumulus.home.storage.HomeManager;
import com.obronex.cumulus.home.storage.HomeRepository;
import com.obronex.cumulus.model.House2;
import com.obronex.cumulus.model.HouseManager;
import com.obronex.cumulus.model.Room;
import com.obronex.cumulus.model.ThermostatDevice;
import com.obronex.dna.icon.R;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReceivePairingsActivity extends PairingActivity implements OtpListener {

    private static final String TAG = "ReceivePairingsActivity";
    private PairingState pairingState = PairingState.INITIAL;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private String otp;
    private String phoneName;
    private String peerId;
    /**
     * Matches names of the form "Name (n)" so that a numbered duplicate keeps counting from n.
     */
    private final Pattern nameSuffixPattern = Pattern.compile("(.*) \\(([0-9]+)\\)");
    /**
     * When null, no chunked message is in progress. When set, it holds the payload collected so
     * far, and expectedLength gives the announced total.
     */
    private ByteArrayOutputStream receivedBytes;
    private int expectedLength;

    /**
     * Scheduled when pairing starts. If it fires before the house has been stored, the flow ends
     * on the error screen.
     */
    private final Runnable timeout = new Runnable() {
        @Override
        public void run() {
            if (pairingState != null && pairingState != PairingState.WIZARD_COMPLETE) {
                Log.d(TAG, "Timeout!");
                pairingState = PairingState.ERROR_STATE;
                showErrorScreen();
            }
        }
    };

    private void showErrorScreen() {
        pairingState = PairingState.ERROR_STATE;
        Fragment fragment = PairingFragment.newInstance(R.string.share_house_send_error_generic_header, R.string.share_house_receive_error_generic, 0,false);
        showFragment(fragment);
    }

    private static enum PairingState {
        INITIAL,
        ENTER_NAME,
        ENTER_OTP,
        AWAITING_PAIRING,
        PAIRING_COMPLETE,
        REMOTE_CALL_RECEIVED,
        CONNECTION_ESTABLISHED,
        SENT_PHONE_INFO,
        RECEIVED_HOUSE,
        WIZARD_COMPLETE,
        ERROR_STATE
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_factory_reset);
        // On a fresh start the flow begins at name entry. On recreation, pairingState is not
        // restored and stays INITIAL, which onRightClick treats the same as ENTER_NAME.
        if (savedInstanceState == null) {
            pairingState = PairingState.ENTER_NAME;
            Fragment fragment = NamePhoneFragment.newInstance(getSavedPhoneName());
            showFragment(fragment);
        }
    }

    @Override
    protected void onPause() {
        // The timeout only runs while the activity is in front. Nothing in this class posts it
        // again on resume.
        handler.removeCallbacks(timeout);
        super.onPause();
    }


    @Override
    public void onDataReceived(byte[] data) {
        Log.d(TAG, "Receiving data ....");
        // Readiness is only logged here. Processing continues either way, and readiness is checked
        // again before the house is stored.
        if (!AppLog.AppReadyState.isReady()) {
            AppLog.log("Receive pairings not ready");
        }
        if (receivedBytes == null) {
            Log.d(TAG, "Receiving first packet");
            // A chunked message starts with four zero bytes followed by a 4-byte little-endian
            // payload length. A first packet without this header leaves receivedBytes null and is
            // treated below as a whole message.
            boolean first = data.length >= 8 && data[0] == 0 && data[1] == 0 && data[2] == 0 && data[3] == 0;
            if (first) {
                // Example: bytes 4 to 7 of 0x10, 0x00, 0x00, 0x00 give a length of 16. If the top
                // bit of byte 7 is set, the int is negative and is rejected below.
                expectedLength = ((data[4] & 0xFF) | ((data[5] & 0xFF) << 8) | ((data[6] & 0xFF) << 16) | ((data[7] & 0xFF) << 24));
                if (expectedLength < 0) {
                    Log.d(TAG, "Invalid message length: " + expectedLength);
                    expectedLength = 0;
                    showErrorScreen();
                    return;
                }
                receivedBytes = new ByteArrayOutputStream(Math.min(expectedLength, data.length - 8));
                receivedBytes.write(data, 8, data.length - 8);
            }
        } else {
            receivedBytes.write(data, 0, data.length);
        }

        // Example: with a length of 10 announced and 6 payload bytes in the first packet, the
        // buffer waits. A second packet of 4 bytes completes it, while a second packet of 5 bytes
        // (11 in total) discards it and shows the error screen.
        if (receivedBytes != null && receivedBytes.size() > expectedLength) {
            Log.d(TAG, "Received more data than announced");
            receivedBytes = null;
            expectedLength = 0;
            showErrorScreen();
            return;
        }

        // Parsing happens either for an unchunked packet, where receivedBytes is null, or once the
        // collected size exactly matches the announced length. A partial chunk just returns and
        // waits for more data.
        if ((receivedBytes == null) || (receivedBytes != null && receivedBytes.size() == expectedLength)) {
            JSONObject property;
            try {
                //receivedBytes could be null if not chunked message
                final byte[] object = receivedBytes != null ? receivedBytes.toByteArray() : data;
                String s = new String(object, Charset.forName("UTF-8"));
                property = new JSONObject(s);
                Log.d(TAG, "Received data: " + property.toString());
                String houseName = property.getString("houseName");
                String peerId = null;
                boolean makeRooms = true;
                // A house that comes with a housePeerId is stored under that lowercased id, and no
                // rooms are created from the message. Without one, the "rooms" array is required.
                if (property.has("housePeerId")) {
                    peerId = property.getString("housePeerId").toLowerCase();
                    makeRooms = false;
                }
                boolean editUsers = true;
                if (property.has("houseEditUsers")) {
                    editUsers = property.getBoolean("houseEditUsers");
                }
                if (AppLog.AppReadyState.isReady() || CumulusApplication.isUnsupported()) {
                    final HomeRepository homeRepository = HomeManager.getInstance();
                    final Set<String> names = new HashSet();
                    for (final House2 house : homeRepository.getHouses()) {
                        names.add(house.getDescription());
                    }
                    // Makes the name unique among existing house descriptions. Example: if "Home"
                    // and "Home (1)" exist, "Home" becomes "Home (2)". If an incoming "Home (3)"
                    // is already taken, it is split into "Home" with counter 3 and ends as "Home
                    // (4)" when that name is free.
                    if (names.contains(houseName)) {
                        int counter = 1;
                        Matcher matcher = nameSuffixPattern.matcher(houseName);
                        if (matcher.matches()) {
                            houseName = matcher.group(1);
                            counter = Integer.valueOf(matcher.group(2));
                        }
                        String currentName = houseName;
                        while (names.contains(currentName)) {
                            currentName = houseName + " (" + counter++ + ")";
                        }
                        houseName = currentName;
                    }
                    // The returned id links each created pairing to this house and is selected
                    // once the rooms have been handled.
                    final int houseId = homeRepository.addHouse(peerId, houseName, editUsers);
                    if (makeRooms) {
                        final JSONArray rooms = property.getJSONArray("rooms");
                        for (int i = 0; i < rooms.length(); i++) {
                            final JSONObject room = (JSONObject)rooms.get(i);
                            final String deviceId = room.getString("peerId");
                            final String roomName = room.getString("roomName");
                            final String roomType = room.getString("zone");
                            final int sortOrder = room.getInt("sortOrder");
                            // When isSupported is true, rooms are only logged and not stored, so
                            // the house is added without pairings.
                            if (CumulusApplication.isSupported()) {
                                AppLog.log("Cannot receive pairings from otgher phone yet...");
                            } else {
                                // Each room becomes a pairing keyed by its peerId. Its sortOrder
                                // is stored as the floor and its zone as the room type, and then
                                // the pairing is attached to the new house.
                                final int pairingId = homeRepository.addPairing(deviceId);
                                final Room r = new ThermostatDevice(pairingId, deviceId, roomName);
                                r.setFloor(sortOrder);
                                r.setRoomType(roomType);
                                homeRepository.updatePairing(r);
                                homeRepository.setPairingHouse(deviceId, houseId);
                            }
                        }
                    }
                    final HouseManager houseManager = HouseManager.getInstance();
                    houseManager.selectHouse(houseId);
                    // Entering WIZARD_COMPLETE stops the timeout from showing an error. It also
                    // makes the next right click open the main screen.
                    this.pairingState = PairingState.WIZARD_COMPLETE;
                    final Fragment fragment = LoadingFragment.newInstance(R.string.share_house_receive_setup_complete);
                    this.showFragment(fragment);
                } else {
                    throw new UnsupportedOperationException("DNA needs fixing");
                }
            } catch (JSONException e) {
                Log.d(TAG, "Error parsing json", e);
                showErrorScreen();
                return;
            } finally {
                // Runs after success and after a parse failure alike, so the next packet starts a
                // new message.
                receivedBytes = null;
                expectedLength = 0;
            }


        }
    }

    @Override
    public void onPairingState(PairingActivity.PairingState event) {
        Log.d(TAG, "Received event of type " + event.toString());
        // The first switch handles events that depend on the current step. Entry states fall
        // through to the connection-loss check below, while the two final states return early, so
        // they ignore every event.
        switch (pairingState) {
            case INITIAL:
            case ENTER_NAME:
            case ENTER_OTP:
                //Ignore
                break;
            case AWAITING_PAIRING:
                // Only while awaiting pairing does a code mismatch send the user back to code
                // entry, and a completed pairing move on to the receiving screen. Other events
                // here go to the connection-loss check.
                switch (event) {
                    case OTP_MISMATCH:
                        showWrongOtpError();
                        break;
                    case PAIRING_COMPLETE:
                        pairingState = PairingState.PAIRING_COMPLETE;
                        Fragment loadingFragment = com.obronex.cumulus.app.firstuse.LoadingFragment.newInstance(R.string.share_house_receive_receiving_setup);
                        showFragment(loadingFragment);
                        break;
                }
                break;
            case WIZARD_COMPLETE:
            case ERROR_STATE:
                //Ignore
                return;
        }
        // In every state not ended above, losing either connection shows the error screen, even
        // during name or code entry.
        switch (event) {
            case LOST_SDG_CONNECTION:
            case LOST_PEER_CONNECTION:
                showErrorScreen();
                break;
        }
    }

    private void showWrongOtpError() {
        Log.d(TAG, "wrongOTP");
        pairingState = PairingState.ENTER_OTP;
        // The pending timeout is cancelled so that it cannot replace the code-entry screen with an
        // error while the user retypes.
        handler.removeCallbacks(timeout);
        Fragment enterCodeFragment = new EnterCodeFragment();
        showFragment(enterCodeFragment);
        Toast.makeText(this, R.string.share_house_receive_error_wrong_otp, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onRightClick() {
        Log.d(TAG, "Hit next, currently at: " + pairingState);
        // Right clicks in states not listed here do nothing.
        switch (pairingState) {
            case INITIAL:
            case ENTER_NAME:
                pairingState = PairingState.ENTER_OTP;
                Fragment fragment = new EnterCodeFragment();
                showFragment(fragment);
                break;
            case ENTER_OTP:
                pairingState = PairingState.AWAITING_PAIRING;
                // Uses the code that EnterCodeFragment stored through setOtp just before calling
                // this method. If pairRemote returns false, the flow goes straight to the error
                // screen and no timeout is posted.
                boolean paired = MdgProxy.pairRemote(otp);
                if (paired) {
                    // 120,000 ms gives the remote phone two minutes to finish pairing and send the
                    // house.
                    handler.postDelayed(timeout, 120_000);
                    fragment = com.obronex.cumulus.app.firstuse.LoadingFragment.newInstance(R.string.share_house_receive_receiving_setup);
                    showFragment(fragment);
                } else {
                    showErrorScreen();
                }
                break;
            case WIZARD_COMPLETE:
                Intent intent = new Intent(this, MainActivity.class);
                // CLEAR_TOP returns to an existing main screen instead of stacking a new one.
                // finish() then removes this flow.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                ActivityTransition.apply(this);
                finish();
                break;

        }
    }

    @Override
    public void onBackPressed() {
        Log.d(TAG, "Hit back, currently at: " + pairingState);
        // The system back action is never passed on, so only the listed states leave the activity.
        // In WIZARD_COMPLETE, back does nothing.
        switch (pairingState) {
            case INITIAL:
            case ENTER_NAME:
            case ERROR_STATE:
                finish();
                return;
            case RECEIVED_HOUSE:
            case CONNECTION_ESTABLISHED:
            case SENT_PHONE_INFO:
            case AWAITING_PAIRING:
            case REMOTE_CALL_RECEIVED:
            case PAIRING_COMPLETE:
                // Any step after code entry cancels the timeout and goes back to code entry for a
                // new attempt.
                handler.removeCallbacks(timeout);
                pairingState = PairingState.ENTER_OTP;
                Fragment fragment = new EnterCodeFragment();
                showFragment(fragment);
                break;
            case ENTER_OTP:
                pairingState = PairingState.ENTER_NAME;
                Fragment fragment2 = NamePhoneFragment.newInstance(getSavedPhoneName());
                showFragment(fragment2);
                break;
        }
    }

    @Override
    public void onLeftClick() {
        onBackPressed();
    }

    @Override
    public void setOtp(String otp) {
        this.otp = otp;
    }

    @Override
    public void onStringEntered(String fieldValue) {
        // The name is saved in preferences so that a later run, or a new name screen, can show it
        // again.
        CumulusApplication.getPrefs().edit().putString("SetupClientPhoneName", fieldValue).apply();
        this.phoneName = fieldValue;
    }

    /**
     * Returns the name entered in this instance if there is one, then the saved preference, and
     * otherwise null.
     */
    private String getSavedPhoneName() {
        if (this.phoneName != null) {
            return this.phoneName;
        }
        return CumulusApplication.getPrefs().getString("SetupClientPhoneName", null);
    }

    @Override
    public void onErrorMessage(String peerId) {
        Log.d(TAG, "setPeerId=" + peerId);
        this.peerId = peerId;
        pairingState = PairingState.CONNECTION_ESTABLISHED;
        sendPhoneInfo();
    }

    private void sendPhoneInfo() {
        JSONObject property = new JSONObject();
        try {
            // Sends the phone name, the local id as the public key and the chunkedMessage flag as
            // one UTF-8 JSON message. The state becomes SENT_PHONE_INFO only after forwardData
            // returns.
            property.put("phoneName", phoneName);
            property.put("phonePublicKey", MdgProxy.getLocalId());
            property.put("chunkedMessage", true);
            byte[] bytes = property.toString().getBytes(Charset.forName("UTF-8"));
            ConnectManager.getInstance().forwardData(bytes, 0, bytes.length);
            Log.d(TAG, "Sent data to sharing partner: " + property);
            pairingState = PairingState.SENT_PHONE_INFO;
        } catch (JSONException e) {
            showErrorScreen();
        }
    }

}
