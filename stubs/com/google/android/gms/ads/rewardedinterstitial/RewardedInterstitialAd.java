// Stand-in for Google Mobile Ads (com.google.android.gms.ads, served only as an .aar): a rewarded interstitial ad, loaded from the
// stand-in's ad server in MobileAds.
package com.google.android.gms.ads.rewardedinterstitial;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.OnUserEarnedRewardListener;

public class RewardedInterstitialAd {
    private FullScreenContentCallback callback;

    public static void load(Context context, String adUnitId, AdRequest request, RewardedInterstitialAdLoadCallback loadCallback) {
        LoadAdError error = MobileAds.load(adUnitId);
        if (error != null) {
            loadCallback.onRewardedInterstitialAdFailedToLoad(error);
        } else {
            loadCallback.onRewardedInterstitialAdLoaded(new RewardedInterstitialAd());
        }
    }

    public void setFullScreenContentCallback(FullScreenContentCallback callback) { this.callback = callback; }

    public void show(Activity activity, OnUserEarnedRewardListener listener) { MobileAds.show(callback, listener); }
}
