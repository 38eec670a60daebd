/*
 * Turns incoming Firebase Cloud Messaging pushes into system notifications.
 * initNotificationChannel must run before any message is shown: it stores the context that
 * showNotification uses to reach the NotificationManager, and on Android 8.0 and later it creates
 * the channel that the builder posts to by id. onMessageReceived picks the text to show, and
 * showNotification wraps it in a notification that opens MainActivity when tapped.
 */
package com.obronex.cumulus.notification;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;

import com.obronex.cumulus.app.MainActivity;
import com.obronex.dna.icon.R;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class FirebaseNotificationService extends FirebaseMessagingService {
    /**
     * Set only by initNotificationChannel and read in showNotification, so it stays null until
     * that method has been called.
     */
    static Context appContext;
    private static final String logTag = FirebaseNotificationService.class.getSimpleName();

    public static void initNotificationChannel(Context context) {
        appContext = context;

        // Create channel to show notifications.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelId = "icon_push_channel";
            String channelName = "Danfoss ICON\u2122";
            NotificationChannel channel = new NotificationChannel(
                    channelId,
                    channelName,
                    NotificationManager.IMPORTANCE_HIGH
            );
            channel.setDescription("ICON notifications");
            channel.setShowBadge(true);
            NotificationManager manager = context.getSystemService(NotificationManager.class);
            manager.createNotificationChannel(channel);
        }
    }

    private void showNotification(String messageBody) {
        Intent intent = new Intent(this, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        int requestCode = 9000;
        // With getActivities, the last intent in the array is the activity shown on top.
        // FLAG_ONE_SHOT lets the pending intent be sent only once.
        PendingIntent pendingIntent = PendingIntent.getActivities(
                this, requestCode, new Intent[]{intent, new Intent(this, MainActivity.class)}, PendingIntent.FLAG_ONE_SHOT);

        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        String appName = getBaseContext().getString(R.string.app_name);
        // This id must match the channelId created in initNotificationChannel. On Android 8.0 and
        // later, a notification posted to a channel that was never created is not displayed.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "icon_push_channel");
        builder.setSmallIcon(R.mipmap.ic_launcher);
        builder.setContentTitle(appName);
        builder.setContentText(messageBody);
        NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle();
        style.bigText(messageBody);
        builder.setStyle(style);
        builder.setAutoCancel(true);
        builder.setSound(defaultSoundUri);
        builder.setContentIntent(pendingIntent);
        // Sets the accent colour, which tints the small icon and the header.
        builder.setColor(ContextCompat.getColor(this, R.color.active_red));

        NotificationManager notificationManager =
                (NotificationManager) appContext.getSystemService(Context.NOTIFICATION_SERVICE);

        // The id is fixed at 1, so each new push replaces the previous notification instead of
        // stacking.
        notificationManager.notify(1, builder.build());
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.d(logTag, "Notification message received");
        Log.d(logTag, "From: " + remoteMessage.getFrom());


        String messageBody;
        // A notification payload takes precedence. Otherwise the body is the first value yielded
        // by the data map's iterator, so the data map must hold at least one entry.
        if (remoteMessage.getNotification() != null) {
            Log.d(logTag, "Message Notification Body: " + remoteMessage.getNotification().getBody());
            messageBody = remoteMessage.getNotification().getBody();
        } else {
            messageBody = remoteMessage.getData().values().iterator().next();
        }

        showNotification(messageBody);
    }

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
    }
}
