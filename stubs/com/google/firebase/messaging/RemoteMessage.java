// Stand-in for Firebase (com.google.firebase, served only as .aar files): a push message, read from the Bundle it comes in:
// gcm.notification.title and gcm.notification.body make its notification, the other keys its data.
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {
    private final Map<String, String> data = new HashMap<>();
    private Notification notification;

    public RemoteMessage(Bundle bundle) {
        for (String key : bundle.keySet()) {
            if (!key.startsWith("gcm.notification.")) {
                data.put(key, bundle.getString(key));
            }
        }
        if (bundle.containsKey("gcm.notification.title") || bundle.containsKey("gcm.notification.body")) {
            notification = new Notification(bundle.getString("gcm.notification.title"), bundle.getString("gcm.notification.body"));
        }
    }

    public Map<String, String> getData() { return data; }
    public Notification getNotification() { return notification; }

    public static class Notification {
        private final String title;
        private final String body;

        Notification(String title, String body) {
            this.title = title;
            this.body = body;
        }

        public String getTitle() { return title; }
        public String getBody() { return body; }
    }
}
