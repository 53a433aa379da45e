/*
 * Checks local notifications: registerLocalPushNotification schedules an alarm whose intent
 * carries the built Notification and its id, cancelLocalPushNotification removes one alarm, and
 * NotificationPublisher posts the notification when that intent arrives. Alarms and posted
 * notifications are read through Robolectric shadows of AlarmManager and NotificationManager.
 */
package com.bradero;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {
    private GameActivity activity;
    private ShadowAlarmManager alarms;
    private NotificationManager notifications;

    @Before
    public void setUp() {
        Game.reset();
        activity = Game.start().get();
        alarms = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
        notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Test
    public void localNotificationIsScheduledAndPostedUnderItsId() {
        // The arguments are tag, title, message, delay and id; a delay of 3600 gives a trigger of
        // elapsedRealtime plus 3,600,000 ms, as the check below expects.
        GHActivity.registerLocalPushNotification("daily", "Your patients", "They miss you", 3600, 7);

        assertNotNull(notifications.getNotificationChannel("channel_id"));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarm.getType());
        assertEquals(SystemClock.elapsedRealtime() + 3600 * 1000, alarm.getTriggerAtMs());
        // The Notification travels inside the alarm's PendingIntent under
        // NotificationPublisher.NOTIFICATION, and its own content intent opens GameActivity.
        Notification notification = shadowOf(alarm.operation).getSavedIntent().getParcelableExtra(NotificationPublisher.NOTIFICATION);
        assertEquals("Your patients", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("They miss you", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(GameActivity.class.getName(), shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());

        // Delivering the saved intent by hand plays the alarm firing; the publisher posts under id
        // 7, the last argument given at registration.
        new NotificationPublisher().onReceive(activity, shadowOf(alarm.operation).getSavedIntent());
        assertEquals("Your patients", shadowOf(notifications).getNotification(7).extras.getCharSequence(Notification.EXTRA_TITLE).toString());
    }

    @Test
    public void nothingIsScheduledWithoutTitleMessageOrTag() {
        GHActivity.registerLocalPushNotification("daily", null, "text", 60, 1);
        GHActivity.registerLocalPushNotification("daily", "title", null, 60, 2);
        GHActivity.registerLocalPushNotification(null, "title", "text", 60, 3);
        // A null title, message or tag each makes registration a no-op, so no alarm exists.
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }

    @Test
    public void cancelRemovesThatAlarm() {
        GHActivity.registerLocalPushNotification("daily", "a", "b", 60, 4);
        GHActivity.registerLocalPushNotification("weekly", "c", "d", 60, 5);
        // Cancelling by tag daily and id 4 leaves only the alarm whose intent carries id 5.
        GHActivity.cancelLocalPushNotification("daily", 4);

        assertEquals(1, alarms.getScheduledAlarms().size());
        assertEquals(5, shadowOf(alarms.getScheduledAlarms().get(0).operation).getSavedIntent().getIntExtra(NotificationPublisher.NOTIFICATION_ID, 0));
    }

    @Test
    public void publisherPostsNothingForIdZeroOrNoNotification() {
        Notification notification = new Notification();
        // A notification without an id, and an id without a notification, both lead to no post;
        // idling the looper lets any queued work run before the check.
        new NotificationPublisher().onReceive(activity, new Intent().putExtra(NotificationPublisher.NOTIFICATION, notification));
        new NotificationPublisher().onReceive(activity, new Intent().putExtra(NotificationPublisher.NOTIFICATION_ID, 9));
        ShadowLooper.idleMainLooper();
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
        assertNull(shadowOf(notifications).getNotification(9));
    }
}
