/*
 * Runs the thermostat setup wizard end to end under Robolectric, against a thermostat held by a
 * RelayStandIn relay. Before each test, thermostatAndPhone sets up a fresh relay with the
 * thermostat in access-point mode, plus the scan results, permissions and route the phone sees.
 * Each test then opens SetupActivity from the welcome screen and drives it by filling fields,
 * pressing the current fragment's right button and waiting for the next fragment. The test plays
 * the thermostat by putting and reading records under ProtocolIds domain and key ids, and value
 * strips the first byte of records the app writes. The helpers share controller and setup, so
 * startFromWelcome must run before current, right or enter.
 */
package com.obronex.cumulus.app.firstuse.setup;

import static android.os.Looper.getMainLooper;
import static com.obronex.cumulus.connect.RealClient.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.RouteInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.obnefen.mdglib.standin.MdgNativeStandIn;
import com.obnefen.mdglib.standin.RelayStandIn;
import com.obronex.cumulus.app.MainActivity;
import com.obronex.cumulus.app.firstuse.FirstUseActivity;
import com.obronex.cumulus.app.firstuse.InstallationCode;
import com.obronex.cumulus.app.firstuse.setup.flow.AddHouseFragment;
import com.obronex.cumulus.app.firstuse.setup.flow.CloudErrorFragment;
import com.obronex.cumulus.app.firstuse.setup.flow.ConnectionErrorFragment;
import com.obronex.cumulus.app.firstuse.setup.flow.GuideFragment;
import com.obronex.cumulus.app.firstuse.setup.flow.ManualConnectionFragment;
import com.obronex.cumulus.app.firstuse.setup.flow.NamePhoneFragment;
import com.obronex.cumulus.app.firstuse.setup.flow.PairingsFullFragment;
import com.obronex.cumulus.app.firstuse.setup.flow.UserSavedFragment;
import com.obronex.cumulus.app.firstuse.setup.flow.WifiPasswordFragment;
import com.obronex.cumulus.app.firstuse.setup.flow.WifiSsidFragment;
import com.obronex.cumulus.app.firstuse.setup.flow.CloudConnectionErrorFragment;
import com.obronex.cumulus.connect.MdgProxy;
import com.obronex.cumulus.connect.RealClient;
import com.obronex.cumulus.mapping.DominionProtocol;
import com.obronex.cumulus.mapping.ProtocolIds;
import com.obronex.cumulus.model.HouseManager;
import com.obronex.dna.icon.R;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The setup wizard from the welcome screen's setup button, with Robolectric's Wi-Fi shadows as the
 * phone side and the relay stand-in's thermostat (in access-point mode, then online) as the device.
 */
@RunWith(RobolectricTestRunner.class)
public class SetupWizardRealClientTest {
    /**
     * Serial under which the thermostat is added to each test's relay.
     */
    private static final String SERIAL = "5e7a9c0d1b2e3f405162738495a6b7c8d9eafb0c1d2e3f40516273849506a7b8";
    /**
     * SSID of the thermostat's access point in the phone's scan results; the not-found and
     * manual-join tests remove it or connect to it.
     */
    private static final String AP = "Dominion 4F2A";
    private static final ProtocolIds IDS = ProtocolIds.instance;

    private RelayStandIn relay;
    private RelayStandIn.Thermostat thermostat;
    private WifiManager wifi;
    private ActivityController<SetupActivity> controller;
    private SetupActivity setup;

    @BeforeClass
    public static void licence() {
        // before the first Application.onCreate; each test has a relay of its own
        MdgNativeStandIn.startWithoutLicenceForTests();
    }

    @Before
    public void thermostatAndPhone() throws Exception {
        // Client state is reset before the new relay starts, so nothing from an earlier test
        // remains known.
        RealClient.reset();
        relay = RealClient.startRelay();
        thermostat = relay.addThermostat(SERIAL);
        thermostat.setAccessPoint(true);
        // before the button is pressed the thermostat tells only that it waits for a pairing
        thermostat.put(IDS.mdgDomain, IDS.mdgPendingPairing, new byte[]{0});

        Context app = RuntimeEnvironment.getApplication();
        // The location permissions and an enabled Bluetooth adapter are in place before the wizard
        // starts, so any check it makes on them passes without a prompt.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        // The thermostat's network has only [ESS], so it is open, while the two home networks use
        // WPA2. Frequencies are in MHz: 2437 and 2412 are in the 2.4 GHz band and 5180 is in the 5
        // GHz band.
        shadowOf(wifi).setScanResults(Arrays.asList(scan(AP, "[ESS]", -40, 2437),
                scan("Home", "[WPA2-PSK-CCMP][ESS]", -55, 2412), scan("Home 5G", "[WPA2-PSK-CCMP][ESS]", -50, 5180)));
        // the thermostat's access point hands the phone a route through its own address
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        Network network = ShadowNetwork.newInstance(7);
        shadowOf(connectivity).addNetwork(network, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        LinkProperties link = new LinkProperties();
        link.setInterfaceName("wlan0");
        // A null prefix makes this a default route on wlan0.
        link.addRoute(new RouteInfo((android.net.IpPrefix) null, InetAddress.getByAddress(new byte[]{10, 0, 0, 1}), "wlan0"));
        shadowOf(connectivity).setLinkProperties(network, link);
    }

    @After
    public void stop() throws Exception {
        // controller is still null in any test that never reached startFromWelcome, so the
        // lifecycle is run down only when an activity exists.
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        RealClient.disconnect();
        relay.close();
    }

    @Test
    public void wizardJoinsTheThermostatAndOpensTheMainScreenWithIt() {
        connectToThermostat(1);

        assertTrue(current() instanceof AddHouseFragment);
        nameHouseAndPhone();
        ListView networks = (ListView) current().getView().findViewById(R.id.wifi_list);
        // Home is listed first although the thermostat reports Neighbour in slot 0; Home has the
        // higher strength, 5 against 1.
        assertEquals(Arrays.asList("Home", "Neighbour"), items(networks));
        // Checking position 0 picks Home for the password step.
        networks.setItemChecked(0, true);
        right();
        waitFor(() -> current() instanceof WifiPasswordFragment);
        enter(R.id.password_field, "correct horse");
        right();

        // one write holds the pairing, names, network and key; then the thermostat leaves its access point
        waitFor(() -> thermostat.get(IDS.systemDomain, IDS.systemSetupDone) != null);
        // The pairing added is the phone's own local id, as bytes decoded from its hex.
        assertArrayEquals(InstallationCode.hexToBytes(MdgProxy.getLocalId()), value(IDS.mdgDomain, IDS.mdgAddPairing));
        assertEquals("Kitchen tablet", text(IDS.mdgDomain, IDS.mdgPairingDescription));
        assertEquals("Home", text(IDS.wifiDomain, IDS.wifiConnectSsid));
        assertEquals("correct horse", text(IDS.wifiDomain, IDS.wifiConnectKey));
        // Compared whole, unlike value, which drops the first byte.
        assertArrayEquals(new byte[]{1}, thermostat.get(IDS.wifiDomain, IDS.wifiConnect));
        assertEquals(6, thermostat.get(IDS.systemDomain, IDS.systemTime).length);
        // The wizard reaches UserSavedFragment only after the thermostat leaves its access point.
        thermostat.setAccessPoint(false);

        waitFor(() -> current() instanceof UserSavedFragment);
        right();
        Intent next = shadowOf(setup).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // The selected house carries the name entered on AddHouseFragment.
        assertEquals("Summer house", HouseManager.getInstance().getSelectedHouse().getDescription());

        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, next).setup();
        try {
            assertEquals("Summer house", ((TextView) main.get().findViewById(R.id.main_screen_system_name)).getText().toString());
            ListView rooms = (ListView) main.get().findViewById(R.id.roomoverview_listview);
            // Rooms arrive asynchronously, so the list is polled until it holds exactly one room
            // row, the Bathroom name put in connectToThermostat.
            waitFor(() -> roomTitles(rooms).equals(Collections.singletonList("Bathroom")));
        } finally {
            main.pause().stop().destroy();
        }
    }

    @Test
    public void emptyOrTooLongNamesAreRefused() {
        connectToThermostat(1);

        // Blanks alone count as empty and get the must-be-supplied toast.
        enter(R.id.room_name_field, "   ");
        right();
        assertEquals(getString(R.string.setup_name_must_be_supplied), ShadowToast.getTextOfLatestToast());
        // A 33-character name gets the max-length toast, and the wizard stays on AddHouseFragment.
        enter(R.id.room_name_field, String.join("", Collections.nCopies(33, "h")));
        right();
        assertEquals(getString(R.string.setup_name_max_length), ShadowToast.getTextOfLatestToast());
        assertTrue(current() instanceof AddHouseFragment);

        enter(R.id.room_name_field, "Summer house");
        right();
        waitFor(() -> current() instanceof NamePhoneFragment);
        // The phone name gets the same empty check as the house name.
        enter(R.id.phone_name_field, "");
        right();
        assertEquals(getString(R.string.setup_name_must_be_supplied), ShadowToast.getTextOfLatestToast());
        assertTrue(current() instanceof NamePhoneFragment);
    }

    @Test
    public void fullThermostatOffersItsPairingsForRemoval() {
        // Ten pairings fill the thermostat, so connectToThermostat does not press the button, and
        // the test fills the records first.
        connectToThermostat(10);
        int[] names = {IDS.mdgPairing0Description, IDS.mdgPairing1Description, IDS.mdgPairing2Description,
                IDS.mdgPairing3Description, IDS.mdgPairing4Description, IDS.mdgPairing5Description,
                IDS.mdgPairing6Description, IDS.mdgPairing7Description, IDS.mdgPairing8Description, IDS.mdgPairing9Description};
        int[] ids = {IDS.mdgPairing0Id, IDS.mdgPairing1Id, IDS.mdgPairing2Id, IDS.mdgPairing3Id, IDS.mdgPairing4Id,
                IDS.mdgPairing5Id, IDS.mdgPairing6Id, IDS.mdgPairing7Id, IDS.mdgPairing8Id, IDS.mdgPairing9Id};
        for (int i = 0; i < 10; i++) {
            thermostat.put(IDS.mdgDomain, names[i], string("Phone " + i));
            // Each id record is the byte 32 followed by 32 bytes of 0x10 plus i; pairing 3 is
            // thirty-two 0x13 bytes after that first byte.
            byte[] id = new byte[33];
            id[0] = 32;
            Arrays.fill(id, 1, 33, (byte) (0x10 + i));
            thermostat.put(IDS.mdgDomain, ids[i], id);
        }
        // With a pairing count of 10 the button press leads to PairingsFullFragment instead of
        // AddHouseFragment.
        thermostat.pressButton();
        waitFor(() -> current() instanceof PairingsFullFragment);

        ListView pairings = (ListView) current().getView().findViewById(R.id.pairings_list);
        assertEquals(10, pairings.getCount());
        // List items are the pairing descriptions, in slot order.
        assertEquals("Phone 3", pairings.getItemAtPosition(3));
        // Clicks position 3, Phone 3; the 100 ms idle lets the click's posted work run.
        pairings.performItemClick(null, 3, 3);
        idle(100);
        byte[] revoked = new byte[32];
        // Expected revoke value: pairing 3's id without its first byte, 32 bytes of 0x13, matching
        // what value returns.
        Arrays.fill(revoked, (byte) 0x13);
        waitFor(() -> thermostat.get(IDS.mdgDomain, IDS.mdgRevokeSpecificPairing) != null);
        assertArrayEquals(revoked, value(IDS.mdgDomain, IDS.mdgRevokeSpecificPairing));

        // the thermostat drops that pairing; the count asked for again lets the wizard go on
        thermostat.put(IDS.mdgDomain, IDS.mdgPairingCount, new byte[]{9});
        waitFor(() -> current() instanceof AddHouseFragment);
    }

    @Test
    public void cloudErrorOffersItsCauseAndRetries() {
        connectToThermostat(1);
        nameHouseAndPhone();
        // Skipping the Wi-Fi step sends the setup without network or key.
        current().getView().findViewById(R.id.skip_wifi).performClick();

        // the thermostat does not reach the cloud within 60 s
        waitFor(() -> thermostat.get(IDS.systemDomain, IDS.systemSetupDone) != null);
        thermostat.setAccessPoint(false);
        // Off its access point and offline, the thermostat cannot reach the cloud, and waitFor is
        // given 90 to cover the 60 s wait.
        thermostat.setOnline(false);
        waitFor(() -> current() instanceof CloudConnectionErrorFragment, 90);
        // Choosing error_c3 leads to CloudErrorFragment with the no-internet header.
        current().getView().findViewById(R.id.error_c3).performClick();
        idle(100);
        assertTrue(current() instanceof CloudErrorFragment);
        assertEquals(getString(R.string.setup_error_no_internet_header),
                ((TextView) current().getView().findViewById(R.id.header)).getText().toString());

        // Back online, the retry from CloudErrorFragment completes the setup.
        thermostat.setOnline(true);
        right();
        waitFor(() -> current() instanceof UserSavedFragment);
    }

    @Test
    public void thermostatNotFoundShowsTheErrorAndConnectsOnRetry() {
        List<ScanResult> withoutThermostat = Collections.singletonList(scan("Home", "[WPA2-PSK-CCMP][ESS]", -55, 2412));
        // Without the access point in the scan, the wizard ends on ConnectionErrorFragment.
        shadowOf(wifi).setScanResults(withoutThermostat);
        startFromWelcome();
        waitFor(() -> current() instanceof ConnectionErrorFragment);

        // The access point is put back before retrying, so the retry finds it and reaches the
        // guide.
        shadowOf(wifi).setScanResults(Arrays.asList(scan(AP, "[ESS]", -40, 2437), withoutThermostat.get(0)));
        right();
        waitFor(() -> current() instanceof GuideFragment);
    }

    @Test
    public void networkJoinedByHandIsPickedUpOnReturn() {
        // the phone does not let the app add the thermostat's network: after 30 s the user is asked
        shadowOf(wifi).setAddNetworkFailure();
        startFromWelcome();
        waitFor(() -> current() instanceof ManualConnectionFragment, 60);
        // Pausing and resuming stands for the user joining the network by hand. On resume the
        // connection info already shows the access point's SSID with network id 4, and the wizard
        // goes on to the guide.
        controller.pause();
        WifiInfo onAp = ShadowWifiInfo.newInstance();
        shadowOf(onAp).setSSID(AP);
        shadowOf(onAp).setNetworkId(4);
        shadowOf(wifi).setConnectionInfo(onAp);
        controller.resume();
        waitFor(() -> current() instanceof GuideFragment);
    }

    @Test
    public void aThermostatThatDoesNotAnswerShowsTheConnectionError() throws InterruptedException {
        thermostat.setAccessPoint(false);
        startFromWelcome();
        // the connect manager gives up after 120 s
        for (int i = 0; i < 13; i++) {
            Thread.sleep(20);
            idle(10000);
        }
        assertTrue(current() instanceof ConnectionErrorFragment);
    }

    @Test
    public void backOnTheFirstStepReturnsToFirstUse() {
        startFromWelcome();
        // Back on the first step finishes SetupActivity and starts FirstUseActivity.
        setup.onBackPressed();
        idle(100);
        assertTrue(setup.isFinishing());
        assertEquals(FirstUseActivity.class.getName(), shadowOf(setup).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Welcome screen's setup button, the phone joining the thermostat's access point, the guide to
     * press the thermostat's button, and the thermostat's records; with fewer than ten pairings the
     * button is pressed here.
     */
    private void connectToThermostat(int pairings) {
        // the phone joins the thermostat's open network when the app asks (Robolectric's Wi-Fi)
        startFromWelcome();
        // The guide shows once the phone has joined the access point and the app has written its
        // pending pairing.
        waitFor(() -> current() instanceof GuideFragment);
        // The app has overwritten the pending-pairing byte 0 put in thermostatAndPhone with the
        // phone's local id.
        assertArrayEquals(InstallationCode.hexToBytes(MdgProxy.getLocalId()), value(IDS.mdgDomain, IDS.mdgPendingPairing));
        // Pairing count is a single byte; 10 marks the thermostat as full.
        thermostat.put(IDS.mdgDomain, IDS.mdgPairingCount, new byte[]{(byte) pairings});
        // The system time is six zero bytes, the same length the app later writes.
        thermostat.put(IDS.systemDomain, IDS.systemTime, new byte[6]);
        thermostat.put(IDS.cloudioDeviceGlobalDomain, IDS.globalBrandId, new byte[]{1, 0});
        // Two scan slots, each an SSID with a strength; these feed the network list on
        // WifiSsidFragment.
        thermostat.put(IDS.wifiDomain, IDS.wifiScanSsid0, string("Neighbour"));
        thermostat.put(IDS.wifiDomain, IDS.wifiScanStrength0, new byte[]{1});
        thermostat.put(IDS.wifiDomain, IDS.wifiScanSsid1, string("Home"));
        thermostat.put(IDS.wifiDomain, IDS.wifiScanStrength1, new byte[]{5});
        // The room name record is what the main screen later shows as the only room.
        thermostat.put(DominionProtocol.DeviceGroup.DOMINION_SYSTEM.id, DominionProtocol.PairingMessageType.SYSTEM_ROOM_NAME.id,
                string("Bathroom"));
        // Only with free pairing slots does the test press the button and expect AddHouseFragment.
        if (pairings < 10) {
            thermostat.pressButton();
            waitFor(() -> current() instanceof AddHouseFragment);
        }
    }

    /** The house's and the phone's name, up to the list of networks the thermostat sees. */
    private void nameHouseAndPhone() {
        enter(R.id.room_name_field, "Summer house");
        right();
        waitFor(() -> current() instanceof NamePhoneFragment);
        enter(R.id.phone_name_field, "Kitchen tablet");
        right();
        waitFor(() -> current() instanceof WifiSsidFragment);
    }

    private void startFromWelcome() {
        FirstUseActivity firstUse = Robolectric.buildActivity(FirstUseActivity.class).setup().get();
        firstUse.findViewById(R.id.setup).performClick();
        Intent next = shadowOf(firstUse).getNextStartedActivity();
        assertEquals(SetupActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(firstUse.isFinishing());
        controller = Robolectric.buildActivity(SetupActivity.class, next).setup();
        setup = controller.get();
        idle(100);
    }

    private Fragment current() {
        // Returns the fragment in the container, or null before one is added.
        return setup.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    private void right() {
        current().getView().findViewById(R.id.setup_button_right).performClick();
        // Each press is followed by 100 ms of simulated time, so transitions that post work have
        // run.
        idle(100);
    }

    private void enter(int field, String text) {
        ((EditText) current().getView().findViewById(field)).setText(text);
    }

    private byte[] value(int group, int key) {
        byte[] stored = thermostat.get(group, key);
        // Drops the first byte of a stored record; a missing record is null here and throws
        // NullPointerException.
        return Arrays.copyOfRange(stored, 1, stored.length);
    }

    private String text(int group, int key) {
        // The remaining bytes are decoded as UTF-8.
        return new String(value(group, key), StandardCharsets.UTF_8);
    }

    private static byte[] string(String text) {
        // The text is encoded as UTF-8 and passed to RealClient.array to form the record put on
        // the thermostat.
        return RealClient.array(text.getBytes(StandardCharsets.UTF_8));
    }

    private static List<Object> items(ListView list) {
        List<Object> items = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            items.add(list.getItemAtPosition(i));
        }
        return items;
    }

    private static List<String> roomTitles(ListView list) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Rows are built fresh with no view to reuse, so each call sees the adapter's current
            // data.
            View row = list.getAdapter().getView(i, null, list);
            if (row.getId() == R.id.roomoverview_room) {
                titles.add(((TextView) row.findViewById(R.id.title)).getText().toString());
            }
        }
        return titles;
    }

    private static ScanResult scan(String ssid, String capabilities, int level, int frequency) {
        ScanResult result = new ScanResult();
        result.SSID = ssid;
        // The last BSSID byte comes from the SSID length: "Home" (4) gives 14 and "Home 5G" (7)
        // gives 17. SSIDs of equal length share a BSSID.
        result.BSSID = "02:00:00:00:00:" + Integer.toHexString(0x10 + ssid.length());
        result.capabilities = capabilities;
        result.level = level;
        result.frequency = frequency;
        return result;
    }

    private static String getString(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    private static void idle(long millis) {
        // Advances only the main looper's simulated clock; work on other threads is not waited
        // for.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
