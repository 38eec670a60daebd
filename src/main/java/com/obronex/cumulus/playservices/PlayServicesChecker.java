/*
 * Checks that Google Play services are usable on the device and, only when they are, starts
 * RegistrationIntentService to fetch and store the push token. When the result is an error the
 * user can resolve, the platform's error dialog is shown with request code 1. Otherwise the device
 * is only logged as unsupported and no service is started.
 */
package com.obronex.cumulus.playservices;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.obronex.cumulus.gcm.RegistrationIntentService;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

public class PlayServicesChecker {
    private static final String TAG = "a";

    public static void checkPlayServices(Activity activity) {
        Log.d(TAG, "checkPlayServices");
        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        int resultCode = apiAvailability.isGooglePlayServicesAvailable(activity);
        Log.d(TAG, "checkPlayServices: resultCode=" + resultCode);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (apiAvailability.isUserResolvableError(resultCode)) {
                apiAvailability.getErrorDialog(activity, resultCode, 1 /* PLAY_SERVICES_RESOLUTION_REQUEST */)
                        .show();
            } else {
                Log.i(TAG, "This device is not supported.");
            }
        } else {
            Log.d(TAG, "startService for RegistrationIntentService");
            Intent intent = new Intent(activity, RegistrationIntentService.class);
            activity.startService(intent);
        }
    }


}
