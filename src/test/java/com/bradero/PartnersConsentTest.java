/*
 * Checks the consent path: staticSendConsent records GDPR consent, passes it to each ad partner's
 * privacy settings and starts the SDKs, while without consent none of them starts.
 * assertSdksStarted is the shared check that the SDKs ran and that nativeLoadAllAdTypes was called
 * exactly once, which also catches a second start. Game.consent() before Game.start() sets up
 * consent given earlier, and UserMessagingPlatform fields choose whether the consent form is
 * required or its update fails.
 */
package com.bradero;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;

import com.applovin.sdk.AppLovinPrivacySettings;
import com.appsflyer.AppsFlyerLib;
import com.bradero.gdpr.GDPRConsent;
import com.fyber.inneractive.sdk.external.InneractiveAdManager;
import com.google.android.gms.ads.MobileAds;
import com.google.android.ump.FormError;
import com.google.android.ump.UserMessagingPlatform;
import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;
import com.helpshift.Helpshift;
import com.ironsource.mediationsdk.IronSource;
import com.onesignal.OneSignal;
import com.unity3d.ads.metadata.MetaData;
import com.vungle.ads.VunglePrivacySettings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class PartnersConsentTest {
    @Before
    public void setUp() {
        Game.reset();
    }

    private static void assertSdksStarted(GameActivity activity) {
        assertTrue(AppsFlyerLib.getInstance().started);
        assertTrue(OneSignal.permissionRequested);
        NotificationManager notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(notifications.getNotificationChannel("hm4_default_channel"));
        assertTrue(FirebaseMessaging.getInstance().topics.contains("hm4"));
        // GHActivity.firebaseGetTokenId must return the token FirebaseMessaging handed out.
        assertEquals(FirebaseMessaging.getInstance().token, GHActivity.firebaseGetTokenId());
        assertTrue(FirebaseApp.initialized);
        assertEquals("HELPSHIFT_PLATFORM_ID", Helpshift.platformId);
        assertNotNull(Game.getStatic("com.bradero.ghsdk.InAppPurchase", "_instance"));
        assertTrue(MobileAds.initialized);
        // Exactly one call, so a second start of the SDKs fails this check.
        assertEquals(1, Engine.named("nativeLoadAllAdTypes").size());
    }

    @Test
    public void sendConsentTellsThePartnersAndStartsTheSdksOnce() {
        GameActivity activity = Game.start().get();
        assertFalse(MobileAds.initialized);

        GHActivity.staticSendConsent();
        // Idling the main looper runs work queued by the consent call before the checks.
        ShadowLooper.idleMainLooper();

        assertTrue(GDPRConsent.getInstance().validate());
        assertTrue(GHActivity.staticGetConsent());
        assertEquals(true, AppLovinPrivacySettings.hasUserConsent);
        assertEquals(false, AppLovinPrivacySettings.ageRestricted);
        assertEquals(true, AppLovinPrivacySettings.doNotSell);
        assertEquals(true, InneractiveAdManager.gdprConsent);
        assertEquals("yes", InneractiveAdManager.gdprConsentString);
        assertEquals("1YNN", InneractiveAdManager.usPrivacyString);
        assertEquals(true, IronSource.consent);
        assertEquals(true, MetaData.committed.get("gdpr.consent"));
        assertEquals(true, MetaData.committed.get("privacy.consent"));
        assertEquals(true, VunglePrivacySettings.gdprStatus);
        assertEquals("1.0.0", VunglePrivacySettings.gdprMessageVersion);
        assertEquals(true, VunglePrivacySettings.ccpaStatus);
        assertSdksStarted(activity);

        // A second consent must not start the SDKs again: nativeLoadAllAdTypes stays at one call.
        GHActivity.staticSendConsent();
        ShadowLooper.idleMainLooper();
        assertEquals(1, Engine.named("nativeLoadAllAdTypes").size());
    }

    @Test
    public void withoutConsentNothingStarts() {
        Game.start();
        GHActivity.staticInitSDKsWithConsent();
        ShadowLooper.idleMainLooper();

        assertFalse(AppsFlyerLib.getInstance().started);
        assertFalse(MobileAds.initialized);
        // IronSource.consent stays null, not false: without consent nothing is passed to the
        // partners.
        assertNull(IronSource.consent);
    }

    @Test
    public void storedConsentStartsTheSdksAtStartWhetherUmpAnswersOrFails() {
        Game.consent();
        assertSdksStarted(Game.start().get());

        Game.reset();
        Game.consent();
        // With the UMP update failing, stored consent must still start everything.
        UserMessagingPlatform.updateError = new FormError(2, "no network");
        assertSdksStarted(Game.start().get());
    }

    @Test
    public void failedMessagingTokenLeavesItUnsetAndTheStartGoesOn() {
        FirebaseMessaging.getInstance().tokenFailure = new java.io.IOException("SERVICE_NOT_AVAILABLE");
        Game.consent();
        Game.start();

        // A failed token fetch leaves the token null, but the start still reaches
        // nativeLoadAllAdTypes.
        assertNull(GHActivity.firebaseGetTokenId());
        assertEquals(1, Engine.named("nativeLoadAllAdTypes").size());
    }

    @Test
    public void umpFormAndPrivacySettingsWhenConsentIsRequired() {
        UserMessagingPlatform.consentRequired = true;
        Game.consent();
        Game.start();
        // When consent is required, the form is shown once at start and the prompt is reported as
        // required; opening privacy settings shows it a second time.
        assertEquals(1, UserMessagingPlatform.formsShown);
        assertTrue(GHActivity.staticIsPrivacySettingsPromptRequired());

        GHActivity.staticOpenPrivacySettings();
        ShadowLooper.idleMainLooper();
        assertEquals(2, UserMessagingPlatform.formsShown);
    }

    @Test
    public void privacySettingsAreNotRequiredByDefault() {
        Game.start();
        assertFalse(GHActivity.staticIsPrivacySettingsPromptRequired());
        GHActivity.staticOpenPrivacySettings();
        ShadowLooper.idleMainLooper();
        // Without the flag, opening privacy settings shows no form at all.
        assertEquals(0, UserMessagingPlatform.formsShown);
    }
}
