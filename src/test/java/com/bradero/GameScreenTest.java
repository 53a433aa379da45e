/*
 * Drives GameActivity through Robolectric and checks what it hands the native engine and the
 * partner SDKs: names and paths at start, pause and resume, key events, the OpenGL ES check, the
 * surface callback, and what ndkGameInitialized does with queued push messages and billing. Each
 * test begins from Game.reset(), so recorded engine calls and static SDK fields from an earlier
 * test do not leak in.
 */
package com.bradero;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.KeyEvent;

import com.android.billingclient.api.BillingClient;
import com.appsflyer.AppsFlyerLib;
import com.ironsource.mediationsdk.IronSource;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class GameScreenTest {
    @Before
    public void setUp() {
        Game.reset();
    }

    @Test
    public void startHandsTheEngineItsPathsAndNames() {
        GameActivity activity = Game.start().get();

        assertEquals("main.1.com.bradero.obb", GHActivity.getDataFileName());
        assertEquals("com.bradero", GHActivity.getGHPackageName());
        // Only the first nativeSetPaths call is checked, and it must carry the activity's own
        // files directory as an absolute path.
        assertEquals("nativeSetPaths(" + activity.getFilesDir().getAbsolutePath() + ")", Engine.named("nativeSetPaths").get(0));
        assertEquals(1, Engine.named("nativeOnCreate").size());
    }

    @Test
    public void pauseAndResumeReachIronSource() {
        ActivityController<GameActivity> controller = Game.start();
        controller.pause();
        assertTrue(IronSource.paused);
        controller.resume();
        assertFalse(IronSource.paused);
    }

    @Test
    public void keyEventsGoToTheEngineWhichAnswers() {
        GameActivity activity = Game.start().get();
        // Engine.keyHandled sets what the engine answers, and dispatchKeyEvent must return that
        // answer unchanged: true for the press, false for the release.
        Engine.keyHandled = true;

        assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        Engine.keyHandled = false;
        assertFalse(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK)));
        // The recorded arguments are action and key code: ACTION_DOWN is 0, ACTION_UP is 1 and
        // KEYCODE_BACK is 4, so both events reached the engine in order, whatever it answered.
        assertEquals("[nativeDispatchKeyEvent(0,4), nativeDispatchKeyEvent(1,4)]", Engine.named("nativeDispatchKeyEvent").toString());
    }

    @Test
    public void deviceWithoutOpenGlEsFinishes() {
        GameActivity activity = Game.start(0).get();
        // With 0 passed to Game.start, the activity must end itself during start.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void surfaceCreationRegistersTheAppsFlyerValidator() {
        GameActivity activity = Game.start().get();
        // Clearing the listener after start makes the later assertion prove that onSurfaceCreated
        // registers it, not the start itself; both renderer arguments may be null here.
        AppsFlyerLib.getInstance().validatorListener = null;

        activity.getGLView().mRenderer.onSurfaceCreated(null, null);

        assertNotNull(AppsFlyerLib.getInstance().validatorListener);
    }

    @Test
    public void gameInitializedHandsQueuedPushMessagesAndConnectsBilling() {
        GameActivity activity = Game.start().get();
        Map<String, String> messages = new HashMap<>();
        messages.put("gift", "42");
        // Puts one message into the GHActivity field mPushMessages, which ndkGameInitialized must
        // pass on to the engine as key and value.
        Game.set(GHActivity.class, activity, "mPushMessages", messages);

        activity.ndkGameInitialized();

        assertEquals("[nativeSendPushMessage(gift,42)]", Engine.named("nativeSendPushMessage").toString());
        assertEquals(BillingClient.ConnectionState.CONNECTED, activity.mBillingClient.getConnectionState());
    }

    @Test
    public void lostBillingConnectionReconnectsAfterASecondEachTimeUntilDestroyed() {
        ActivityController<GameActivity> controller = Game.start();
        GameActivity activity = controller.get();
        activity.ndkGameInitialized();
        BillingClient billing = activity.mBillingClient;

        billing.disconnect();
        // The reconnect waits one second: at 999 ms the client is still disconnected, and one more
        // millisecond brings it to CONNECTED.
        ShadowLooper.idleMainLooper(999, java.util.concurrent.TimeUnit.MILLISECONDS);
        assertEquals(BillingClient.ConnectionState.DISCONNECTED, billing.getConnectionState());
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.MILLISECONDS);
        assertEquals(BillingClient.ConnectionState.CONNECTED, billing.getConnectionState());

        billing.disconnect();
        // A second loss goes through the same 999 plus 1 ms steps, so the reconnect is not a
        // one-off.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(999));
        assertEquals(BillingClient.ConnectionState.DISCONNECTED, billing.getConnectionState());
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertEquals(BillingClient.ConnectionState.CONNECTED, billing.getConnectionState());

        // After destroy, a further loss stays DISCONNECTED through 60 s of idling, so no reconnect
        // is scheduled once the activity is gone.
        controller.pause().stop().destroy();
        billing.disconnect();
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        assertEquals(BillingClient.ConnectionState.DISCONNECTED, billing.getConnectionState());
    }
}
