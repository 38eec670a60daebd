/*
 * Static formatting helpers: bytes to lowercase hex, dates and times in the device's locale
 * formats through Android's DateFormat, and the type name of the active network.
 */
package com.obronex.cumulus.model.device;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.obronex.cumulus.app.CumulusApplication;

import java.text.DateFormat;
import java.util.Date;

/**
 * Hex, date and network-type formatting. Hex is lowercase with two characters a byte, as MdgProxy.getLocalId().
 */
public final class FormatUtils {

    private FormatUtils() {
    }

    public static String toHex(byte[] data) {
        return toHex(data, 0, data.length);
    }

    public static String toHex(byte[] data, int offset, int length) {
        // The builder is sized at two characters per byte, so it never grows.
        StringBuilder sb = new StringBuilder(length * 2);
        // There is no range check, so an offset + length past the end of the array throws.
        for (int i = offset; i < offset + length; i++) {
            // Masking after the shift drops the sign extension. Byte 0xA5 gives (0xFA & 0xF) = a
            // and then 5, so the result is "a5".
            sb.append(Character.forDigit((data[i] >> 4) & 0xF, 16)).append(Character.forDigit(data[i] & 0xF, 16));
        }
        return sb.toString();
    }

    public static DateFormat getDateFormat(Context context) {
        return android.text.format.DateFormat.getDateFormat(context);
    }

    public static DateFormat getTimeFormat(Context context) {
        return android.text.format.DateFormat.getTimeFormat(context);
    }

    public static String formatDate(Date date, Context context) {
        // Uses the user's date format without the time.
        return getDateFormat(context).format(date);
    }

    /** The type of the active network ("wifi", "mobile", ...), or "none". */
    public static String getNetworkType() {
        ConnectivityManager cm = (ConnectivityManager) CumulusApplication.getAppContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        // toLowerCase uses the default locale.
        return info == null ? "none" : info.getTypeName().toLowerCase();
    }
}
