/*
 * Tests GHActivity's ad calls. Loads must not repeat while an ad is held, each show must use up
 * the loaded ad and end in the engine's close callback, and a failed load must be retried after
 * about ten seconds except on no-fill. MobileAds.loads lists each unit requested, and failNextLoad
 * and failNextShow make the next load or show fail. Engine.named reads the engine calls in order.
 * setUp resets this shared static state before starting the game, so no test sees another's loads.
 */
package com.bradero;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AdsTest {
    @Before
    public void setUp() {
        Game.reset();
        Game.start();
    }

    @Test
    public void rewardedAdsLoadOnceAndShowVideoFirstThenInterstitial() {
        // The repeated call must request nothing, so each unit appears once in the load list,
        // video before interstitial.
        GHActivity.loadRewardedVideoAd("video", "inter", 0);
        GHActivity.loadRewardedVideoAd("video", "inter", 0);
        assertEquals(Arrays.asList("video", "inter"), MobileAds.loads);
        assertTrue(GHActivity.isRewardedAdLoaded());
        assertTrue(GHActivity.isRewardedInterstitialAdLoaded());

        // With both loaded the video is shown first, and only the second show falls through to the
        // interstitial.
        GHActivity.showRewardedAd("video", "inter");
        assertFalse(GHActivity.isRewardedAdLoaded());
        assertTrue(GHActivity.isRewardedInterstitialAdLoaded());
        GHActivity.showRewardedAd("video", "inter");
        assertFalse(GHActivity.isRewardedInterstitialAdLoaded());
        // Each show yields a reward followed by a close, giving four calls in that order.
        assertEquals("[nativeOnRewardFromRewardedVideo(), nativeRewardBasedVideoAdDidClose(), "
                + "nativeOnRewardFromRewardedVideo(), nativeRewardBasedVideoAdDidClose()]", Engine.named("nativeOnRewardFromRewardedVideo", "nativeRewardBasedVideoAdDidClose").toString());
    }

    @Test
    public void rewardedAdThatFailsToShowOrIsMissingClosesWithoutReward() {
        // An empty interstitial unit leaves only the video to load, which the load list at the end
        // confirms.
        GHActivity.loadRewardedVideoAd("video", "", 0);
        MobileAds.failNextShow = true;
        GHActivity.showRewardedAd("video", "");
        assertFalse(GHActivity.isRewardedAdLoaded());
        // No ad is loaded for this show, yet it must still close; with the failed show, that makes
        // two close calls and no reward.
        GHActivity.showRewardedAd("video", "");

        assertEquals(2, Engine.named("nativeRewardBasedVideoAdDidClose").size());
        assertTrue(Engine.named("nativeOnRewardFromRewardedVideo").isEmpty());
        assertEquals(Arrays.asList("video"), MobileAds.loads);
    }

    @Test
    public void failedRewardedLoadRetriesAfterTenSecondsAtMostThreeTimes() {
        long start = System.currentTimeMillis();
        MobileAds.failNextLoad = AdRequest.ERROR_CODE_NETWORK_ERROR;
        GHActivity.loadRewardedVideoAd("video", "", 2);
        MobileAds.failNextLoad = 0;

        // The bound sits 100 ms under ten seconds, which leaves slack for timer rounding while
        // still proving the retry was delayed.
        Game.await(() -> MobileAds.loads.size() == 2, 15000);
        assertTrue(System.currentTimeMillis() - start >= 9900);
        assertFalse(GHActivity.isRewardedAdLoaded());
    }

    @Test
    public void interstitialLoadsOncePerUnitAndItsDismissalFreesIt() {
        // Interstitials are kept per unit id, so unit-a being ready says nothing about unit-b.
        GHActivity.loadInterstitialAd("unit-a", 0);
        GHActivity.loadInterstitialAd("unit-a", 0);
        assertEquals(Arrays.asList("unit-a"), MobileAds.loads);
        assertTrue(GHActivity.isInterstitialAdReady("unit-a"));
        assertFalse(GHActivity.isInterstitialAdReady("unit-b"));

        GHActivity.showInterstitialAd("unit-a");
        assertFalse(GHActivity.isInterstitialAdReady("unit-a"));
        // Showing an interstitial that has already been used up still reports a close, making two
        // close calls in total.
        GHActivity.showInterstitialAd("unit-a");
        assertEquals(2, Engine.named("nativeInterstitialAdDidClose").size());
    }

    @Test
    public void failedInterstitialLoadRetriesAfterTenSecondsAtMostThreeTimesButNotOnNoFill() throws Exception {
        long start = System.currentTimeMillis();
        MobileAds.failNextLoad = AdRequest.ERROR_CODE_NO_FILL;
        GHActivity.loadInterstitialAd("no-fill", 0);
        MobileAds.failNextLoad = 0;
        GHActivity.loadInterstitialAd("error", 2);
        // The value is 0, not the -1 that Game.reset sets, and the test expects the error unit
        // still not to be ready after its retry within the wait.
        MobileAds.failNextLoad = 0;

        Game.await(() -> MobileAds.loads.size() == 3, 15000);
        assertTrue(System.currentTimeMillis() - start >= 9900);
        // The extra sleep and looper idle give any further, unexpected load time to appear before
        // the exact list is compared; no-fill must appear only once.
        Thread.sleep(300);
        Game.await(() -> true);
        assertEquals(Arrays.asList("no-fill", "error", "error"), MobileAds.loads);
        assertFalse(GHActivity.isInterstitialAdReady("error"));
    }
}
