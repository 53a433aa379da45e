// Stand-in for Google Mobile Ads (com.google.android.gms.ads, served only as an .aar): what a rewarded ad's load answers.
package com.google.android.gms.ads.rewarded;

import com.google.android.gms.ads.LoadAdError;

public abstract class RewardedAdLoadCallback {
    public void onAdLoaded(RewardedAd rewardedAd) {}
    public void onAdFailedToLoad(LoadAdError loadAdError) {}
}
