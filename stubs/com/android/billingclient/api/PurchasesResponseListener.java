// Stand-in for Google Play Billing (com.android.billingclient.api, not served as a jar): the listener that BillingClient calls back.
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesResponseListener {
    void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases);
}
