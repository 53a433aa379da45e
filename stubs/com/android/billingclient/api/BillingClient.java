// Stand-in for Google Play Billing's BillingClient (com.android.billingclient.api, not served as a jar).
// It answers unpaid: the store holds no products and no purchases, and a billing flow ends without payment
// (USER_CANCELED, no purchase), unless a test's own call has put products or purchases in the store, named the
// purchase that the next flow pays with, or made the setup fail. Listeners are called back at once, on the
// caller's thread; only a flow's result comes later, through the main looper, as it does after the store's screen.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BillingClient {
    public static final class BillingResponseCode {
        public static final int SERVICE_DISCONNECTED = -1;
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int ITEM_UNAVAILABLE = 4;
        public static final int ERROR = 6;
        public static final int ITEM_ALREADY_OWNED = 7;
        public static final int ITEM_NOT_OWNED = 8;
    }

    public static final class SkuType {
        public static final String INAPP = "inapp";
        public static final String SUBS = "subs";
    }

    public static final class ConnectionState {
        public static final int DISCONNECTED = 0;
        public static final int CONNECTED = 2;
        public static final int CLOSED = 3;
    }

    // The device's store, shared by every client; only a test's own call changes it.
    public static final List<SkuDetails> products = new ArrayList<>();
    public static final List<Purchase> purchases = new ArrayList<>();
    public static Purchase nextFlowPays;
    public static int setupResponse = BillingResponseCode.OK;

    public static void reset() {
        products.clear();
        purchases.clear();
        nextFlowPays = null;
        setupResponse = BillingResponseCode.OK;
    }

    private final PurchasesUpdatedListener listener;
    private BillingClientStateListener stateListener;
    private int state = ConnectionState.DISCONNECTED;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    /**
     * The context is ignored here, while the real builder keeps it to bind to the Play Store's
     * billing service.
     */
    public static Builder newBuilder(Context context) { return new Builder(); }

    public static class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) { this.listener = listener; return this; }
        /**
         * Does nothing in this stub; the real builder's build throws IllegalArgumentException
         * unless pending purchases were enabled.
         */
        public Builder enablePendingPurchases() { return this; }
        /**
         * Builds here even when no listener was set, while the real builder throws
         * IllegalArgumentException without one.
         */
        public BillingClient build() { return new BillingClient(listener); }
    }

    public void startConnection(BillingClientStateListener stateListener) {
        this.stateListener = stateListener;
        state = setupResponse == BillingResponseCode.OK ? ConnectionState.CONNECTED : ConnectionState.DISCONNECTED;
        stateListener.onBillingSetupFinished(result(setupResponse));
    }

    // The store's service went away, as it does when Play Store updates or is killed.
    public void disconnect() {
        state = ConnectionState.DISCONNECTED;
        stateListener.onBillingServiceDisconnected();
    }

    public void endConnection() { state = ConnectionState.CLOSED; }

    public int getConnectionState() { return state; }

    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener listener) {
        if (state != ConnectionState.CONNECTED) {
            listener.onSkuDetailsResponse(result(BillingResponseCode.SERVICE_DISCONNECTED), null);
            return;
        }
        List<SkuDetails> found = new ArrayList<>();
        for (SkuDetails details : products) {
            if (params.skus.contains(details.getSku()) && details.getType().equals(params.skuType)) {
                found.add(details);
            }
        }
        listener.onSkuDetailsResponse(result(BillingResponseCode.OK), found);
    }

    public void queryPurchasesAsync(String skuType, PurchasesResponseListener listener) {
        if (state != ConnectionState.CONNECTED) {
            listener.onQueryPurchasesResponse(result(BillingResponseCode.SERVICE_DISCONNECTED), Collections.emptyList());
            return;
        }
        List<Purchase> found = new ArrayList<>();
        for (Purchase purchase : purchases) {
            if (typeOf(purchase).equals(skuType)) {
                found.add(purchase);
            }
        }
        listener.onQueryPurchasesResponse(result(BillingResponseCode.OK), found);
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (state != ConnectionState.CONNECTED) {
            return result(BillingResponseCode.SERVICE_DISCONNECTED);
        }
        final Purchase paid = nextFlowPays;
        nextFlowPays = null;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (paid == null) {
                listener.onPurchasesUpdated(result(BillingResponseCode.USER_CANCELED), null);
            } else {
                purchases.add(paid);
                listener.onPurchasesUpdated(result(BillingResponseCode.OK), Collections.singletonList(paid));
            }
        });
        return result(BillingResponseCode.OK);
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener listener) {
        Purchase purchase = owned(params.purchaseToken);
        if (purchase != null) {
            purchases.remove(purchase);
        }
        listener.onConsumeResponse(resultFor(purchase), params.purchaseToken);
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener listener) {
        Purchase purchase = owned(params.purchaseToken);
        if (purchase != null) {
            purchase.acknowledged = true;
        }
        listener.onAcknowledgePurchaseResponse(resultFor(purchase));
    }

    // The store's purchase with that token, when connected.
    private Purchase owned(String purchaseToken) {
        return state == ConnectionState.CONNECTED ? find(purchaseToken) : null;
    }

    private BillingResult resultFor(Purchase owned) {
        if (state != ConnectionState.CONNECTED) {
            return result(BillingResponseCode.SERVICE_DISCONNECTED);
        }
        return result(owned != null ? BillingResponseCode.OK : BillingResponseCode.ITEM_NOT_OWNED);
    }

    private static Purchase find(String purchaseToken) {
        for (Purchase purchase : purchases) {
            if (purchase.getPurchaseToken().equals(purchaseToken)) {
                return purchase;
            }
        }
        return null;
    }

    private static String typeOf(Purchase purchase) {
        for (SkuDetails details : products) {
            if (purchase.getSkus().contains(details.getSku())) {
                return details.getType();
            }
        }
        // A purchase whose skus match no product in the store counts as in-app here, so a
        // subscriptions query never returns it.
        return SkuType.INAPP;
    }

    private static BillingResult result(int code) {
        // The debug message is made up in this stub: empty for OK, otherwise "billing response "
        // and the code, e.g. "billing response 8"; the real library's text comes from the store.
        return BillingResult.newBuilder().setResponseCode(code).setDebugMessage(code == BillingResponseCode.OK ? "" : "billing response " + code).build();
    }
}
