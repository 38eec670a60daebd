/*
 * Tells whether the running device's manufacturer and model, compared case-insensitively, match a
 * pair in a fixed list.
 */
package com.obronex.cumulus.app.firstuse.setup;

import android.os.Build;

public class DeviceQuirks {

    /**
     * Each entry holds the manufacturer at index 0 and the model at index 1.
     */
    private final static String[][] DEVICES = {
            {"OnePlus","ONE A2003"}
    };

    public static boolean isKnownDevice() {
        for(String[] device : DEVICES) {
            if(Build.MANUFACTURER.equalsIgnoreCase(device[0]) &&
                    Build.MODEL.equalsIgnoreCase(device[1]))
                return true;
        }
        return false;
    }
}
