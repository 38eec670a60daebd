/*
 * Packs a week of schedule periods into 28 bytes, four per day, with each byte holding one time of
 * day, for the thermostats' weekly program.
 */
package com.obronex.cumulus.mapping;

import com.obronex.cumulus.model.ModeSchedule;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Encodes the schedule periods of a week into the byte layout sent to the thermostats
 */
final class WeekScheduleEncoder {

    /**
     * Encode byte [ ].
     *
     * @param periods the periods of each day of the week
     * @return the byte [ ]
     */
    static byte[] encode(List<List<ModeSchedule>> periods) {

        // Day d fills bytes d*4 to d*4+3, and periods must hold at least seven days or get throws.
        byte[] bytes = new byte[28];
        for (int day = 0; day < 7; day++) {
            int index = day * 4;
            List<ModeSchedule> locations = periods.get(day);
            // Sorting by start reorders the caller's list in place, so the two periods encoded are
            // the earliest.
            Collections.sort(locations, new Comparator<ModeSchedule>() {
                @Override
                public int compare(ModeSchedule o1, ModeSchedule o2) {
                    return Integer.valueOf(o1.getStart()).compareTo(o2.getStart());
                }
            });

            // Only two periods are kept. With one period the last two bytes stay zero, and with
            // none all four do.
            if (locations.size() >= 1) {
                ModeSchedule period1 = locations.get(0);
                bytes[index++] = encodeTime(period1.getStart());
                bytes[index++] = encodeTime(period1.getEnd());
                if (locations.size() >= 2) {
                    ModeSchedule period2 = locations.get(1);
                    bytes[index++] = encodeTime(period2.getStart());
                    bytes[index++] = encodeTime(period2.getEnd());
                }
            }
        }
        return bytes;
    }

    private static byte encodeTime(int slot) {
        int hours = slot / 60;
        int minutes = slot % 60;
        // Bit 7 is set, bits 5-6 hold the quarter-hour and the low bits the hour. Slot 390 gives
        // hour 6 and minutes 30, so quarter 2, and 0x80|0x40|6 = 0xC6. Minutes between quarters
        // are truncated down.
        return (byte) (0x80 | ((minutes / 15) << 5) | (hours));
    }

}
