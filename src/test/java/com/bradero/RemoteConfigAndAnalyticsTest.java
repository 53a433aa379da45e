/*
 * Tests GHActivity's static bridges to Remote Config, Firebase Analytics, AppsFlyer and partner
 * user ids, where consent decides what reaches the partners. setUp resets the game and opens a
 * local consent service, which tearDown closes after every test. Tests move from no consent to
 * consent partway through with Game.consent() or GHActivity.staticSendConsent(). Engine.named
 * lists the native calls that were made, so fetch completion can be counted on both the success
 * path and the failure path.
 */
package com.bradero;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import com.appsflyer.AppsFlyerLib;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.ironsource.mediationsdk.IronSource;
import com.onesignal.OneSignal;

import java.util.Collections;
import java.util.HashMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RemoteConfigAndAnalyticsTest {
    private LocalServer consentService;

    @Before
    public void setUp() throws Exception {
        Game.reset();
        consentService = new LocalServer().asConsentService();
    }

    @After
    public void tearDown() {
        consentService.close();
    }

    @Test
    public void remoteConfigFetchesAndActivatesTheServersValues() {
        Game.start();
        // An unknown key reads as the empty string, not null, both before the fetch and, for
        // "missing", after it.
        assertEquals("", GHActivity.firebaseGetString("welcome"));
        // The value is put on the server after the first read, so "Hello doctor" can only come
        // from fetching and activating.
        FirebaseRemoteConfig.serverValues.put("welcome", "Hello doctor");

        GHActivity.firebaseInitRemoteConfig();

        assertEquals(3600, FirebaseRemoteConfig.getInstance().getInfo().getConfigSettings().getMinimumFetchIntervalInSeconds());
        assertTrue(GHActivity.isFirebaseRemoteConfigFetchedOnce());
        assertEquals("Hello doctor", GHActivity.firebaseGetString("welcome"));
        assertEquals("", GHActivity.firebaseGetString("missing"));
        // There is one nativeOnFirebaseFetchDone call here and one in the failure test, so the
        // engine is told exactly once either way.
        assertEquals(1, Engine.named("nativeOnFirebaseFetchDone").size());
    }

    @Test
    public void failedFetchIsLoggedAndStillReachesTheEngine() {
        // Consent comes before start here, which lets the fetch error reach Firebase Analytics and
        // AppsFlyer. Only the last AppsFlyer event is checked, so earlier events don't affect the
        // result.
        Game.consent();
        Game.start();
        FirebaseRemoteConfig.serverValues.put("welcome", "Hello doctor");
        FirebaseRemoteConfig.fetchFails = true;

        GHActivity.firebaseInitRemoteConfig();

        assertFalse(GHActivity.isFirebaseRemoteConfigFetchedOnce());
        assertEquals("", GHActivity.firebaseGetString("welcome"));
        assertTrue(FirebaseAnalytics.events.contains("remote_fetch_error"));
        assertEquals("remote_fetch_error", AppsFlyerLib.getInstance().events.get(AppsFlyerLib.getInstance().events.size() - 1).name);
        assertEquals(1, Engine.named("nativeOnFirebaseFetchDone").size());
    }

    @Test
    public void firebaseEventsAreLoggedOnlyOnceAnalyticsStarted() {
        Game.start();
        GHActivity.firebaseTrackEvent("level_up", new Bundle());
        // The list holds exactly one level_up afterwards, which shows the call made before consent
        // was dropped rather than queued.
        assertTrue(FirebaseAnalytics.events.isEmpty());

        GHActivity.staticSendConsent();
        GHActivity.firebaseTrackEvent("level_up", new Bundle());
        assertEquals(Collections.singletonList("level_up"), FirebaseAnalytics.events);
    }

    @Test
    public void appsFlyerEventsAreLogged() {
        Game.start();
        HashMap<String, Object> values = new HashMap<>();
        values.put("level", 3);
        GHActivity.appsFlyerTrackEvent("level_up", values);

        AppsFlyerLib.Event event = AppsFlyerLib.getInstance().events.get(0);
        assertEquals("level_up", event.name);
        // The map arrives as it was given, with 3 still an Integer.
        assertEquals(values, event.values);
    }

    @Test
    public void customerUserIdReachesThePartnersOnlyWithConsent() {
        Game.start();
        GHActivity.trackCustomerUserId("player-1");
        assertNull(IronSource.userId);
        assertNull(AppsFlyerLib.getInstance().customerUserId);
        assertNull(OneSignal.externalId);
        assertNull(FirebaseCrashlytics.getInstance().userId);

        // Using a different id after consent proves that this call sets all four partners, not a
        // replay of player-1.
        Game.consent();
        GHActivity.trackCustomerUserId("player-2");
        assertEquals("player-2", IronSource.userId);
        assertEquals("player-2", AppsFlyerLib.getInstance().customerUserId);
        assertEquals("player-2", OneSignal.externalId);
        assertEquals("player-2", FirebaseCrashlytics.getInstance().userId);
    }
}
