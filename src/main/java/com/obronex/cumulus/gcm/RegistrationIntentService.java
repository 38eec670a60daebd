/*
 * Fetches the current Firebase Instance ID token on a background worker thread and keeps it in
 * shared preferences under pushRegistrationToken, writing only when it differs from the stored
 * value. Any exception while fetching or comparing removes the stored key, so the old token is not
 * left in place after a failed refresh.
 */
package com.obronex.cumulus.gcm;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.obronex.cumulus.app.CumulusApplication;
import com.google.firebase.iid.FirebaseInstanceId;

public class RegistrationIntentService extends IntentService {
    private static final String LOG_TAG = "RegIntentService";

    public RegistrationIntentService() {
        super(LOG_TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        SharedPreferences p = CumulusApplication.getPrefs();
        try {
            String token = FirebaseInstanceId.getInstance().getToken();
            Log.d(LOG_TAG, "FCM Registration Token received");

            String oldToken = p.getString("pushRegistrationToken", "");

            // Save token into the preferences if changed.
            if (!oldToken.equals(token))
                p.edit().putString("pushRegistrationToken", token).apply();
        } catch (Exception e) {
            Log.d(LOG_TAG, "Failed to complete token refresh", e);
            p.edit().remove("pushRegistrationToken").apply();
        }
    }

}
