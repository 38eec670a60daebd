package com.obronex.cumulus.mapping;

import android.util.Log;

import com.obronex.cumulus.model.HouseManager;
import com.obronex.cumulus.model.Room;
import com.obronex.cumulus.model.ThermostatDevice;
import com.obronex.cumulus.model.device.FormatUtils;
import com.obronex.cumulus.connect.ConnectManager;
import com.obronex.cumulus.connect.MessageBuilder;
import com.obronex.cumulus.mapping.DominionProtocol.DeviceGroup;
import com.obronex.cumulus.mapping.DominionProtocol.PairingMessageType;

/**
 * Singleton wrapper that logs each write and maps protocol enums to their raw group and message
 * codes before passing them to RequestBuilder.
 */
public class DominionRequest extends RequestBuilder {

    private static DominionRequest INSTANCE = new DominionRequest();

    public static DominionRequest getInstance() {
        return INSTANCE;
    }

    /**
     * Adds a new temperature
     *
     * @param serialNumber of the recipient
     * @param deviceGroup  the device group associated with the subgroup
     * @param payload      the message type associated with the payload
     * @param value        the value used as a payload
     */
    void setTemperature(String serialNumber, int deviceGroup, PairingMessageType payload, double value) {
        Log.d("DominionRequest", "setTemperature: " + deviceGroup + "," + payload.name() + " = " + value);
        super.setTemperature(serialNumber, deviceGroup, payload.messageCode, value);
    }

    /**
     * Add a new temperature to the packet with the service parameters based on the Item object
     *
     * @param serialNumber of the recipient
     * @param deviceGroup  the ItemCode associated with the Dominion device group
     * @param payload      the message type associated with the payload
     */
    void setTemperature(String serialNumber, DeviceGroup deviceGroup, PairingMessageType payload, double value) {
        setTemperature(serialNumber, deviceGroup.groupCode, payload, value);
    }

    /**
     * Adds a new boolean
     *
     * @param serialNumber of the recipient
     * @param deviceGroup  the device group associated with the subgroup
     * @param payload      the message type associated with the payload
     * @param value        the value used as a payload
     */
    void setBoolean(String serialNumber, int deviceGroup, PairingMessageType payload, boolean value) {
        Log.d("DominionRequest", "setBoolean: " + deviceGroup + "," + payload.name() + " = " + value);
        super.setBoolean(serialNumber, deviceGroup, payload.messageCode, value);
    }

    /**
     * Add a new boolean to the packet with the service parameters based on the Item object
     *
     * @param serialNumber of the recipient
     * @param deviceGroup  the ItemCode associated with the Dominion device group
     * @param payload      the message type associated with the payload
     */
    void setBoolean(String serialNumber, DeviceGroup deviceGroup, PairingMessageType payload, boolean value) {
        setBoolean(serialNumber, deviceGroup.groupCode, payload, value);
    }

    /**
     * Add a new byte to the packet.
     *
     * @param serialNumber     of the recipient
     * @param deviceGroup      the device group associated with the subgroup
     * @param subGroupItemCode the message type associated with the payload
     * @param payload          the value used as a payload
     */
    void setByte(String serialNumber, int deviceGroup, PairingMessageType subGroupItemCode, byte payload) {
        // The payload is masked with 0xFF so the log shows 0–255 instead of a negative signed
        // byte. For example, (byte) 0xC7 logs as 199.
        Log.d("DominionRequest", "SetByte: " + deviceGroup + "," + subGroupItemCode.name() + " = " + (payload & 0xFF));
        super.setByte(serialNumber, deviceGroup, subGroupItemCode.messageCode, payload);
    }

    /**
     * Add a new byte to the packet with the service parameters based on the Item object
     *
     * @param serialNumber of the recipient
     * @param deviceGroup  the ItemCode associated with the Dominion device group
     * @param serviceItem  the message type associated with the payload
     */
    void setByte(String serialNumber, DeviceGroup deviceGroup, PairingMessageType serviceItem, byte value) {
        setByte(serialNumber, deviceGroup.groupCode, serviceItem, value);
    }

    /**
     * Adds a string
     */
    void setString(String serialNumber, int deviceGroup, PairingMessageType subGroupItemCode, String payload) {
        Log.d("DominionRequest", "SetString: " + deviceGroup + "," + subGroupItemCode.name() + " = " + payload);
        super.setString(serialNumber, deviceGroup, subGroupItemCode.messageCode, payload);
    }

    /**
     * Add a new string with the service parameters based on the Item object
     */
    void setString(String serialNumber, DeviceGroup deviceGroup, PairingMessageType payload, String value) {
        setString(serialNumber, deviceGroup.groupCode, payload, value);
    }

    /**
     * Add a new byte array to the packet
     */
    void setByteArray(String serialNumber, int deviceGroup, PairingMessageType subGroupItemCode, byte[] payload) {
        Log.d("DominionRequest", "setByteArray: " + deviceGroup + "," + subGroupItemCode.name() + " = " + FormatUtils.toHex(payload));
        super.setByteArray(serialNumber, deviceGroup, subGroupItemCode.messageCode, payload);
    }

    /**
     * Add a new byte array to the packet with the service parameters based on the Item object
     */
    void setByteArray(String serialNumber, DeviceGroup deviceGroup, PairingMessageType payload, byte[] value) {
        setByteArray(serialNumber, deviceGroup.groupCode, payload, value);
    }

    /**
     * Only rooms reporting isLiving() receive the message. Each of those rooms is cast to
     * ThermostatDevice, so a living room of any other type would throw ClassCastException.
     */
    static void sendToPoweredDevices(MessageBuilder request) {
        for (Room room : HouseManager.getInstance().getSelectedHouse().getThermostats()) {
            if (room.isLiving()) {
                ConnectManager.getInstance().sendToPeer(((ThermostatDevice) room).getSerialNumber(), request);
            }
        }
    }

    /**
     * All mode bytes go into one message, in this order. Frost protection and temporary home are
     * cleared first. When the target is TEMPORARY_HOME_ON, the weekly schedule is switched on
     * before it. The requested state is written last so it wins.
     */
    public static void addNetworkProcessorPowerOff(ScheduleState programState) {
        MessageBuilder request = new MessageBuilder();
        request.addByte(DominionProtocol.DeviceGroup.DOMINION_SCHEDULER.groupCode, PairingMessageType.SCHEDULER_CONTROL_MODE.messageCode, ScheduleState.FROST_PROTECTION_OFF.ordinal());
        request.addByte(DominionProtocol.DeviceGroup.DOMINION_SCHEDULER.groupCode, PairingMessageType.SCHEDULER_CONTROL_MODE.messageCode, ScheduleState.TEMPORARY_HOME_OFF.ordinal());
        if (programState == ScheduleState.TEMPORARY_HOME_ON) {
            request.addByte(DominionProtocol.DeviceGroup.DOMINION_SCHEDULER.groupCode, PairingMessageType.SCHEDULER_CONTROL_MODE.messageCode, ScheduleState.WEEKLY_SCHEDULE_ON.ordinal());
        }
        request.addByte(DominionProtocol.DeviceGroup.DOMINION_SCHEDULER.groupCode, PairingMessageType.SCHEDULER_CONTROL_MODE.messageCode, programState.ordinal());
        sendToPoweredDevices(request);
    }

    /**
     * The enum Schedule state.
     */
    public enum ScheduleState {
        WEEKLY_SCHEDULE_ON,
        WEEKLY_SCHEDULE_OFF,
        OFF_STATE_ON,
        OFF_STATE_OFF,
        FROST_PROTECTION_ON,
        FROST_PROTECTION_OFF,
        TEMPORARY_HOME_ON,
        TEMPORARY_HOME_OFF,
    }
}
