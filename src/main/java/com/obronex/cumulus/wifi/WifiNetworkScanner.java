/*
 * Drives Wi-Fi scanning through WifiManager. The constructor enables Wi-Fi if it is off and
 * registers a receiver. When scan results arrive, the receiver reads them if coarse location
 * permission is granted, sorts them strongest first, drops blank and repeated SSIDs, and caches
 * the list. getDevice picks the first cached network whose SSID has a known device prefix and
 * whose security is supported. getPrioritizedNetworks builds SSID byte arrays from ten slots read
 * from the device's wifi domain, ordered by priority, and then appends 2.4 GHz scan results not
 * already listed, leaving out device SSIDs. release unregisters the receiver once, and later calls
 * return early.
 */
package com.obronex.cumulus.wifi;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import com.obronex.cumulus.app.firstuse.BaseConnectManager;
import com.obronex.cumulus.app.firstuse.setup.flow.WifiHelper;
import com.obronex.cumulus.mapping.ProtocolIds;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

public class WifiNetworkScanner implements WifiScanner {
    public static final String LOG_TAG = "a";

    /**
     * Matched as prefixes of the lowercased SSID, so the comparison ignores case.
     */
    public static final List<String> KNOWN_DEVICE_PREFIXES = Collections.unmodifiableList(Arrays.asList("dominion", "devireg smart", "smart thermostat"));

    private WifiManager wifiManager;
    private boolean scanning;
    private Context context;
    /**
     * Null until the first scan-results broadcast arrives; it becomes an empty list when
     * permission is missing.
     */
    private List<ScanResult> scanResults;

    private final BroadcastReceiver scanReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent intent) {
            String action = intent.getAction();
            if (action.equals(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)) {
                // The filter also delivers network state changes; those fall through this check
                // and are ignored.
                scanning = false;
                Log.d(LOG_TAG, "Found networks");
                WifiManager wm = (WifiManager) c.getSystemService(Context.WIFI_SERVICE);

                List<ScanResult> wifiList = null;

                // Without the permission wifiList stays null, and sortAndDeduplicate turns that
                // into an empty list.
                if (ContextCompat.checkSelfPermission(c, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    wifiList = wm.getScanResults();
                }

                scanResults = sortAndDeduplicate(wifiList);
            }
        }
    };

    public WifiNetworkScanner(Context context) {
        this.context = context;
        wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        if (!wifiManager.isWifiEnabled()) {
            wifiManager.setWifiEnabled(true);
        }

        IntentFilter intentFilter = new IntentFilter(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        intentFilter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
        context.registerReceiver(scanReceiver, intentFilter);
    }

    private static boolean isKnownDevice(byte[] ssid) {
        try {
            // SSID bytes read from the device are decoded as UTF-8, so they are filtered by the
            // same prefix rule as scanned names.
            String decodedSSID = new String(ssid, Charset.forName("UTF-8"));
            return startsWithKnownPrefix(decodedSSID);
        } catch (Exception e) {
            return false;
        }
    }

    private static boolean startsWithKnownPrefix(String SSID) {
        String lowerCaseSSID = SSID.toLowerCase();
        for (String prefix : KNOWN_DEVICE_PREFIXES) {
            if (lowerCaseSSID.startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }

    private boolean containsNetwork(ArrayList<byte[]> list, byte[] ssid) {
        for (byte[] b : list) {
            // Compares contents rather than references, so equal SSIDs from the device and from a
            // scan match.
            if (java.util.Arrays.equals(b, ssid)) {
                return true;
            }
        }

        return false;
    }

    private ScanResult pickDevice(List<ScanResult> list) {
        if (list != null) {
            for (ScanResult shown : list) {
                // The first match wins, and because the cached list is sorted by signal, it is the
                // strongest matching network.
                if (WifiHelper.isSupportedSecurity(shown.capabilities) && startsWithKnownPrefix(shown.SSID)) {
                    Log.d(LOG_TAG, "Including " + shown.SSID + " in list of available devices");
                    return shown;
                } else {
                    Log.d(LOG_TAG, "Skipping " + shown.SSID + " as a device");
                }
            }
        }
        return null;
    }

    private static List<ScanResult> sortAndDeduplicate(List<ScanResult> unsortedList) {
        ArrayList<String> devices = new ArrayList<String>();
        if (unsortedList == null) {
            return Collections.emptyList();
        } else {
            // Sorts and trims the given list in place and returns that same list object.
            Collections.sort(unsortedList, SIGNAL_STRENGTH_ORDER);
            Iterator<ScanResult> iterator = unsortedList.iterator();
            while (iterator.hasNext()) {
                ScanResult next = iterator.next();
                // Keeps the first and therefore strongest entry for each non-empty SSID; "home"
                // seen at -40 and -70 keeps the -40 entry.
                if (!next.SSID.equals("") && !devices.contains(next.SSID)) {
                    devices.add(next.SSID);
                } else {
                    iterator.remove();
                }
            }
            return unsortedList;
        }
    }

    @Override
    public void startScan() {
        wifiManager.startScan();
    }

    @Override
    public List<ScanResult> getScanResults() {
        return this.scanResults;
    }

    @Override
    public void release() {
        // A null context marks the scanner as released, so a second call does nothing.
        if (context == null) {
            return;
        }
        try {
            // An IllegalArgumentException, thrown when the receiver is not registered, is
            // swallowed.
            context.unregisterReceiver(scanReceiver);
        } catch (IllegalArgumentException e) {

        }
        context = null;
    }

    @Override
    public ScanResult getDevice() {
        return pickDevice(scanResults);
    }

    @Override
    public ArrayList<byte[]> getPrioritizedNetworks() {
        return getPrioritizedNetworks2();
    }

    static final Comparator SIGNAL_STRENGTH_ORDER = new Comparator() {
        @Override
        public int compare(Object object1, Object object2) {
            return compareSignal((ScanResult) object1, (ScanResult) object2);
        }

        public int compareSignal(ScanResult firstScanResult, ScanResult secondScanResult) {
            // Sorts in descending order of level: for -40 against -70 it returns -30, so -40 comes
            // first.
            return secondScanResult.level - firstScanResult.level;
        }
    };

    public class PrioritizedNetwork implements Comparable {
        public byte[] ssid;
        public int priority;

        public PrioritizedNetwork(int ssidId, int priorityId) {
            // This can be null; such slots are skipped when the list is built.
            this.ssid = BaseConnectManager.getInstance().readBytes(ProtocolIds.instance.wifiDomain, ssidId);
            byte[] priorityBytes = BaseConnectManager.getInstance().readRaw(ProtocolIds.instance.wifiDomain, priorityId);
            if (priorityBytes != null && priorityBytes.length > 0) {
                // The priority is the first byte read as a signed value, and stays 0 when nothing
                // is stored.
                priority = priorityBytes[0];
            }
        }

        @Override
        public int compareTo(Object another) {
            // Orders by descending priority, so 5 comes before 2; Arrays.sort on objects is
            // stable, so equal priorities keep slot order 0 to 9.
            return ((PrioritizedNetwork) another).priority - this.priority;
        }
    }

    public ArrayList<byte[]> getPrioritizedNetworks2() {
        ArrayList<byte[]> networks = new ArrayList<byte[]>();

        PrioritizedNetwork[] prioritizedNetworks = new PrioritizedNetwork[] {
            new PrioritizedNetwork(ProtocolIds.instance.wifiScanSsid0, ProtocolIds.instance.wifiScanStrength0),
            new PrioritizedNetwork(ProtocolIds.instance.wifiScanSsid1, ProtocolIds.instance.wifiScanStrength1),
            new PrioritizedNetwork(ProtocolIds.instance.wifiScanSsid2, ProtocolIds.instance.wifiScanStrength2),
            new PrioritizedNetwork(ProtocolIds.instance.wifiScanSsid3, ProtocolIds.instance.wifiScanStrength3),
            new PrioritizedNetwork(ProtocolIds.instance.wifiScanSsid4, ProtocolIds.instance.wifiScanStrength4),
            new PrioritizedNetwork(ProtocolIds.instance.wifiScanSsid5, ProtocolIds.instance.wifiScanStrength5),
            new PrioritizedNetwork(ProtocolIds.instance.wifiScanSsid6, ProtocolIds.instance.wifiScanStrength6),
            new PrioritizedNetwork(ProtocolIds.instance.wifiScanSsid7, ProtocolIds.instance.wifiScanStrength7),
            new PrioritizedNetwork(ProtocolIds.instance.wifiScanSsid8, ProtocolIds.instance.wifiScanStrength8),
            new PrioritizedNetwork(ProtocolIds.instance.wifiScanSsid9, ProtocolIds.instance.wifiScanStrength9)
        };

        Arrays.sort(prioritizedNetworks);
        for (PrioritizedNetwork network : prioritizedNetworks) {
            if (network != null && network.ssid != null) {
                // Skips SSIDs already added and device hotspots; stored networks get no length or
                // band filter.
                if (!containsNetwork(networks, network.ssid) && !isKnownDevice(network.ssid)) {
                    networks.add(network.ssid);
                }
            }
        }

        if(this.scanResults != null) {
            // Add networks in the range - prevent duplicates with the cached list
            for (ScanResult shown : this.scanResults) {
                String SSID = shown.SSID;
                // Frequency is in MHz, so values below 2500 are 2.4 GHz and 5 GHz networks are not
                // added.
                boolean in24Ghz = shown.frequency < 2500;
                // SSID max length is 32
                byte[] blob = SSID.getBytes(Charset.forName("UTF-8"));
                // SSIDs longer than 32 UTF-8 bytes are skipped, as are duplicates and device
                // names.
                if (containsNetwork(networks, blob) || blob.length > 32 || startsWithKnownPrefix(SSID)) {
                    continue;
                }

                if (in24Ghz) {
                    networks.add(blob);
                }
            }
        } else {
            Log.d(LOG_TAG, "No scan results for getPrioritizedNetworks");
        }

        return networks;
    }
}
