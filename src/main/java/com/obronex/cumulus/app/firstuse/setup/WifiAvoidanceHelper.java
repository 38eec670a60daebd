/*
 * Checks whether Wi-Fi poor-network avoidance is on, and can send the user to the Wi-Fi settings
 * with an explanation. The setting is read from system settings; when it is unset, a platform
 * default is read by reflection. showAdvancedWifi uses the remote-resource helpers to fetch the
 * settings package's own label for the option, so the dialog names it as it appears there.
 */
package com.obronex.cumulus.app.firstuse.setup;

import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import com.obronex.cumulus.app.firstuse.setup.flow.DialogUtils;
import com.obronex.dna.icon.R;

import java.lang.reflect.Field;

public class WifiAvoidanceHelper {

    public static boolean isPoorNetworkAvoidanceEnabled(Context context) {
        final ContentResolver cr = context.getContentResolver();
        // -1 marks "not set" and is the default passed to each getInt call.
        int poorNetworkAvoidance = -1;

        // API 17 and up keep the value in Settings.Global and API 15 and 16 in Settings.Secure;
        // older versions return false at once.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
            poorNetworkAvoidance = Settings.Global.getInt(cr,"wifi_watchdog_poor_network_test_enabled",-1);
        else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
            poorNetworkAvoidance = android.provider.Settings.Secure.getInt(cr, "wifi_watchdog_poor_network_test_enabled", -1);
        else
            return false;

        // A stored value counts as on only when it equals 1.
        if(poorNetworkAvoidance != -1)
            return (poorNetworkAvoidance == 1);

        // On API 15 and 16 an unset value counts as on.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            try {
                // The class is looked up by name, getField finds only public fields, and
                // getBoolean(null) reads the field as static.
                Class wifiWatchdogStateMachine = Class.forName("android.net.wifi.WifiWatchdogStateMachine");
                Field f = wifiWatchdogStateMachine.getField("DEFAULT_POOR_NETWORK_AVOIDANCE_ENABLED");
                if(!f.isAccessible())
                    f.setAccessible(true);
                return f.getBoolean(null);
            } catch (IllegalAccessException e) {
            } catch (NoSuchFieldException e) {
            } catch (ClassNotFoundException e) {
            } catch (IllegalArgumentException e) {
            }
            // Any reflection failure counts as off.
            return false;
        }

        else
            return true;
    }

    private static boolean hasActivity(Context context, Intent intent) {
        final PackageManager pm = context.getPackageManager();
        return (pm.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY) != null);
    }

    /**
     * Shows the dialog and returns true only when a Wi-Fi settings screen exists and the label
     * text is found; that screen opens once the dialog is dismissed.
     */
    public static boolean showAdvancedWifi(final Context context) {
        final Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
        Log.d("PoorNetworkAvoidanceHelper", "showAdvancedWifiIfAvailable");

        if(hasActivity(context,intent)) {
            Log.d("PoorNetworkAvoidanceHelper", "Found activity for wifi settings");
            String trueWifi = getRemoteString(context,"com.android.settings", "wifi_watchdog_connectivity_check", null);

            if(null != trueWifi) {
                Log.d("PoorNetworkAvoidanceHelper", "Found text for connectivity check: " + trueWifi);
                DialogUtils.showAlert(context,
                        context.getString(R.string.setup_disable_wifi_avoidance_header),
                        context.getString(R.string.setup_disable_wifi_avoidance_description, trueWifi),
                        new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                context.startActivity(intent);
                            }
                        });
                // True means the dialog was shown, not that the setting changed.
                return true;
            }
        }
        return false;
    }

    private static Resources getRemoteResources(Context ctx, String packageName) {
        Resources resources = null;
        PackageManager pm = ctx.getPackageManager();
        if (pm != null) {
            try {
                resources = pm.getResourcesForApplication(packageName);
            } catch (PackageManager.NameNotFoundException e) {}
        }
        return resources;
    }

    private static int getRemoteIdentifier(Context ctx, String packageName, String name, String type) {
        Resources res = getRemoteResources(ctx, packageName);
        if (res == null) {
            // getIdentifier also returns 0 for an unknown name, so callers test one value for both
            // cases.
            return 0;
        }
        return res.getIdentifier(name, type, packageName);
    }

    public static String getRemoteString(Context ctx, String packageName, String name, String defaultString) {
        int id = getRemoteIdentifier(ctx, packageName, name, "string");
        // Resources are fetched again here; a non-zero id means they were found moments before.
        if (id != 0) return getRemoteResources(ctx, packageName).getString(id);
        return defaultString;
    }


}
