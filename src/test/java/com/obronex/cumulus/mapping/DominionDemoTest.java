/*
 * Checks the demo path end to end: DemoMain connects and supplies a house whose rooms, looked up
 * by peer id, are filled from the simulator. Setting changes made through a room's
 * SettingsListener must then come back into the room after DemoMain.idle. The last test calls
 * DominionRequest directly and checks that packet size stays bounded when one peer gets many
 * writes.
 */
package com.obronex.cumulus.mapping;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import com.obronex.cumulus.app.DemoMain;
import com.obronex.cumulus.connect.ConnectManager;
import com.obronex.cumulus.connect.MdgProxy;
import com.obronex.cumulus.model.House;
import com.obronex.cumulus.model.HouseMode;
import com.obronex.cumulus.model.ModeSchedule;
import com.obronex.cumulus.model.RawMode;
import com.obronex.cumulus.model.ThermostatDevice;
import com.obronex.cumulus.model.device.SettingsListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Demo mode of the thermostat line: the SampleStore house dialled through ConnectManager to the
 * DominionClient simulator.
 */
@RunWith(RobolectricTestRunner.class)
public class DominionDemoTest {

    /**
     * Connects first so that house() returns the demo house with its rooms filled.
     */
    private static House startDemo() {
        DemoMain.connect();
        return DemoMain.house();
    }

    @Test
    public void demoThermostatsFillTheRoomsOfTheSelectedHouse() {
        House house = startDemo();

        assertTrue(MdgProxy.isDemoActive());
        ThermostatDevice living = house.findRoomByPeerId("PEER_ID_1");
        assertTrue(ConnectManager.getInstance().isPeerConnected("PEER_ID_1"));
        assertEquals("Living room", living.getDescription());
        assertEquals("Living", living.getRoomType());
        assertEquals(21.0, living.getAverageFor(HouseMode.AT_HOME), 0.001);
        assertEquals(7.0, living.getAverageFor(HouseMode.PAUSE), 0.001);
        assertTrue(living.getSpan() >= 15.0 && living.getSpan() <= 20.0);
        assertTrue(living.getTemperature() >= 15.0);
        assertNotNull(living.getOffset());
        assertEquals(7, living.getSchedules().size());
        assertEquals("None", house.findRoomByPeerId("PEER_ID_9").getRoomType());
    }

    @Test
    public void commandsReachTheSimulatorAndComeBack() {
        House house = startDemo();
        ThermostatDevice room = house.findRoomByPeerId("PEER_ID_5");
        List<List<ModeSchedule>> week = room.getSchedules();
        SettingsListener settings = room.getSettings();

        settings.setHighlighted(true);
        settings.setEnabled(true);
        settings.setLocked(true);
        // Start and end are minutes of the day: 6 * 60 = 360 and 9 * 60 + 30 = 570, so 6:00 to
        // 9:30.
        List<ModeSchedule> monday = Collections.singletonList(new ModeSchedule(RawMode.AtHome, 6 * 60, 9 * 60 + 30));
        // The test expects index 0 to land in schedule entry 0, which the last assertion reads
        // back.
        settings.setPoints(monday, Arrays.asList(0));
        DemoMain.idle(3);

        assertEquals(RawMode.Manual, room.getMode());
        assertTrue(room.isHeating());
        assertTrue(room.isLocked());
        // The schedules come back as a new list object rather than the one fetched before the
        // writes.
        assertNotSame(week, room.getSchedules());
        assertEquals(monday, room.getSchedules().get(0));
    }

    @Test
    public void manyWritesToOnePeerInOnePassAreSplitBeforeAMessagePasses500Bytes() {
        DominionRequest request = DominionRequest.getInstance();
        // 100 identical temperature writes go to one peer in one pass; the first packet (index 0)
        // must still be non-empty and at most 500 bytes, so the writes are expected to spread over
        // further packets.
        for (int i = 0; i < 100; i++) {
            request.setTemperature("PEER_ID_SPLIT", 1, 2, 20.0);
        }
        int length = request.getOrCreatePacket("PEER_ID_SPLIT", 0).toBytes().length;
        assertTrue(length > 0 && length <= 500);
    }
}
