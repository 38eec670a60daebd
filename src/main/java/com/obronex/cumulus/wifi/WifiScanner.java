/*
 * Contract for scanning Wi-Fi, reading cached results, picking a device network, listing
 * prioritized SSIDs and releasing resources.
 */
package com.obronex.cumulus.wifi;

import android.net.wifi.ScanResult;

import java.util.ArrayList;
import java.util.List;

public interface WifiScanner {

    void startScan();

    List<ScanResult> getScanResults();

    void release();

    ScanResult getDevice();

    ArrayList<byte[]> getPrioritizedNetworks();
}
