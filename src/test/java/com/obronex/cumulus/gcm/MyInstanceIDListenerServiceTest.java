/*
 * Starts the instance-ID listener service with a token-refresh intent, then checks that the next
 * service it started is RegistrationIntentService. Robolectric records each service start instead
 * of running it.
 */
package com.obronex.cumulus.gcm;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.google.firebase.iid.FirebaseInstanceIdService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MyInstanceIDListenerServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void aTokenRefreshStartsTheRegistration() {
        Robolectric.buildService(MyInstanceIDListenerService.class,
                new Intent(FirebaseInstanceIdService.ACTION_INSTANCE_ID_EVENT)).create().startCommand(0, 1);
        // Only the class name of the next recorded start is compared.
        assertEquals(RegistrationIntentService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }
}
