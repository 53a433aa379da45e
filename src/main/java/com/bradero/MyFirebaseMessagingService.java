/*
 * Handles Firebase Cloud Messaging for the app. On a new token it subscribes to the PUSH_RC topic,
 * registers the token with AppsFlyer for uninstall tracking, and passes it to Helpshift when a
 * GameActivity is alive. An incoming message may set the CONFIG_STALE preference. It is handed to
 * Helpshift when its data has origin helpshift, and shown as a system notification when it carries
 * a notification payload.
 */
package com.bradero;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.appsflyer.AppsFlyerLib;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.helpshift.Helpshift;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Map;

public class MyFirebaseMessagingService extends FirebaseMessagingService {
    public static String TAG = "[HM4]";

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);

        // Always subscribe to this topic when a new token is received
        FirebaseMessaging.getInstance().subscribeToTopic("PUSH_RC");

        AppsFlyerLib.getInstance().updateServerUninstallToken(getApplicationContext(), token);
        
        // Forward the token to Helpshift if the game activity is alive
        GameActivity gameActivity = GameActivity.getGameActivity();
        // Null when no activity exists or it has been collected; the token is then not passed to
        // Helpshift here.
        if (null != gameActivity) {
            try {
                gameActivity.setHelpshiftPushToken(token);
            } catch (Exception e) {
                Log.e(TAG, GameHelperUtils.fileAndLine() + "Error sending Firebase Token to Helpshift: ", e);
                Log.e(TAG, GameHelperUtils.stackTraceString());
            }
        }

        Log.d(TAG, GameHelperUtils.fileAndLine() + "New Firebase Token: " + token);
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        //immediately set bool
        if( remoteMessage.getData().containsKey("CONFIG_STALE") )
        {
            // Written before anything else in the default shared preferences. Only the key's
            // presence counts: its value is ignored and the flag is always stored as true.
            SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(this);
            SharedPreferences.Editor editor = SP.edit();
            editor.putBoolean("CONFIG_STALE", true).apply();
        }

        super.onMessageReceived(remoteMessage);

        RemoteMessage.Notification notification = remoteMessage.getNotification();
        Map<String, String> data = remoteMessage.getData();

        String origin = data.get("origin");
        // Helpshift pushes are passed on, and they are also shown below if they carry a
        // notification payload.
        if (null != origin && origin.equals("helpshift"))
            Helpshift.handlePush(data);


        // Data-only messages produce no notification from this class.
        if(notification != null && data != null) {
            sendNotification(notification, data);
        }
    }

    private void sendNotification(RemoteMessage.Notification notification, Map<String, String> data) {
        Bitmap bmp = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher);

        String channelId = "channel_id";

        Intent intent = new Intent(this, GameActivity.class);
        // CLEAR_TOP removes activities that sit above an existing GameActivity in the task.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // With request code 0 and FLAG_ONE_SHOT, the intent can launch only once.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0 , intent, PendingIntent.FLAG_ONE_SHOT);

        if (notification != null) {

            NotificationCompat.Builder builder = new NotificationCompat.Builder(this, channelId)
                    .setContentTitle(notification.getTitle())
                    .setContentText(notification.getBody())
                    .setAutoCancel(true)
                    .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                    .setContentIntent(pendingIntent)
                    .setContentInfo(notification.getTitle())
                    .setLargeIcon(bmp)
                    .setColor(Color.RED)
                    .setLights(Color.RED, 1000, 300)
                    .setDefaults(Notification.DEFAULT_VIBRATE)
                    .setSmallIcon(R.mipmap.ic_stat_ic_notification);

            // Big Picture if set.
            try {
                // The picture is downloaded synchronously on this thread. A missing or empty value
                // skips it, and an I/O error is only printed, so the notification is still posted
                // without the picture.
                String pictureUrl = data.get("picture_url");

                if( pictureUrl != null && !"".equals(pictureUrl) )
                {
                    URL url = new URL(pictureUrl);

                    try (InputStream in = url.openConnection().getInputStream()) {
                        Bitmap picture = BitmapFactory.decodeStream(in);
                        builder.setStyle(new NotificationCompat.BigPictureStyle().bigPicture(picture).setSummaryText(notification.getBody()));
                    }
                }
            } catch(IOException e) {
                e.printStackTrace();
            }

            builder.setSmallIcon(R.mipmap.ic_stat_ic_notification);
            builder.setLargeIcon(bmp);

            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

            // Since android Oreo notification channel is needed.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                String description = "channel description";
                int importance = NotificationManager.IMPORTANCE_DEFAULT;
                NotificationChannel channel = new NotificationChannel(channelId, "channel_name", importance);
                channel.setDescription(description);
                channel.setShowBadge(true);
                channel.canShowBadge();
                channel.enableLights(true);
                channel.setLightColor(Color.RED);
                channel.enableVibration(true);
                channel.setVibrationPattern(new long[]{100, 200, 300, 400, 500});
                notificationManager.createNotificationChannel(channel);
            }

            // The id is fixed at 0, so each new notification replaces the previous one from this
            // service.
            notificationManager.notify(0, builder.build());
        }
    }
}
