package com.obronex.cumulus.mapping;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.obronex.cumulus.connect.MdgClient;
import com.obronex.cumulus.connect.PeerConnection;
import com.obronex.cumulus.model.DeviceConnection;
import com.obronex.cumulus.model.HouseManager;
import com.obronex.cumulus.model.HouseMode;
import com.obronex.cumulus.model.ModeSchedule;
import com.obronex.cumulus.model.RawMode;
import com.obronex.cumulus.model.Slot;
import com.obronex.cumulus.model.Thermostat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * The hub line's rules: HouseStatusMapper decodes what DemoClient produces, and what RoomSettings
 * and ThermostatListener encode is read back by the demo hub.
 */
@RunWith(RobolectricTestRunner.class)
public class HubDemoTest {

    @Test
    public void demoHubDataIsDecodedAndWritesComeBack() throws Throwable {
        // This build runs the thermostat line, so the hub house is put in place directly.
        final Thermostat house = new Thermostat(1, "Demo", 1, true, "DnaClientDemo");
        Field selected = HouseManager.class.getDeclaredField("selectedHouse");
        selected.setAccessible(true);
        selected.set(HouseManager.getInstance(), house);
        final DeviceConnection device = new DeviceConnection("DnaClientDemo", new HouseStatusMapper(house));

        DemoClient hub = DemoClient.getInstance();
        hub.addListener(new MdgClient.MdgClientListener() {
            @Override
            public void onDataReceived(PeerConnection peerConnection, byte[] data) {
                // only the full state packet starts with 0; no group has id 0
                device.onBytesReceived(data, data[0] == 0);
            }
        });
        hub.connect();
        PeerConnection link = hub.placeRemoteCall("DnaClientDemo", "dominion-1.0", 10);
        idle();

        assertEquals(9, house.getThermostats().size());
        Slot living = house.getSlot(0);
        assertEquals("Living room", living.getDescription());
        assertEquals("Living", living.getRoomType());
        assertEquals("None", house.getSlot(8).getRoomType());
        assertTrue(living.isOn());
        assertEquals(21.0, living.getAverageFor(HouseMode.AT_HOME), 0.001);
        assertEquals(15.0, living.getAverageFor(HouseMode.AWAY), 0.001);
        assertEquals(17.0, living.getAverageFor(HouseMode.ASLEEP), 0.001);
        assertEquals(9.0, house.getSetpointFor(HouseMode.VACATION), 0.001);
        assertEquals(Arrays.asList(
                new ModeSchedule(RawMode.Asleep, 0, 360),
                new ModeSchedule(RawMode.AtHome, 360, 480),
                new ModeSchedule(RawMode.Away, 480, 960),
                new ModeSchedule(RawMode.AtHome, 960, 1320),
                new ModeSchedule(RawMode.Asleep, 1320, 1440)), living.getSchedules().get(2));

        Slot bedroom = house.getSlot(4);
        bedroom.getSettings().setParameter(HouseMode.AT_HOME, 23.5);
        link.sendMessage(DnaRequest.getInstance().getOrCreatePacket("DnaClientDemo", 0));
        idle();
        assertEquals(23.5, bedroom.getAverageFor(HouseMode.AT_HOME), 0.001);

        house.getSettings().onDurationChanged(true, System.currentTimeMillis() - 60000L);
        link.sendMessage(DnaRequest.getInstance().getOrCreatePacket("DnaClientDemo", 0));
        idle();
        assertTrue(house.getPeriodStart().before(new Date()));
        assertEquals(RawMode.Pause, bedroom.getMode());
        assertEquals(RawMode.Pause, living.getMode());
        // the hub itself follows the pause: its setpoints drop to the pause setpoint
        assertEquals(7.0, bedroom.getAverageFor(HouseMode.AT_HOME), 0.001);
    }

    /** The one-second tick goes on past a call that is still being routed, and past an update that fails. */
    @Test
    public void theTickReachesACallPlacedJustBeforeItAndOutlivesAFailedUpdate() throws Throwable {
        final List<byte[]> received = new ArrayList<>();
        MdgClient.MdgClientListener listener = new MdgClient.MdgClientListener() {
            @Override
            public void onDataReceived(PeerConnection peerConnection, byte[] data) {
                received.add(data);
            }
        };
        DemoClient hub = DemoClient.getInstance();
        hub.addListener(listener);
        try {
            hub.connect();
            // the call is routed 200 ms after it is placed, after the first tick at one second
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(900));
            PeerConnection link = hub.placeRemoteCall("DnaClientDemo", "dominion-1.0", 10);
            idle();
            assertFalse(received.isEmpty());
            assertEquals(0, received.get(0)[0]);

            // an extended-at-home value too short for nine rooms makes the simulated update fail
            DnaRequest.getInstance().setByteArrayForType("DnaClientDemo", DnaSchema.ConfigGroup.ALL_ROOMS,
                    DnaSchema.Attribute.EXTENDEDATHOME, new byte[]{1});
            link.sendMessage(DnaRequest.getInstance().getOrCreatePacket("DnaClientDemo", 0));
            received.clear();
            idle();
            assertFalse(received.isEmpty());
        } finally {
            hub.removeListener(listener);
            hub.disconnect();
        }
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
    }
}
