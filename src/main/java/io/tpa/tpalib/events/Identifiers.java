/*
 * Builds the key/value details sent with a session: the device model, maker and OS release from
 * Build, and the app's package name and version name from AppInfo.
 */
package io.tpa.tpalib.events;

import android.os.Build;

import io.tpa.tpalib.installation.AppInfo;
import io.tpa.tpalib.proto.Messages.KeyValue;

/**
 * Describes the device and the app for the session message.
 */
public class Identifiers {

    public static KeyValue[] collectDetails() {
        return new KeyValue[]{
                detail("model", Build.MODEL),
                detail("manufacturer", Build.MANUFACTURER),
                detail("osVersion", Build.VERSION.RELEASE),
                detail("packageName", AppInfo.packageName),
                detail("appVersion", AppInfo.versionName),
        };
    }

    private static KeyValue detail(String key, String value) {
        KeyValue detail = new KeyValue();
        detail.key = key;
        // String.valueOf turns a null value into the text "null", so the value field is never left
        // null.
        detail.value = String.valueOf(value);
        return detail;
    }
}
