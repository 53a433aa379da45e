/*
 * Test support for every test class. reset returns the static state of GHActivity, GameActivity,
 * the app's singletons and the SDK classes the app uses to the state of a first launch. start
 * builds and resumes GameActivity from its launcher intent, and await polls a condition while
 * running the main looper. setUp methods call reset before start because start clears nothing. The
 * reflective get and set helpers reach private fields and turn any lookup failure into an
 * AssertionError, so a renamed field fails the test.
 */
package com.bradero;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ConfigurationInfo;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import com.bradero.gdpr.GDPRConsent;
import com.android.billingclient.api.BillingClient;
import com.appsflyer.AppsFlyerLib;
import com.google.firebase.FirebaseApp;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.messaging.FirebaseMessaging;
import com.helpshift.Helpshift;
import com.ironsource.mediationsdk.IronSource;
import com.onesignal.OneSignal;
import com.unity3d.ads.metadata.MetaData;
import com.google.android.gms.ads.MobileAds;
import com.google.android.ump.UserMessagingPlatform;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** Starts the game as Android and the device do, with the stand-ins as on a new device. */
public class Game {
    public static void reset() {
        Engine.reset();
        GHActivity.gFirebaseToken = null;
        GHActivity.gFirebaseRemoteConfig = null;
        GHActivity.gFirebaseRemoteConfigFetchedOnce = false;
        GHActivity.gInterstitialAds.clear();
        GHActivity.gInterstitialAdsIsLoaded.clear();
        // Put back to one second on every reset, so a test that changes the billing reconnect
        // delay cannot affect the next one.
        setStatic(GameActivity.class, "gBillingClientReconnectMilliseconds", 1000L);
        // Clears the cached singleton instances so their state cannot carry from one test into the
        // next.
        setStatic("com.bradero.ghsdk.InAppPurchase", "_instance", null);
        setStatic("com.bradero.ghsdk.Reachability", "_instance", null);
        BillingClient.reset();
        UserMessagingPlatform.reset();
        FirebaseRemoteConfig.reset();
        MobileAds.loads.clear();
        // Starts each test at -1 rather than 0; tests that arm a load failure set the code
        // themselves.
        MobileAds.failNextLoad = -1;
        MobileAds.failNextShow = false;
        MobileAds.initialized = false;
        AppsFlyerLib.getInstance().started = false;
        AppsFlyerLib.getInstance().events.clear();
        AppsFlyerLib.getInstance().validations.clear();
        AppsFlyerLib.getInstance().customerUserId = null;
        OneSignal.permissionRequested = false;
        OneSignal.externalId = null;
        FirebaseApp.initialized = false;
        FirebaseAnalytics.events.clear();
        FirebaseMessaging.getInstance().topics.clear();
        FirebaseMessaging.getInstance().tokenFailure = null;
        FirebaseCrashlytics.getInstance().userId = null;
        Helpshift.platformId = null;
        Helpshift.unreadCount = 0;
        Helpshift.user = null;
        Helpshift.faqConfig = null;
        Helpshift.pushToken = null;
        IronSource.consent = null;
        IronSource.userId = null;
        MetaData.committed.clear();
    }

    /** Waits up to ten seconds for something another thread or the main looper brings about. */
    public static void await(BooleanSupplier condition) {
        await(condition, 10000);
    }

    public static void await(BooleanSupplier condition, long timeoutMillis) {
        // Counts its own sleeps: the sandbox's clock can stand still while a test waits.
        for (long waited = 0; !condition.getAsBoolean(); waited += 20) {
            // Throws on exceeding the timeout rather than reaching it: with the default 10000, the
            // condition fails for good only after 501 sleeps totalling 10020 ms.
            if (waited > timeoutMillis) {
                throw new AssertionError("timed out");
            }
            // Idling each round runs the tasks posted to the main looper, so conditions that
            // depend on them can become true; sleeping alone would never run them.
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    public static Object getStatic(String className, String name) {
        try {
            // A null target reads a static field; getDeclaredField finds only fields declared on
            // that exact class, not inherited ones.
            return get(Class.forName(className), null, name);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** A field of the target given, or a static field when the target is null. */
    public static Object get(Class<?> type, Object target, String name) {
        try {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(target);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    public static void setStatic(String className, String name, Object value) {
        try {
            setStatic(Class.forName(className), name, value);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    public static void setStatic(Class<?> type, String name, Object value) {
        set(type, null, name, value);
    }

    public static void set(Class<?> type, Object target, String name, Object value) {
        try {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            field.set(target, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** The player agreed to the GDPR consent dialog before the game starts. */
    public static void consent() {
        // setup runs first so that GDPRConsent has the application context before the choice is
        // stored.
        GDPRConsent.getInstance().setup(RuntimeEnvironment.getApplication());
        GDPRConsent.getInstance().setConsentGiven(true);
    }

    /** The device's storage is mounted, it reports OpenGL ES 2 (or the version given), and GameActivity starts from its launcher intent through onResume. */
    public static ActivityController<GameActivity> start() {
        return start(0x20000);
    }

    public static ActivityController<GameActivity> start(int reqGlEsVersion) {
        Context context = RuntimeEnvironment.getApplication();
        ShadowEnvironment.addExternalDir("sdcard");
        ConfigurationInfo info = new ConfigurationInfo();
        info.reqGlEsVersion = reqGlEsVersion;
        shadowOf((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).setDeviceConfigurationInfo(info);
        // The package's own launcher intent, so the activity receives the same intent as a launch
        // from the home screen.
        Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // ActivityController.setup drives create, start, postCreate, resume and visible in that
        // order.
        return Robolectric.buildActivity(GameActivity.class, launcher).setup();
    }
}
