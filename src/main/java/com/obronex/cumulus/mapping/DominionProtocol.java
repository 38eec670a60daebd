/*
 * Constants of the thermostat protocol. DeviceGroup holds the one-byte group ids 1 to 8,
 * PairingMessageType and Attribute hold 16-bit message ids written in hex, and MessageDomain
 * reuses the MDG group id. Each constant keeps its number in public final int fields set by its
 * constructor, so callers read the id straight from the constant. The class holds no logic and
 * cannot be instantiated.
 */
package com.obronex.cumulus.mapping;

/**
 * Group and message ids of the thermostat protocol. A group id is one byte and a message id 16
 * bits. The global, MDG, Wi-Fi and system time ids equal those of DnaSchema.
 */
public final class DominionProtocol {

    public enum DeviceGroup {
        DEVICEGLOBAL(1),
        MDG(2),
        WIFI(3),
        DOMINION_SYSTEM(4),
        DOMINION_HEATING(5),
        DOMINION_SCHEDULER(6),
        DOMINION_LOGS(7),
        SOFTWAREUPDATE(8);

        public final int id;
        public final int code;
        /**
         * id, code, groupCode and groupId are always equal. For WIFI all four read 3, so any of
         * them can be used where a group byte is written.
         */
        public final int groupCode;
        public final int groupId;

        DeviceGroup(int id) {
            this.id = id;
            this.code = id;
            this.groupCode = id;
            this.groupId = id;
        }
    }

    public enum MessageDomain {
        /**
         * The code is taken from DeviceGroup.MDG, so it is 2 and follows that constant if its id
         * changes.
         */
        MDG(DeviceGroup.MDG.id);

        public final int code;

        MessageDomain(int code) {
            this.code = code;
        }
    }

    /**
     * Within each family the ids count up in the low byte from a shared high byte, for example
     * SYSTEM_* from 0x0301 and HEATING_* from 0x0A01. These high bytes are not the DeviceGroup
     * ids: the MDG_* messages start with 0x01, while MDG is group 2.
     */
    public enum PairingMessageType {
        GLOBAL_BRANDID(0x0001),
        GLOBAL_REVISION(0x0002),
        GLOBAL_SOFTWAREBUILDREVISION(0x0003),
        GLOBAL_SERIALNUMBER(0x0004),
        HEATING_TEMPERATURE_ROOM(0x0A01),
        HEATING_TEMPERATURE_FLOOR(0x0A02),
        HEATING_LOW_TEMPERATURE_WARNING(0x0A03),
        SCHEDULER_SETPOINT_COMFORT(0x0B01),
        SCHEDULER_SETPOINT_ECONOMY(0x0B02),
        SCHEDULER_SETPOINT_AWAY(0x0B03),
        SCHEDULER_SETPOINT_FROST_PROTECTION(0x0B04),
        SCHEDULER_SETPOINT_MANUAL(0x0B05),
        SCHEDULER_SETPOINT_TEMPORARY(0x0B06),
        SCHEDULER_SETPOINT_FLOOR_COMFORT(0x0B07),
        SCHEDULER_SETPOINT_MAX_FLOOR(0x0B08),
        SCHEDULER_SETPOINT_FLOOR_COMFORT_ENABLED(0x0B09),
        SCHEDULER_CONTROL_INFO(0x0B0A),
        SCHEDULER_CONTROL_MODE(0x0B0B),
        SCHEDULER_WEEK(0x0B0C),
        SCHEDULER_AWAY(0x0B0D),
        SCHEDULER_AWAY_ISPLANNED(0x0B0E),
        SYSTEM_TIME(0x0301),
        SYSTEM_TIME_ISVALID(0x0302),
        SYSTEM_TIME_OFFSET(0x0303),
        SYSTEM_TIME_OFFSET_TABLE(0x0304),
        SYSTEM_MDG_CONNECT_PROGRESS(0x0305),
        SYSTEM_HOUSE_NAME(0x0306),
        SYSTEM_HEATING_INFO(0x0310),
        SYSTEM_INFO_BREAKOUT(0x0311),
        SYSTEM_WIZARD_INFO(0x0312),
        SYSTEM_UI_BRIGTHNESS(0x0313),
        SYSTEM_UI_SAFETY_LOCK(0x0314),
        SYSTEM_WINDOW_OPEN(0x0315),
        SYSTEM_INFO_FORECAST_ENABLED(0x0316),
        SYSTEM_INFO_WINDOW_OPEN_DETECTION(0x0317),
        SYSTEM_ALARM_INFO(0x0318),
        SYSTEM_LOCAL_CONFIRM_REQUEST(0x0319),
        SYSTEM_LOCAL_CONFIRM_RESPONSE(0x031A),
        SYSTEM_ROOM_NAME(0x031B),
        SYSTEM_ZONE_NAME(0x031C),
        SYSTEM_RUNTIME_INFO_RELAY_COUNT(0x031D),
        SYSTEM_RUNTIME_INFO_RELAY_ON_TIME(0x031E),
        SYSTEM_RUNTIME_INFO_SYSTEM_RUNTIME(0x031F),
        LOG_ENERGY_CONSUMPTION_TOTAL(0x0C01),
        LOG_ENERGY_CONSUMPTION_30DAYS(0x0C02),
        LOG_ENERGY_CONSUMPTION_7DAYS(0x0C03),
        MDG_ADD_PAIRING(0x0101),
        MDG_PAIRING_DESCRIPTION(0x0102),
        MDG_REVOKE_SPECIFIC_PAIRING(0x0103),
        MDG_PAIRING_COUNT(0x0105),
        /**
         * Pairing slot n has id 0x0110 + n and description 0x0120 + n, for n from 0 to 9. Slot 3
         * therefore uses 0x0113 and 0x0123.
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
        MDG_PAIRING_NOTIFICATION_TOKEN(0x0130),
        MDG_PAIRING_NOTIFICATION_SUBSCRIPTIONS(0x0131),
        MDG_PAIRING_TYPE(0x0132),
        MDG_CONFIRM_SYSTEM_WIZARD_INFO(0x0133),
        WIFI_CONNECT_SSID(0x0201),
        WIFI_CONNECT_KEY(0x0202);

        public final int id;
        public final int code;
        /**
         * As in DeviceGroup, the four fields all hold the same value.
         */
        public final int messageCode;
        public final int messageId;

        PairingMessageType(int id) {
            this.id = id;
            this.code = id;
            this.messageCode = id;
            this.messageId = id;
        }
    }

    public enum Attribute {
        /**
         * None of these ids is used by PairingMessageType. 0x0307 falls between the SYSTEM ids
         * 0x0306 and 0x0310, and 0x0206 follows the Wi-Fi ids 0x0201 and 0x0202.
         */
        SOFTWAREUPDATE_CHECK_FOR_UPDATE(0x0D01),
        SYSTEM_MDG_LOG_UNTIL(0x0307),
        WIFI_NETWORK_PROCESSOR_POWER(0x0206);

        public final int id;

        Attribute(int id) {
            this.id = id;
        }
    }

    /**
     * Private, so only the nested enums are ever used.
     */
    private DominionProtocol() {
    }
}
