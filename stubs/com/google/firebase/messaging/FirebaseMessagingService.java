// Stand-in for Firebase (com.google.firebase, served only as .aar files): the service that the system starts with a new token
// or a push message.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {
    public void onNewToken(String token) {}

    public void onMessageReceived(RemoteMessage remoteMessage) {}

    @Override
    public IBinder onBind(Intent intent) { return null; }
}
