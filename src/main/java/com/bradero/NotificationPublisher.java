/*
 * Posts a prebuilt Notification carried in the broadcast intent's extras, under the id stored
 * beside it.
 */
package com.bradero;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class NotificationPublisher extends BroadcastReceiver
{
    public static String NOTIFICATION_ID = "notification-id";
    public static String NOTIFICATION = "notification";

    public void onReceive(Context context, Intent intent)
    {        
		if( intent != null && context != null )
		{
			NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			Notification notification = intent.getParcelableExtra(NOTIFICATION);
			int id = intent.getIntExtra(NOTIFICATION_ID, 0);
			// Id 0 is the default for a missing extra and is treated as absent, so nothing is
			// posted; a missing notification or manager also skips posting.
			if( notificationManager != null && id != 0 && notification != null )
			{
			    notificationManager.notify(id, notification);
			}
		}
    }
}
