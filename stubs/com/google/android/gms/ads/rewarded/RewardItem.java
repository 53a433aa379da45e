// Stand-in for Google Mobile Ads (com.google.android.gms.ads, served only as an .aar): the reward a rewarded ad gives.
package com.google.android.gms.ads.rewarded;

public class RewardItem {
    public String getType() { return "reward"; }
    public int getAmount() { return 1; }
}
