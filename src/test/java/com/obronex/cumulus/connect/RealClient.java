package com.obronex.cumulus.connect;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;

import com.obnefen.mdglib.standin.MdgNativeStandIn;
import com.obnefen.mdglib.standin.RelayStandIn;
import com.obronex.cumulus.app.CumulusApplication;
import com.obronex.cumulus.home.storage.HomeManagerTest;
import com.obronex.cumulus.mapping.ProtocolIds;
import com.obronex.cumulus.model.HouseManager;

import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.time.Duration;
import java.util.UUID;
import java.util.function.BooleanSupplier;

/**
 * Test support for the *RealClientTest classes: the real MDG client behind its licence check,
 * against the relay stand-in and the thermostats behind it.
 */
public final class RealClient {

    private RealClient() {
    }

    /**
     * Gets behind the licence check with the stand-in's test-only call and starts the relay;
     * in @BeforeClass, before the first Application.onCreate starts the library.
     */
    public static RelayStandIn startRelay() throws IOException {
        // This must come before the library starts, which the first Application.onCreate does.
        MdgNativeStandIn.startWithoutLicenceForTests();
        RelayStandIn relay = new RelayStandIn(0);
        // The library reads the relay address from this property; the receiving phone gets the
        // same value as a -D argument.
        System.setProperty(MdgNativeStandIn.RELAY_SETTING, relay.getAddress());
        return relay;
    }

    /**
     * The singletons outlive a test's application: a new HomeManager on this test's own database,
     * and ConnectManager's last ping back on this test's clock, which Robolectric starts anew for
     * each test (else the next poll may lie minutes ahead).
     */
    public static void reset() {
        HomeManagerTest.newHomeManager();
        ReflectionHelpers.setField(ConnectManager.getInstance(), "lastPollTime", 0L);
    }

    public static String newSerial() {
        // Two UUIDs without dashes give 64 hex characters, unique across the tests sharing one
        // relay.
        return (UUID.randomUUID().toString() + UUID.randomUUID()).replace("-", "");
    }

    /** A thermostat behind the relay that answers the app's ping with its brand id. */
    public static RelayStandIn.Thermostat addThermostat(RelayStandIn relay, String serial) {
        RelayStandIn.Thermostat thermostat = relay.addThermostat(serial);
        thermostat.put(ProtocolIds.instance.cloudioDeviceGlobalDomain, ProtocolIds.instance.globalBrandId, new byte[]{0});
        return thermostat;
    }

    /** An array value as a record carries it: its length, then its bytes. */
    public static byte[] array(byte[] bytes) {
        // There is one length byte, so bytes must be at most 255 long. For example, {1, 2} becomes
        // {2, 1, 2}.
        byte[] value = new byte[bytes.length + 1];
        value[0] = (byte) bytes.length;
        System.arraycopy(bytes, 0, value, 1, bytes.length);
        return value;
    }

    /** Pairs the thermostat as a room of the house (added when new) and selects the house. */
    public static void addRoom(String house, String serial, String room, String zone) {
        HouseManager houses = HouseManager.getInstance();
        // The house is looked up by name, so rooms added under one name share a house.
        int houseId = houses.getHouseIdByName(house);
        houses.addHouse(serial, room, houseId, zone);
        houses.selectHouse(houseId);
    }

    /** Asks for the connection as a screen does, and waits until each thermostat is connected. */
    public static void connect(String... serials) {
        CumulusApplication.getInstance().getServices().requestConnection();
        for (String serial : serials) {
            // There is one wait per thermostat, each with the default 20 seconds.
            waitFor(() -> ConnectManager.getInstance().isPeerConnected(serial));
        }
    }

    /** Ends the connection the test and the screens it opened still hold; the next test starts unconnected. */
    public static void disconnect() {
        CumulusApplication.getInstance().getServices().releaseConnection();
        MdgProxy.disconnect();
        ConnectManager.getInstance().stop();
        // Idling lets the work posted by the stops run before the next test.
        idle();
    }

    public static void idle() {
        // Each call moves the looper on by 50 ms; waitFor calls this once per pass.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    public static void waitFor(BooleanSupplier condition) {
        waitFor(condition, 20);
    }

    /**
     * The relay answers over a socket, so real time passes between the idles of the main looper.
     * Gives up once the seconds have passed on both clocks: the relay's real time and the main
     * looper's, so that the app's timers get their time on a loaded machine too.
     */
    public static void waitFor(BooleanSupplier condition, int seconds) {
        long realEnd = System.currentTimeMillis() + seconds * 1000L;
        long looperEnd = SystemClock.uptimeMillis() + seconds * 1000L;
        // The loop goes on until the condition holds or both deadlines are past. With 20 seconds,
        // each pass sleeps 10 ms but moves the looper 50 ms, so the looper deadline usually passes
        // first and real time decides.
        while (!condition.getAsBoolean()
                && (System.currentTimeMillis() < realEnd || SystemClock.uptimeMillis() < looperEnd)) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            idle();
        }
        // The condition is checked once more, so one that came true at the last moment still
        // passes.
        assertTrue(condition.getAsBoolean());
    }
}
