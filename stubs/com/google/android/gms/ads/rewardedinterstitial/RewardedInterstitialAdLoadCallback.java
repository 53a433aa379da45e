// Stand-in for Google Mobile Ads (com.google.android.gms.ads, served only as an .aar): what a rewarded interstitial's load answers,
// under the method names the game's code writes.
package com.google.android.gms.ads.rewardedinterstitial;

import com.google.android.gms.ads.LoadAdError;

public abstract class RewardedInterstitialAdLoadCallback {
    public abstract void onRewardedInterstitialAdLoaded(RewardedInterstitialAd rewardedInterstitialAd);
    public abstract void onRewardedInterstitialAdFailedToLoad(LoadAdError loadAdError);
}
