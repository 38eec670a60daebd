/*
 * Stand-in for com.google.firebase.messaging.RemoteMessage (Firebase messaging), which is not served here.
 * It reads a message from the extras of the intent that delivers it: "from", the notification body under
 * "gcm.notification.body", and every other extra as a data value.
 */
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.LinkedHashMap;
import java.util.Map;

public class RemoteMessage {
    public static final String EXTRA_FROM = "from";
    public static final String EXTRA_NOTIFICATION_BODY = "gcm.notification.body";

    private final Bundle bundle;

    public RemoteMessage(Bundle bundle) {
        this.bundle = bundle;
    }

    public String getFrom() {
        return bundle.getString(EXTRA_FROM);
    }

    /** The data values; the message's own keys (from, gcm.*, google.*) are not data. */
    public Map<String, String> getData() {
        Map<String, String> data = new LinkedHashMap<>();
        for (String key : bundle.keySet()) {
            Object value = bundle.get(key);
            if (value instanceof String && !key.equals(EXTRA_FROM) && !key.startsWith("gcm.") && !key.startsWith("google.")) {
                data.put(key, (String) value);
            }
        }
        return data;
    }

    /** Null for a data-only message. */
    public Notification getNotification() {
        return bundle.containsKey(EXTRA_NOTIFICATION_BODY) ? new Notification(bundle.getString(EXTRA_NOTIFICATION_BODY)) : null;
    }

    public static class Notification {
        private final String body;

        Notification(String body) {
            this.body = body;
        }

        public String getBody() {
            return body;
        }
    }
}
