// Stand-in for Google Mobile Ads (com.google.android.gms.ads, served only as an .aar): the SDK's start, which ends
// through the main looper, and the plain ad server that the
// ad classes share: every load gives a blank ad, and a shown ad shows, rewards (rewarded kinds) and is dismissed,
// unless a test's call has made the next load fail with a code or the next show fail.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.ads.rewarded.RewardItem;

import java.util.ArrayList;
import java.util.List;

public class MobileAds {
    public static boolean initialized;
    public static final List<String> loads = new ArrayList<>();
    public static int failNextLoad = -1;
    public static boolean failNextShow;

    public static void initialize(Context context, OnInitializationCompleteListener listener) {
        initialized = true;
        new Handler(Looper.getMainLooper()).post(() -> listener.onInitializationComplete(new InitializationStatus()));
    }

    // For the ad classes: counts the load of that unit and gives its error, if a test asked for one.
    public static LoadAdError load(String adUnitId) {
        loads.add(adUnitId);
        int code = failNextLoad;
        failNextLoad = -1;
        return code < 0 ? null : new LoadAdError(code, "Load failed with code " + code);
    }

    // For the ad classes: shows an ad to its end.
    public static void show(FullScreenContentCallback callback, OnUserEarnedRewardListener rewardListener) {
        if (failNextShow) {
            failNextShow = false;
            callback.onAdFailedToShowFullScreenContent(new AdError(0, "Ad failed to show"));
            return;
        }
        callback.onAdShowedFullScreenContent();
        if (rewardListener != null) {
            rewardListener.onUserEarnedReward(new RewardItem());
        }
        callback.onAdDismissedFullScreenContent();
    }
}
