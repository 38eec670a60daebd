package com.obronex.cumulus.connect;

import static com.obronex.cumulus.connect.RealClient.waitFor;
import static com.obronex.cumulus.mapping.DominionProtocol.DeviceGroup.DOMINION_HEATING;
import static com.obronex.cumulus.mapping.DominionProtocol.DeviceGroup.DOMINION_SCHEDULER;
import static com.obronex.cumulus.mapping.DominionProtocol.DeviceGroup.MDG;
import static com.obronex.cumulus.mapping.DominionProtocol.PairingMessageType.HEATING_TEMPERATURE_ROOM;
import static com.obronex.cumulus.mapping.DominionProtocol.PairingMessageType.MDG_PAIRING_NOTIFICATION_TOKEN;
import static com.obronex.cumulus.mapping.DominionProtocol.PairingMessageType.SCHEDULER_SETPOINT_COMFORT;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.firebase.iid.FirebaseInstanceId;
import com.obnefen.mdglib.standin.RelayStandIn;
import com.obronex.cumulus.app.CumulusApplication;
import com.obronex.cumulus.gcm.RegistrationIntentService;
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
import java.util.Arrays;

/** The real MDG client (MdgProxy -> MdgLibClient -> MdgLib -> the stand-in library) against the relay stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MdgRealClientTest {
    /**
     * Shared by all tests; started before any application exists.
     */
    private static RelayStandIn relay;
    /**
     * A new serial for each test, so thermostats and houses from earlier tests never match.
     */
    private String serial;
    private RelayStandIn.Thermostat thermostat;

    @BeforeClass
    public static void startRelay() throws IOException {
        relay = RealClient.startRelay();
    }

    @AfterClass
    public static void stopRelay() throws IOException {
        relay.close();
    }

    @Before
    public void addThermostat() {
        RealClient.reset();
        serial = RealClient.newSerial();
        thermostat = RealClient.addThermostat(relay, serial);
        // It reports 21.50 degrees.
        thermostat.put(DOMINION_HEATING.id, HEATING_TEMPERATURE_ROOM.code, new byte[]{0x66, 0x08});
    }

    @After
    public void disconnect() {
        RealClient.disconnect();
    }

    @Test
    public void connectingReachesControlConnected() {
        // The real client must be the one in use before the connection is asked for.
        assertFalse(MdgProxy.isDemoActive());

        CumulusApplication.getInstance().getServices().requestConnection();

        waitFor(MdgProxy::isControlConnected);
        // The relay knows the phone by the local id that the client reports.
        assertTrue(relay.isPhoneConnected(MdgProxy.getLocalId()));
    }

    @Test
    public void theSelectedHousesThermostatIsDialledAndItsValuesReachItsRoom() {
        // The house name carries the serial, so each test gets a house of its own.
        RealClient.addRoom("Home " + serial, serial, "Living room", "Living");

        RealClient.connect(serial);

        // The exact comparison holds only once the thermostat's reported reading has been decoded
        // into the room.
        waitFor(() -> room().getRange() == 21.50);
    }

    @Test
    public void aCommandIsAppliedByTheThermostatAndReachesTheRoom() {
        RealClient.addRoom("Home " + serial, serial, "Living room", "Living");
        RealClient.connect(serial);

        room().getSettings().setParameter(HouseMode.AT_HOME, 22.5);

        // The thermostat's scheduler record must hold the new value before the room is checked.
        waitFor(() -> Arrays.equals(new byte[]{(byte) 0xCA, 0x08}, thermostat.get(DOMINION_SCHEDULER.id, SCHEDULER_SETPOINT_COMFORT.code)));
        // The room's value only comes back through the thermostat, once the command has been
        // applied.
        waitFor(() -> room().getAverageFor(HouseMode.AT_HOME) == 22.5);
    }

    @Test
    public void aPeerThatIsNotAvailableIsRetried() {
        // The thermostat starts offline, so the first call to it fails.
        thermostat.setOnline(false);
        RealClient.addRoom("Home " + serial, serial, "Living room", "Living");
        CumulusApplication.getInstance().getServices().requestConnection();
        // A failed call marks the peer.
        waitFor(() -> ConnectManager.getInstance().isPeerActive(serial));

        // Back online, the next retry of the marked peer should connect.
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
            // Restores the real client even when the wait fails, so later tests run against the
            // relay.
            MdgProxy.activateRealClient();
        }
    }

    @Test
    public void theRegisteredPushTokenReachesThePairingMessageOfTheThermostat() {
        RealClient.addRoom("Home " + serial, serial, "Living room", "Living");
        RealClient.connect(serial);

        // Runs the registration service once, which sends the token to the connected thermostat.
        Robolectric.buildIntentService(RegistrationIntentService.class).handleIntent();

        // The token text as a record carries it: one length byte, then its UTF-8 bytes.
        byte[] expected = RealClient.array(FirebaseInstanceId.getInstance().getToken().getBytes(StandardCharsets.UTF_8));
        waitFor(() -> Arrays.equals(expected, thermostat.get(MDG.id, MDG_PAIRING_NOTIFICATION_TOKEN.code)));
    }

    private ThermostatDevice room() {
        for (Room room : HouseManager.getInstance().getSelectedHouse().getThermostats()) {
            // Every room of the selected house is cast to ThermostatDevice and matched by serial.
            if (((ThermostatDevice) room).getSerialNumber().equals(serial)) {
                return (ThermostatDevice) room;
            }
        }
        // Fails the test with the serial named when the selected house has no such room.
        throw new AssertionError("no room " + serial);
    }
}
