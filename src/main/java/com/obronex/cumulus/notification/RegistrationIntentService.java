/*
 * Fetches the current Firebase instance ID token on a background worker and keeps it in the app
 * preferences under pushRegistrationToken. onHandleIntent only registers a completion listener.
 * The token is written later, when the asynchronous request finishes.
 */
package com.obronex.cumulus.notification;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.obronex.cumulus.app.CumulusApplication;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

public class RegistrationIntentService extends IntentService {
    private static final String logTag = RegistrationIntentService.class.getSimpleName();

    public RegistrationIntentService() {
        // IntentService uses this name for its worker thread.
        super(logTag);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final SharedPreferences preferences = CumulusApplication.getPreferences();

        try {
            FirebaseInstanceId.getInstance().getInstanceId().addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
                @Override
                public void onComplete(Task<InstanceIdResult> task) {
                    if (!task.isSuccessful()) {
                        Log.w(logTag, "getInstanceId failed", task.getException());
                        return;
                    }

                    String token = task.getResult().a();
                    Log.d(logTag, "Received FCM token");
                    // The token is written only when it differs from the stored one, so an
                    // unchanged token causes no preference write.
                    if (!preferences.getString("pushRegistrationToken", "").equals(token)) {
                        preferences.edit().putString("pushRegistrationToken", token).apply();
                    }
                }
            });
        } catch (Exception e) {
            // This catches failures while starting the request and clears any stored token. A task
            // that fails later is only logged in the listener, and the stored value is left as it
            // was.
            Log.d(logTag, "Failed to complete token refresh", e);
            preferences.edit().remove("pushRegistrationToken").apply();
        }
    }
}
