/*
 * Looks up the DHCP server of the current Wi-Fi connection through WifiManager and turns its int
 * address into a dotted IPv4 string, or returns null when the manager gives no DHCP info.
 */
package com.obronex.cumulus.app.firstuse.setup.flow;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;

/**
 * Util class to lookup DHCP server of the currently connected Wifi network.
 */
public class DhcpServerResolver {
    public String getDhcpServerAddress(Context context) {
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        DhcpInfo dhcpInfo = wifiManager.getDhcpInfo();
        if (dhcpInfo != null) {
            return intToIpString(dhcpInfo.serverAddress);
        }
        return null;
    }

    public String intToIpString(int address) {
        return (address & 0xFF) + "."
                + ((address >>>= 8) & 0xFF) + "."
                + ((address >>>= 8) & 0xFF) + "."
                + ((address >>>= 8) & 0xFF);
    }
}
