/*
 * Checks how MyFirebaseMessagingService handles incoming push data and new tokens under
 * Robolectric. setUp resets the game and clears Helpshift's recorded pushes before it builds a
 * fresh service, so a test does not see pushes from an earlier one. message() turns string pairs
 * into a RemoteMessage, and posted() reads back the notification with id 0 from the shadowed
 * NotificationManager. The cases are a config-stale flag kept in default shared preferences,
 * routing to Helpshift, a notification whose picture comes from a local server and whose tap opens
 * GameActivity, and a new token passed on to a topic and to partners.
 */
package com.bradero;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.appsflyer.AppsFlyerLib;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.RemoteMessage;
import com.helpshift.Helpshift;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PushMessagesTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private MyFirebaseMessagingService service;

    @Before
    public void setUp() {
        Game.reset();
        Helpshift.pushes.clear();
        service = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
    }

    /**
     * Arguments are read in pairs, key then value, so ("origin", "helpshift", "issue", "12") gives
     * two string extras. An odd count throws ArrayIndexOutOfBoundsException when the last key
     * looks for its value.
     */
    private static RemoteMessage message(String... keysAndValues) {
        Bundle bundle = new Bundle();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            bundle.putString(keysAndValues[i], keysAndValues[i + 1]);
        }
        return new RemoteMessage(bundle);
    }

    private Notification posted() {
        // getNotification(0) gives null when nothing was posted under id 0, and the config-stale
        // test uses that to prove no notification was shown.
        return shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(0);
    }

    @Test
    public void configStaleMessageMarksTheConfigStale() {
        service.onMessageReceived(message("CONFIG_STALE", "true"));
        assertTrue(PreferenceManager.getDefaultSharedPreferences(context).getBoolean("CONFIG_STALE", false));
        assertNull(posted());
    }

    @Test
    public void helpshiftMessageGoesToHelpshift() {
        service.onMessageReceived(message("origin", "helpshift", "issue", "12"));
        assertEquals("12", Helpshift.pushes.get(0).get("issue"));
    }

    @Test
    public void notificationIsShownWithItsPictureAndOpensTheGame() throws Exception {
        try (LocalServer server = new LocalServer()) {
            server.contentType = "image/png";
            server.response = Files.readAllBytes(Paths.get("src/main/res/mipmap/ic_launcher.png"));
            service.onMessageReceived(message("gcm.notification.title", "New case", "gcm.notification.body", "A patient waits",
                    "picture_url", server.url("/patient.png")));
            // The count is checked right after onMessageReceived returns, so the picture must have
            // been fetched once within that call.
            assertEquals(1, server.requests.size());
        }

        Notification notification = posted();
        assertEquals("New case", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("A patient waits", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The BigPictureStyle template and a summary equal to the body show that the downloaded
        // picture was applied as a big-picture notification.
        assertEquals(Notification.BigPictureStyle.class.getName(), notification.extras.getString(Notification.EXTRA_TEMPLATE));
        assertEquals("A patient waits", notification.extras.getCharSequence(Notification.EXTRA_SUMMARY_TEXT).toString());

        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(GameActivity.class.getName(), tap.resolveActivity(context.getPackageManager()).getClassName());
        // With activity checking on, starting an intent that doesn't resolve fails, so send()
        // below only gets through if GameActivity is a declared activity.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        notification.contentIntent.send();
        assertEquals(GameActivity.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void newTokenSubscribesAndReachesAppsFlyerAndHelpshift() {
        // The game is started before the token arrives. The token must then show up unchanged as
        // AppsFlyer's uninstall token and in Helpshift, along with the PUSH_RC topic subscription
        // and a Helpshift platform id.
        Game.start();
        service.onNewToken("token-42");

        assertTrue(FirebaseMessaging.getInstance().topics.contains("PUSH_RC"));
        assertEquals("token-42", AppsFlyerLib.getInstance().uninstallToken);
        assertEquals("token-42", Helpshift.pushToken);
        assertNotNull(Helpshift.platformId);
    }
}
