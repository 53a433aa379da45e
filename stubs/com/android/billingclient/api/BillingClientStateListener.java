// Stand-in for Google Play Billing (com.android.billingclient.api, not served as a jar): the listener that BillingClient calls back.
package com.android.billingclient.api;

public interface BillingClientStateListener {
    void onBillingSetupFinished(BillingResult billingResult);
    void onBillingServiceDisconnected();
}
