package com.obronex.cumulus.gcm;

import android.content.Intent;

import com.google.firebase.iid.FirebaseInstanceIdService;

/**
 * Runs whenever the instance ID token is refreshed and hands the new token to
 * RegistrationIntentService.
 */
public class MyInstanceIDListenerService extends FirebaseInstanceIdService {

    @Override
    public void onTokenRefresh() {
        // Let the registration service fetch and store the updated token.
        Intent intent = new Intent(this, RegistrationIntentService.class);
        startService(intent);
    }

}
