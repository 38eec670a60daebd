/*
 * Static helpers around WifiManager for the setup. They read the current SSID, judge a scan
 * result's security and signal, join an open network and later undo that. connect reuses a saved
 * configuration for the SSID or adds an open one, then drops the current link and enables the
 * target. restoreNetwork removes the thermostat's configuration and re-enables the saved SSID.
 * Reported and configured SSIDs may carry surrounding quotes, so comparisons go through unquote.
 */
package com.obronex.cumulus.app.firstuse.setup.flow;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

import java.util.List;

/**
 * Joins the phone to the thermostat's open access point and back to the network it was on before.
 */
public class WifiHelper {
    private static final String TAG = "WifiHelper";

    /**
     * The thermostat's access point is open: it has no WEP, PSK or EAP key management.
     */
    public static boolean isSupportedSecurity(String capabilities) {
        // A null capabilities string counts as open. For example, "[ESS]" passes and
        // "[WPA2-PSK-CCMP][ESS]" fails on PSK.
        return capabilities == null || !(capabilities.contains("WEP") || capabilities.contains("PSK") || capabilities.contains("EAP"));
    }

    public static String getCurrentSsid(Context context) {
        WifiInfo info = getWifiManager(context).getConnectionInfo();
        // A networkId of -1 means no network is joined, so null is returned instead of whatever
        // SSID the info reports.
        if (info == null || info.getNetworkId() == -1) {
            return null;
        }
        return unquote(info.getSSID());
    }

    public static boolean isConnectedTo(Context context, ScanResult wifi) {
        // The scan's bare SSID is compared with the unquoted current one; when no network is
        // joined the current SSID is null and the result is false.
        return wifi.SSID.equals(getCurrentSsid(context));
    }

    /**
     * A signal in the lowest two of five bars counts as poor.
     */
    public static boolean isPoorSignal(Context context, ScanResult wifi) {
        // calculateSignalLevel maps the dBm level onto 0 to 4, and levels 0 and 1 count as poor.
        return WifiManager.calculateSignalLevel(wifi.level, 5) < 2;
    }

    public static void connect(Context context, ScanResult wifi) {
        WifiManager wifiManager = getWifiManager(context);
        int networkId = findNetwork(wifiManager, wifi.SSID);
        if (networkId == -1) {
            WifiConfiguration configuration = new WifiConfiguration();
            // WifiConfiguration expects the SSID in double quotes, while ScanResult.SSID has none.
            configuration.SSID = "\"" + wifi.SSID + "\"";
            // KeyMgmt.NONE configures an open network with no key.
            configuration.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
            networkId = wifiManager.addNetwork(configuration);
        }
        Log.d(TAG, "Connecting to " + wifi.SSID + " (" + networkId + ")");
        // The phone disconnects first, then enableNetwork with disableOthers true makes it move to
        // this network rather than rejoin the previous one.
        wifiManager.disconnect();
        wifiManager.enableNetwork(networkId, true);
        wifiManager.reconnect();
    }

    /**
     * Forgets the thermostat's access point and rejoins the network saved before the setup, if
     * the phone knows it.
     */
    public static void restoreNetwork(Context context, ScanResult device, String savedSsid) {
        WifiManager wifiManager = getWifiManager(context);
        if (device != null) {
            int deviceId = findNetwork(wifiManager, device.SSID);
            if (deviceId != -1) {
                wifiManager.removeNetwork(deviceId);
            }
        }
        // Without a saved SSID, or without a saved configuration for it, nothing is re-enabled.
        int savedId = savedSsid != null ? findNetwork(wifiManager, savedSsid) : -1;
        if (savedId != -1) {
            Log.d(TAG, "Restoring " + savedSsid);
            wifiManager.enableNetwork(savedId, true);
            wifiManager.reconnect();
        }
    }

    private static int findNetwork(WifiManager wifiManager, String ssid) {
        // getConfiguredNetworks may return null; that case is treated as not found.
        List<WifiConfiguration> networks = wifiManager.getConfiguredNetworks();
        if (networks != null) {
            for (WifiConfiguration network : networks) {
                // Saved SSIDs are unquoted before they are compared with the bare ssid, and the
                // first match wins.
                if (ssid.equals(unquote(network.SSID))) {
                    return network.networkId;
                }
            }
        }
        return -1;
    }

    private static String unquote(String ssid) {
        // Only one pair of surrounding quotes is stripped: "\"Home\"" becomes "Home", while "Home"
        // and a lone quote come back unchanged.
        if (ssid != null && ssid.length() > 1 && ssid.startsWith("\"") && ssid.endsWith("\"")) {
            return ssid.substring(1, ssid.length() - 1);
        }
        return ssid;
    }

    private static WifiManager getWifiManager(Context context) {
        return (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }
}
