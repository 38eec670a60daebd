/*
 * Constant tables for the hub protocol, with no behaviour. ConfigGroup lists the group numbers:
 * single groups up to 10, and inclusive FIRST and LAST bounds for the repeated rooms, rails,
 * outputs and repeaters. Attribute lists the attribute ids, numbered in blocks by their high byte.
 * Each constant exposes its number as id and code, and ConfigGroup also as value, always the same
 * number.
 */
package com.obronex.cumulus.mapping;

/**
 * Group and attribute ids of the hub protocol. A group id is one byte and an attribute id 16 bits.
 * Attribute ids are unique over the whole schema; the global, MDG, Wi-Fi and system time ids equal
 * those of DominionProtocol, so both product lines read them alike.
 */
public final class DnaSchema {

    public enum ConfigGroup {
        CLOUDIO_DEVICEGLOBAL(1),
        MDG(2),
        WIFI(3),
        SYSTEM(4),
        TESTANDPRODUCTION(9),
        DEVICEGLOBAL(10),
        // Inclusive ranges; the index of a room, rail, output or repeater is its group minus FIRST.
        ROOM_FIRST(16),
        /**
         * Rooms take groups 16 to 60, 45 in all; group 20 is room 4.
         */
        ROOM_LAST(60),
        RAIL_FIRST(64),
        /**
         * Rails take groups 64 to 79, 16 in all.
         */
        RAIL_LAST(79),
        OUTPUT_FIRST(80),
        /**
         * Outputs take groups 80 to 111, 32 in all.
         */
        OUTPUT_LAST(111),
        REPEATER_FIRST(112),
        /**
         * Repeaters take groups 112 to 127, 16 in all; group 128 follows directly after them.
         */
        REPEATER_LAST(127),
        // After the rooms, so that a full state packet, visited in group order, creates the rooms
        // before their living zone bits are read.
        ALL_ROOMS(128);

        public final int id;
        public final int code;
        public final int value;

        /**
         * One number fills all three fields, so any of them can be read for the group byte.
         */
        ConfigGroup(int id) {
            this.id = id;
            this.code = id;
            this.value = id;
        }
    }

    public enum Attribute {
        /**
         * High byte 0x00 holds the global attributes, and each later block takes the next high
         * byte: 0x01 MDG, 0x02 Wi-Fi, 0x03 system, 0x04 test and production, 0x05 house, 0x06
         * room, 0x07 rail, 0x08 output, 0x09 repeater.
         */
        GLOBAL_BRANDID(0x0001),
        GLOBAL_REVISION(0x0002),
        GLOBAL_SOFTWAREBUILDREVISION(0x0003),
        GLOBAL_SERIALNUMBER(0x0004),
        MDG_ADD_PAIRING(0x0101),
        MDG_PAIRING_DESCRIPTION(0x0102),
        MDG_REVOKE_SPECIFIC_PAIRING(0x0103),
        MDG_PENDING_PAIRING(0x0104),
        MDG_PAIRING_COUNT(0x0105),
        /**
         * Pairing slot n has id 0x0110 + n and description 0x0120 + n, for n from 0 to 9; slot 3
         * is 0x0113 and 0x0123.
         */
        MDG_PAIRING_0_ID(0x0110),
        MDG_PAIRING_1_ID(0x0111),
        MDG_PAIRING_2_ID(0x0112),
        MDG_PAIRING_3_ID(0x0113),
        MDG_PAIRING_4_ID(0x0114),
        MDG_PAIRING_5_ID(0x0115),
        MDG_PAIRING_6_ID(0x0116),
        MDG_PAIRING_7_ID(0x0117),
        MDG_PAIRING_8_ID(0x0118),
        MDG_PAIRING_9_ID(0x0119),
        MDG_PAIRING_0_DESCRIPTION(0x0120),
        MDG_PAIRING_1_DESCRIPTION(0x0121),
        MDG_PAIRING_2_DESCRIPTION(0x0122),
        MDG_PAIRING_3_DESCRIPTION(0x0123),
        MDG_PAIRING_4_DESCRIPTION(0x0124),
        MDG_PAIRING_5_DESCRIPTION(0x0125),
        MDG_PAIRING_6_DESCRIPTION(0x0126),
        MDG_PAIRING_7_DESCRIPTION(0x0127),
        MDG_PAIRING_8_DESCRIPTION(0x0128),
        MDG_PAIRING_9_DESCRIPTION(0x0129),
        WIFI_CONNECT_SSID(0x0201),
        WIFI_CONNECT_KEY(0x0202),
        WIFI_CONNECT(0x0203),
        WIFI_ROLE(0x0204),
        WIFI_CONNECTED_STRENGTH(0x0205),
        WIFI_SECURITY(0x0207),
        /**
         * Scan result n has its SSID at 0x0210 + n and its strength at 0x0220 + n, for n from 0 to
         * 9.
         */
        WIFI_SCAN_SSID_0(0x0210),
        WIFI_SCAN_SSID_1(0x0211),
        WIFI_SCAN_SSID_2(0x0212),
        WIFI_SCAN_SSID_3(0x0213),
        WIFI_SCAN_SSID_4(0x0214),
        WIFI_SCAN_SSID_5(0x0215),
        WIFI_SCAN_SSID_6(0x0216),
        WIFI_SCAN_SSID_7(0x0217),
        WIFI_SCAN_SSID_8(0x0218),
        WIFI_SCAN_SSID_9(0x0219),
        WIFI_SCAN_STRENGTH_0(0x0220),
        WIFI_SCAN_STRENGTH_1(0x0221),
        WIFI_SCAN_STRENGTH_2(0x0222),
        WIFI_SCAN_STRENGTH_3(0x0223),
        WIFI_SCAN_STRENGTH_4(0x0224),
        WIFI_SCAN_STRENGTH_5(0x0225),
        WIFI_SCAN_STRENGTH_6(0x0226),
        WIFI_SCAN_STRENGTH_7(0x0227),
        WIFI_SCAN_STRENGTH_8(0x0228),
        WIFI_SCAN_STRENGTH_9(0x0229),
        SYSTEM_TIME(0x0301),
        SYSTEM_TIME_ISVALID(0x0302),
        SYSTEM_TIME_OFFSET(0x0303),
        SYSTEM_TIME_OFFSET_TABLE(0x0304),
        SYSTEM_MDG_CONNECT_PROGRESS(0x0305),
        SYSTEM_SETUP_DONE(0x0308),
        TESTANDPRODUCTION_RESTARTSIMPLELINK(0x0401),
        HOUSE_NAME(0x0501),
        LIVINGZONE(0x0502),
        EXTENDEDATHOME(0x0503),
        PAUSE_PLAN(0x0504),
        VACATION_PLAN(0x0505),
        PAUSE_SETPOINT(0x0506),
        VACATION_SETPOINT(0x0507),
        ROOMNAME(0x0601),
        ROOM_ROOMCONTROL(0x0602),
        ROOM_ROOMMODE(0x0603),
        ROOM_ROOMTEMPERATURE(0x0604),
        ROOM_FLOORTEMPERATURE(0x0605),
        ROOM_SETPOINTATHOME(0x0606),
        ROOM_SETPOINTAWAY(0x0607),
        ROOM_SETPOINTASLEEP(0x0608),
        ROOM_SETPOINTMINIMUM(0x0609),
        ROOM_SETPOINTMAXIMUM(0x060A),
        ROOM_FLOORTEMPERATUREMINIMUM(0x060B),
        ROOM_FLOORTEMPERATUREMAXIMUM(0x060C),
        /**
         * The seven day ids run in order from Monday, so day n counted from Monday as 0 is 0x060D
         * + n; Thursday is 0x0610.
         */
        ROOM_SCHEDULEMONDAY(0x060D),
        ROOM_SCHEDULETUESDAY(0x060E),
        ROOM_SCHEDULEWEDNESDAY(0x060F),
        ROOM_SCHEDULETHURSDAY(0x0610),
        ROOM_SCHEDULEFRIDAY(0x0611),
        ROOM_SCHEDULESATURDAY(0x0612),
        ROOM_SCHEDULESUNDAY(0x0613),
        ROOM_HEATINGCOOLINGSTATE(0x0614),
        ROOM_OPERATIONMODE(0x0615),
        BINDINGPEER(0x0616),
        ROOM_ERRORCODE(0x0617),
        ROOM_BATTERYINDICATIONPERCENT(0x0618),
        SETPOINTATHOMECOPY(0x0619),
        SETPOINTAWAYCOPY(0x061A),
        SETPOINTASLEEPCOPY(0x061B),
        RAIL_ERRORCODE(0x0701),
        RAIL_CURRENTTIME(0x0702),
        OUTPUT_ERRORCODE(0x0801),
        REPEATER_ERRORCODE(0x0901);

        public final int id;
        public final int code;

        /**
         * As in ConfigGroup, id and code always hold the same number.
         */
        Attribute(int id) {
            this.id = id;
            this.code = id;
        }
    }

    /**
     * Private so the class serves only to hold the two enums.
     */
    private DnaSchema() {
    }
}
