// Stand-in for Google Play Billing (com.android.billingclient.api, not served as a jar): a product read from the
// store's JSON (productId, type, price, price_amount_micros, price_currency_code, title, description).
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

public class SkuDetails {
    private final JSONObject json;

    public SkuDetails(String originalJson) throws JSONException {
        json = new JSONObject(originalJson);
    }

    public String getSku() { return json.optString("productId"); }
    public String getType() { return json.optString("type", BillingClient.SkuType.INAPP); }
    public String getPrice() { return json.optString("price"); }
    public long getPriceAmountMicros() { return json.optLong("price_amount_micros"); }
    public String getPriceCurrencyCode() { return json.optString("price_currency_code"); }
    public String getTitle() { return json.optString("title"); }
    public String getDescription() { return json.optString("description"); }

    @Override
    public String toString() { return "SkuDetails: " + json; }
}
