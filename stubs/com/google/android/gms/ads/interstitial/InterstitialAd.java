// Stand-in for Google Mobile Ads (com.google.android.gms.ads, served only as an .aar): an interstitial ad, loaded from the stand-in's ad
// server in MobileAds.
package com.google.android.gms.ads.interstitial;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;

public class InterstitialAd {
    private FullScreenContentCallback callback;

    public static void load(Context context, String adUnitId, AdRequest request, InterstitialAdLoadCallback loadCallback) {
        LoadAdError error = MobileAds.load(adUnitId);
        if (error != null) {
            loadCallback.onAdFailedToLoad(error);
        } else {
            loadCallback.onAdLoaded(new InterstitialAd());
        }
    }

    public void setFullScreenContentCallback(FullScreenContentCallback callback) { this.callback = callback; }

    public void show(Activity activity) { MobileAds.show(callback, null); }
}
