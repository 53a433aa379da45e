/*
 * Checks in-app purchases through GameActivity and GHActivity: buying, finishing by consume or
 * acknowledge, restoring owned items, fetching prices and handing pending purchases to the engine.
 * setUp lists two products priced in micros, and most tests call ndkGameInitialized first, since
 * that connects billing; before it, buys and restores end without results.
 */
package com.bradero;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.appsflyer.AppsFlyerLib;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class PurchasesTest {
    /**
     * Saved so tearDown can restore the default locale after a test changes it.
     */
    private final Locale locale = Locale.getDefault();
    private GameActivity activity;

    @Before
    public void setUp() {
        Game.reset();
        activity = Game.start().get();
        // Prices are micros: 1994999 is 1.994999 EUR and 4990000 is 4.99 EUR, the values the
        // engine later receives.
        BillingClient.products.add(Store.product("gems_100", 1994999, "EUR"));
        BillingClient.products.add(Store.product("no_ads", 4990000, "EUR"));
    }

    @After
    public void tearDown() {
        Locale.setDefault(locale);
    }

    private void buy(String sku) {
        GHActivity.inAppPurchaseBuy(sku, 0, true);
        // Idling runs the queued purchase flow before the caller's checks.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void paidPurchaseEndsInTheEngineAndIsValidatedWithAppsFlyer() {
        activity.ndkGameInitialized();
        Purchase paid = Store.purchase("gems_100", "token-1");
        BillingClient.nextFlowPays = paid;
        Engine.consumable = true;

        buy("gems_100");

        AppsFlyerLib.Event checkout = AppsFlyerLib.getInstance().events.get(0);
        assertEquals("af_initiated_checkout", checkout.name);
        assertEquals(Collections.singletonMap("af_content_id", "gems_100"), checkout.values);
        assertEquals("[nativeIsSkuConsumable(gems_100)]", Engine.named("nativeIsSkuConsumable").toString());
        // Against the unpaid case below, the first two flags swap and the sku and token are filled
        // in.
        assertEquals("[nativeEndIAP(true,false,gems_100,token-1,false)]", Engine.named("nativeEndIAP").toString());
        assertTrue(activity.getSharedPreferences("Test", Context.MODE_PRIVATE).getBoolean("gems_100", false));
        // The validation gets the app's public key, the fixed string unsigned, the purchase JSON,
        // the price with two decimals (1.99 from 1.994999) and its currency.
        assertArrayEquals(new String[] {activity.getBase64EncodedPublicKey(), "unsigned", paid.getOriginalJson(), "1.99", "EUR"},
                AppsFlyerLib.getInstance().validations.get(0));
    }

    @Test
    public void unpaidFlowEndsCancelledWithoutToken() {
        activity.ndkGameInitialized();
        buy("gems_100");
        // With no paying flow, the call ends with an empty sku and a null token, and nothing is
        // validated.
        assertEquals("[nativeEndIAP(false,true,,null,false)]", Engine.named("nativeEndIAP").toString());
        assertTrue(AppsFlyerLib.getInstance().validations.isEmpty());
    }

    @Test
    public void unknownProductOrBillingErrorLaunchesNothingAndEndsThePurchase() {
        BillingClient.nextFlowPays = Store.purchase("gems_100", "token-2");
        // Before ndkGameInitialized the buy fails although a paying flow is set, and after it an
        // unknown sku fails too; each attempt still logs a checkout event, so two events.
        buy("gems_100");
        activity.ndkGameInitialized();
        buy("unknown_sku");

        assertEquals("[nativeEndIAP(false,false,gems_100,null,false), nativeEndIAP(false,false,unknown_sku,null,false)]", Engine.named("nativeEndIAP").toString());
        assertTrue(BillingClient.purchases.isEmpty());
        assertEquals(2, AppsFlyerLib.getInstance().events.size());
    }

    @Test
    public void finishConsumesAConsumableAndAcknowledgesOtherwise() {
        activity.ndkGameInitialized();
        Purchase gems = Store.purchase("gems_100", "token-3");
        Purchase noAds = Store.purchase("no_ads", "token-4");
        BillingClient.purchases.addAll(Arrays.asList(gems, noAds));

        GHActivity.inAppPurchaseFinish("gems_100", "token-3", true);
        GHActivity.inAppPurchaseFinish("no_ads", "token-4", false);

        // Consuming removes gems_100 from the owned list; no_ads stays but is acknowledged.
        assertEquals(Collections.singletonList(noAds), BillingClient.purchases);
        assertTrue(noAds.isAcknowledged());
    }

    @Test
    public void restoreHandsOwnedItemsThenEnds() {
        activity.ndkGameInitialized();
        BillingClient.purchases.add(Store.purchase("no_ads", "token-5"));
        BillingClient.purchases.add(Store.purchase("gems_100", "token-6", 4, false, null));

        GameActivity.restoreIAP();

        // Only no_ads reaches nativeCreateIAP; the gems_100 purchase built with the longer
        // Store.purchase form is left out.
        assertEquals("[nativeCreateIAP(no_ads,token-5,true)]", Engine.named("nativeCreateIAP").toString());
        assertEquals("[nativeEndRestore(true,false)]", Engine.named("nativeEndRestore").toString());
    }

    @Test
    public void restoreEndsWithoutItemsOnBillingErrorAndFailsOnException() {
        BillingClient.purchases.add(Store.purchase("no_ads", "token-7"));
        GameActivity.restoreIAP();
        assertTrue(Engine.named("nativeCreateIAP").isEmpty());
        // Before billing connects, restore reports nothing at all, not even an end.
        assertTrue(Engine.named("nativeEndRestore").isEmpty());

        activity.mBillingClient = null;
        GameActivity.restoreIAP();
        // With the billing client null, restore still ends, with false.
        assertEquals("[nativeEndRestore(false,false)]", Engine.named("nativeEndRestore").toString());
    }

    @Test
    public void pricesReachTheEngineOrIapNotReady() {
        ArrayList<String> skus = new ArrayList<>(Arrays.asList("gems_100", "no_ads"));
        GameActivity.inAppPurchaseRefreshInventory(skus);
        assertEquals("[nativeEndPurchaseInfo(iap_not_ready)]", Engine.named("nativeEndPurchaseInfo").toString());

        // Clears the recorded calls so the asserts below see only the second refresh.
        Engine.reset();
        activity.ndkGameInitialized();
        GameActivity.inAppPurchaseRefreshInventory(skus);
        // The expected arguments show the sku, a price string, the currency, title, description
        // and the micros over one million.
        assertEquals("[nativeAddPurchaseInfo(gems_100,EUR 1.994999,EUR,gems_100 title,gems_100 description,1.994999), "
                + "nativeAddPurchaseInfo(no_ads,EUR 4.99,EUR,no_ads title,no_ads description,4.99)]", Engine.named("nativeAddPurchaseInfo").toString());
        assertEquals("[nativeEndPurchaseInfo(success)]", Engine.named("nativeEndPurchaseInfo").toString());
    }

    @Test
    public void priceIsFormattedInTheDeviceLocaleWithTheCurrency() {
        Locale.setDefault(Locale.US);
        // In the US locale a known currency code prints with its symbol, an unknown code gives the
        // dollar format, and the whole number 3 prints without decimals.
        assertEquals("€1.99", GameActivity.priceToString("EUR", 1.99));
        assertEquals("$3", GameActivity.priceToString("not-a-currency", 3));
    }

    @Test
    public void pendingPurchasesAtConnectionReachTheEngineWhenItNeedsThem() {
        BillingClient.purchases.add(Store.purchase("no_ads", "token-8"));
        Engine.needsProcessing = true;

        activity.ndkGameInitialized();

        // A purchase owned before connection is handed over at connection, once
        // Engine.needsProcessing says the engine wants it, with false as its last flag where a
        // restore passes true.
        assertEquals("[nativeCreateIAP(no_ads,token-8,false)]", Engine.named("nativeCreateIAP").toString());
        assertFalse(Engine.named("nativePurchaseNeedsProcessing").isEmpty());
    }
}
