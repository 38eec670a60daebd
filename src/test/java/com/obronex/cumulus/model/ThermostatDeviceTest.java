package com.obronex.cumulus.model;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ThermostatDeviceTest {

    @Test
    public void theScheduledModeIsReadFromTheDayOfTheThermostatsOwnClock() {
        ThermostatDevice room = new ThermostatDevice(1, "PEER_ID_1", "Study");
        // Seven empty days are added first so set(1, ...) has a slot to replace and every other
        // day stays empty.
        List<List<ModeSchedule>> week = new ArrayList<>();
        for (int day = 0; day < 7; day++) {
            week.add(new ArrayList<ModeSchedule>());
        }
        // at home in the first hour of Tuesday only
        week.set(1, Collections.singletonList(new ModeSchedule(RawMode.AtHome, 0, 60)));
        room.setSchedules(week);

        // Monday 14 December 2026, 23:30 UTC, is 00:30 on Tuesday for a thermostat one hour ahead
        room.setDeviceTime(new Date(1797291000000L));
        // The clock alone reads Monday, whose list is empty, so this passes only if the offset
        // moves the day forward.
        room.setTimeZoneOffset(60);

        assertEquals(RawMode.AtHome, room.getScheduledMode(2));
    }
}
