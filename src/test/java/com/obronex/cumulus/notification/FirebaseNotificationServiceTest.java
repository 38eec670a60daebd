/*
 * Checks that the Firebase messaging service turns an incoming push into a shown notification.
 * Each test builds a messaging-event intent and hands it to the service through deliver. It then
 * reads notification id 1 back from the shadow NotificationManager. One test covers a notification
 * payload and the tap through to the main screen. The other covers a data payload whose "message"
 * extra must become the notification text.
 */
package com.obronex.cumulus.notification;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.obronex.cumulus.app.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FirebaseNotificationServiceTest {
    /**
     * The Robolectric application, whose shadow records started activities and whose system
     * services hold posted notifications for the assertions.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void aPushMessageShowsANotificationWhoseTapOpensTheMainScreen() throws Exception {
        deliver(new Intent(FirebaseMessagingService.ACTION_MESSAGING_EVENT).putExtra("gcm.notification.body", "Window open in Kitchen"));

        Notification notification = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(1);
        // The notification must be posted on this channel id.
        assertEquals("icon_push_channel", notification.getChannelId());
        assertEquals("Window open in Kitchen", shadowOf(notification).getContentText());
        // Fires the content PendingIntent; the shadow application records the activity it would
        // start, which the next line reads.
        notification.contentIntent.send();
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aDataMessageShowsItsValue() {
        // This intent has no notification body key, so the shown text can only come from the
        // "message" extra, sent from "1234".
        deliver(new Intent(FirebaseMessagingService.ACTION_MESSAGING_EVENT).putExtra("from", "1234").putExtra("message", "Low temperature"));

        Notification notification = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(1);
        assertEquals("Low temperature", shadowOf(notification).getContentText());
    }

    private static void deliver(Intent push) {
        // Builds the service with the push as its intent, runs onCreate, then onStartCommand with
        // flags 0 and start id 1.
        Robolectric.buildService(FirebaseNotificationService.class, push).create().startCommand(0, 1);
    }
}
