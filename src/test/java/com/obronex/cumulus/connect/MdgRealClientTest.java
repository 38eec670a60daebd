package com.obronex.cumulus.connect;

import static com.obronex.cumulus.mapping.DominionProtocol.DeviceGroup.DOMINION_HEATING;
import static com.obronex.cumulus.mapping.DominionProtocol.DeviceGroup.DOMINION_SCHEDULER;
import static com.obronex.cumulus.mapping.DominionProtocol.DeviceGroup.MDG;
import static com.obronex.cumulus.mapping.DominionProtocol.PairingMessageType.HEATING_TEMPERATURE_ROOM;
import static com.obronex.cumulus.mapping.DominionProtocol.PairingMessageType.MDG_PAIRING_NOTIFICATION_TOKEN;
import static com.obronex.cumulus.mapping.DominionProtocol.PairingMessageType.SCHEDULER_SETPOINT_COMFORT;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.firebase.iid.FirebaseInstanceId;
import com.obnefen.mdglib.standin.MdgNativeStandIn;
import com.obnefen.mdglib.standin.RelayStandIn;
import com.obronex.cumulus.app.CumulusApplication;
import com.obronex.cumulus.gcm.RegistrationIntentService;
import com.obronex.cumulus.mapping.ProtocolIds;
import com.obronex.cumulus.model.HouseManager;
import com.obronex.cumulus.model.HouseMode;
import com.obronex.cumulus.model.Room;
import com.obronex.cumulus.model.ThermostatDevice;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Arrays;
import java.util.UUID;
import java.util.function.BooleanSupplier;

/** The real MDG client (MdgProxy -> MdgLibClient -> MdgLib -> the stand-in library) against the relay stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MdgRealClientTest {
    private static RelayStandIn relay;
    private String serial;
    private RelayStandIn.Thermostat thermostat;

    @BeforeClass
    public static void startRelay() throws IOException {
        // Before the first Application.onCreate, which starts the library through MdgProxy.getInstance.
        MdgNativeStandIn.startWithoutLicenceForTests();
        relay = new RelayStandIn(0);
        System.setProperty(MdgNativeStandIn.RELAY_SETTING, relay.getAddress());
    }

    @AfterClass
    public static void stopRelay() throws IOException {
        relay.close();
    }

    @Before
    public void addThermostat() {
        serial = (UUID.randomUUID().toString() + UUID.randomUUID()).replace("-", "");
        thermostat = relay.addThermostat(serial);
        // It answers the app's ping with its brand id, and reports 21.50 degrees.
        thermostat.put(ProtocolIds.instance.cloudioDeviceGlobalDomain, ProtocolIds.instance.globalBrandId, new byte[]{0});
        thermostat.put(DOMINION_HEATING.id, HEATING_TEMPERATURE_ROOM.code, new byte[]{0x66, 0x08});
    }

    @After
    public void disconnect() {
        CumulusApplication.getInstance().getServices().releaseConnection();
        idle();
    }

    @Test
    public void connectingReachesControlConnected() {
        assertFalse(MdgProxy.isDemoActive());

        CumulusApplication.getInstance().getServices().requestConnection();

        waitFor(MdgProxy::isControlConnected);
        assertTrue(relay.isPhoneConnected(MdgProxy.getLocalId()));
    }

    @Test
    public void theSelectedHousesThermostatIsDialledAndItsValuesReachItsRoom() {
        selectHouseWithThermostat();

        CumulusApplication.getInstance().getServices().requestConnection();

        waitFor(() -> ConnectManager.getInstance().isPeerConnected(serial));
        waitFor(() -> room().getRange() == 21.50);
    }

    @Test
    public void aCommandIsAppliedByTheThermostatAndReachesTheRoom() {
        selectHouseWithThermostat();
        CumulusApplication.getInstance().getServices().requestConnection();
        waitFor(() -> ConnectManager.getInstance().isPeerConnected(serial));

        room().getSettings().setParameter(HouseMode.AT_HOME, 22.5);

        waitFor(() -> Arrays.equals(new byte[]{(byte) 0xCA, 0x08}, thermostat.get(DOMINION_SCHEDULER.id, SCHEDULER_SETPOINT_COMFORT.code)));
        waitFor(() -> room().getAverageFor(HouseMode.AT_HOME) == 22.5);
    }

    @Test
    public void aPeerThatIsNotAvailableIsRetried() {
        thermostat.setOnline(false);
        selectHouseWithThermostat();
        CumulusApplication.getInstance().getServices().requestConnection();
        // A failed call marks the peer.
        waitFor(() -> ConnectManager.getInstance().isPeerActive(serial));

        thermostat.setOnline(true);

        waitFor(() -> ConnectManager.getInstance().isPeerConnected(serial));
    }

    @Test
    public void afterSwitchingToTheDemoTheListenersFollowAndTheDemoConnects() {
        CumulusApplication.getInstance().getServices().requestConnection();
        waitFor(MdgProxy::isControlConnected);

        try {
            MdgProxy.activateDemo();

            // ConnectManager's control listener hears the demo client's control_connected.
            waitFor(MdgProxy::isControlConnected);
        } finally {
            MdgProxy.activateRealClient();
        }
    }

    @Test
    public void theRegisteredPushTokenReachesThePairingMessageOfTheThermostat() {
        selectHouseWithThermostat();
        CumulusApplication.getInstance().getServices().requestConnection();
        waitFor(() -> ConnectManager.getInstance().isPeerConnected(serial));

        Robolectric.buildIntentService(RegistrationIntentService.class).handleIntent();

        byte[] token = FirebaseInstanceId.getInstance().getToken().getBytes(StandardCharsets.UTF_8);
        byte[] expected = new byte[token.length + 1];
        expected[0] = (byte) token.length;
        System.arraycopy(token, 0, expected, 1, token.length);
        waitFor(() -> Arrays.equals(expected, thermostat.get(MDG.id, MDG_PAIRING_NOTIFICATION_TOKEN.code)));
    }

    private void selectHouseWithThermostat() {
        HouseManager houses = HouseManager.getInstance();
        int houseId = houses.getHouseIdByName("Home " + serial);
        houses.addHouse(serial, "Living room", houseId, "Living");
        houses.selectHouse(houseId);
    }

    private ThermostatDevice room() {
        for (Room room : HouseManager.getInstance().getSelectedHouse().getThermostats()) {
            if (((ThermostatDevice) room).getSerialNumber().equals(serial)) {
                return (ThermostatDevice) room;
            }
        }
        throw new AssertionError("no room " + serial);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    /** The relay answers over a socket, so real time passes between the idles of the main looper. */
    private static void waitFor(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 20_000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < deadline) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            idle();
        }
        assertTrue(condition.getAsBoolean());
    }
}
