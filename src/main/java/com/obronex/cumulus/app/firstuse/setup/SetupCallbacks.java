/*
 * Collects the setup edits passed up from the step screens: house actions, house creation and
 * selection, Wi-Fi password and SSID, room and house names, and TextListener's raw text.
 */
package com.obronex.cumulus.app.firstuse.setup;

public interface SetupCallbacks extends TextListener {

    enum HouseAction {
        ADD_HOUSE,
        MANUAL_WIFI,
        SKIP_WIFI
    }

    void onEvent(HouseAction action);
    int createHouse(String name);
    void onHouseSelected(Integer id);
    void onWifiPasswordChanged(String pwd);
    void onWifiSsidChanged(byte[] ssid);
    void onRoomNameChanged(String roomName);
    void onHouseNameChanged(String name);
}
