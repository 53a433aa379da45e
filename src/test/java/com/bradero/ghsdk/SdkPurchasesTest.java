/*
 * Drives the SDK's in-app purchase flow through BillingClient, whose static product and purchase
 * lists are seeded before start(). start() initializes the SDK with the Store public key and
 * registers an engine event handler through the JNI entry point with the handles 11 and 22. It
 * then idles the main looper, so setup and the restore of owned purchases have finished. Tests
 * check the engine calls recorded by Engine, BillingClient's static purchase list, and the
 * JNI-facing methods called by name through Jni.call.
 */
package com.bradero.ghsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.bradero.Engine;
import com.bradero.Game;
import com.bradero.GameActivity;
import com.bradero.Store;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class SdkPurchasesTest {
    /**
     * An RSA pair unrelated to the store's key, generated only on the first setUp and reused
     * afterwards because the field is static. It signs purchases that must fail verification.
     */
    private static KeyPair otherKeys;
    private GameActivity activity;

    @Before
    public void setUp() throws Exception {
        if (otherKeys == null) {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            otherKeys = generator.generateKeyPair();
        }
        Game.reset();
        activity = Game.start().get();
        // Prices are given in micros: 1990000 becomes 1.99 in the events and product JSON below.
        BillingClient.products.add(Store.product("gems_100", 1990000, "EUR"));
        // vip is seeded as a "subs" product, while gems_100 takes the default type.
        BillingClient.products.add(Store.product("vip", "subs", 4990000, "EUR"));
    }

    private void start() {
        BradeRoSdk.sdkInitialize(activity, Store.publicKey());
        // 11 and 22 come back as the first two arguments of every purchase event.
        Jni.call(InAppPurchase.class, null, "_setInAppPurchaseEventHandlerFromJNI", 11L, 22L);
        // Runs the work posted to the main looper, so billing setup and the restore are done
        // before a test asserts.
        ShadowLooper.idleMainLooper();
    }

    /**
     * Gathers the recorded engine calls under any of these purchase event names; tests read the
     * result by position, so they rely on the order in which calls were recorded.
     */
    private static List<String> events() {
        return Engine.named("InAppPurchaseOnPurchaseStarted", "InAppPurchaseOnPurchaseSucceeded", "InAppPurchaseOnPurchaseFailed",
                "InAppPurchaseOnProductRestored", "InAppPurchaseOnRestoreCompleted", "InAppPurchaseOnRestoreFailed", "InAppPurchasePurchasedProductCallback");
    }

    @Test
    public void ownedPurchasesWithAGoodSignatureAreRestoredAndAcknowledged() {
        Purchase gems = Store.signed("gems_100", "token-good");
        Purchase vip = Store.signed("vip", "token-vip");
        // Signed with otherKeys instead of the store key, so its signature does not match
        // Store.publicKey().
        Purchase forged = Store.purchase("gems_100", "token-forged", 0, false, otherKeys.getPrivate());
        BillingClient.purchases.addAll(Arrays.asList(gems, vip, forged));

        start();

        List<String> events = events();
        // There are three events: the two well-signed purchases restored, then restore completed.
        // The forged purchase produces no event.
        assertEquals(3, events.size());
        assertTrue(events.contains("InAppPurchaseOnProductRestored(11,22,gems_100,1.99,EUR,token-good)"));
        assertTrue(events.contains("InAppPurchaseOnProductRestored(11,22,vip,4.99,EUR,token-vip)"));
        // Only the completion's position is fixed; the two restores may come in either order and
        // are checked with contains.
        assertEquals("InAppPurchaseOnRestoreCompleted(11,22)", events.get(2));
        assertTrue(gems.isAcknowledged());
        assertFalse(forged.isAcknowledged());
        assertEquals(true, Jni.call(InAppPurchase.class, null, "_isReadyFromJNI"));
        assertEquals("EUR", Jni.call(InAppPurchase.class, null, "_getStoreCurrencyFromJNI"));
    }

    @Test
    public void resetConsumesThePaidPurchasesAndLeavesThePendingOne() {
        // Signed with the store key, yet the test name calls it pending, and the reset must leave
        // it in place; gems_500 is not a seeded product.
        Purchase pending = Store.purchase("gems_500", "tok-c3", 4, false, Store.keys().getPrivate());
        BillingClient.purchases.addAll(Arrays.asList(Store.signed("gems_100", "tok-c1"), Store.signed("vip", "tok-c2"), pending));
        start();

        // The call returns 0 at once, and the consumes finish only when the looper is idled next.
        assertEquals(0, Jni.call(InAppPurchase.class, null, "_resetPurchasesFromJNI"));
        ShadowLooper.idleMainLooper();
        // Afterwards only the pending purchase remains. Both paid ones are removed, including the
        // subscription vip.
        assertEquals(Arrays.asList(pending), BillingClient.purchases);
    }

    @Test
    public void failedSetupReportsRestoreFailed() {
        // A setup response of 3 makes billing setup fail, so _isReadyFromJNI reports false.
        BillingClient.setupResponse = 3;
        start();
        assertEquals(false, Jni.call(InAppPurchase.class, null, "_isReadyFromJNI"));
        // A refresh while not ready still returns 0; the failure arrives as an event after the
        // looper runs.
        assertEquals(0, Jni.call(InAppPurchase.class, null, "_refreshInventoryFromJNI"));
        ShadowLooper.idleMainLooper();
        // The restore-failed event is the only purchase event recorded, from start-up and refresh
        // together.
        assertEquals("[InAppPurchaseOnRestoreFailed(11,22,268435456)]", events().toString());
    }

    @Test
    public void productInformationAsJson() throws Exception {
        start();
        // The input is a JSON array of product ids. Unknown ids are left out of the products array
        // rather than raising an error, so error stays "".
        JSONObject info = new JSONObject((String) Jni.call(InAppPurchase.class, null, "_getProductInformationFromJNI", "[\"gems_100\",\"unknown\"]"));
        assertEquals("", info.getString("error"));
        JSONArray products = info.getJSONArray("products");
        assertEquals(1, products.length());
        JSONObject gems = products.getJSONObject(0);
        assertEquals("gems_100", gems.getString("id"));
        assertEquals("gems_100 title", gems.getString("title"));
        assertEquals("gems_100 description", gems.getString("description"));
        // localizedPrice joins the currency code and the amount with a space, and price is micros
        // over a million (1990000 gives 1.99).
        assertEquals("EUR 1.99", gems.getString("localizedPrice"));
        assertEquals(1.99, gems.getDouble("price"), 1e-9);
        assertEquals("EUR", gems.getString("currencyCode"));
        // Input that is not JSON gives an object holding only an error string.
        assertEquals("{\"error\":\"IAP error\"}", Jni.call(InAppPurchase.class, null, "_getProductInformationFromJNI", "not json"));
    }

    @Test
    public void paidPurchaseReportsStartedThenSucceededWithTheToken() {
        start();
        // Clearing the start-up calls makes index 0 the purchase's first event.
        Engine.calls.clear();
        BillingClient.nextFlowPays = Store.signed("gems_100", "token-new");
        List<InAppPurchase.IapResult> results = new ArrayList<>();

        // purchaseProduct returns true once the flow is launched, and the callback gets its
        // IapResult only after the looper runs.
        assertTrue(InAppPurchase.instance().purchaseProduct("gems_100", results::add));
        ShadowLooper.idleMainLooper();

        assertEquals("token-new", results.get(0).token);
        assertTrue(results.get(0).success);
        List<String> events = events();
        assertEquals("InAppPurchaseOnPurchaseStarted(11,22,gems_100,1.99,EUR)", events.get(0));
        assertEquals("InAppPurchaseOnPurchaseSucceeded(11,22,gems_100,1.99,EUR,token-new)", events.get(1));
        // The paid purchase raises a changed flag that stays true until
        // _resetPurchasesChangedFromJNI clears it.
        assertEquals(true, Jni.call(InAppPurchase.class, null, "_purchasesChangedFromJNI"));
        Jni.call(InAppPurchase.class, null, "_resetPurchasesChangedFromJNI");
        assertEquals(false, Jni.call(InAppPurchase.class, null, "_purchasesChangedFromJNI"));
    }

    @Test
    public void unpaidPurchaseReportsFailedWithTheCode() {
        start();
        Engine.calls.clear();
        // No nextFlowPays is set here, and the flow ends with USER_CANCELED.
        List<InAppPurchase.IapResult> results = new ArrayList<>();
        InAppPurchase.instance().purchaseProduct("gems_100", results::add);
        ShadowLooper.idleMainLooper();

        assertFalse(results.get(0).success);
        assertEquals(BillingClient.BillingResponseCode.USER_CANCELED, results.get(0).errorCode);
        // The failed event, at index 1 after the started one, carries an empty id and currency, a
        // price of 0.0 and 1 as its last argument.
        assertEquals("InAppPurchaseOnPurchaseFailed(11,22,,0.0,,1)", events().get(1));
    }

    @Test
    public void unknownProductOrSdkNotReadyAnswersAtOnceWithoutFlow() {
        BillingClient.setupResponse = 3;
        start();
        BillingClient.nextFlowPays = Store.signed("gems_100", "token-x");
        // After a failed setup, purchaseProduct returns false at once, even for a seeded product.
        assertFalse(InAppPurchase.instance().purchaseProduct("gems_100", r -> { }));

        BillingClient.setupResponse = BillingClient.BillingResponseCode.OK;
        // After Game.reset, gems_100 is seeded again and the SDK is restarted with an OK setup.
        Game.reset();
        BillingClient.products.add(Store.product("gems_100", 1990000, "EUR"));
        BillingClient.nextFlowPays = Store.signed("gems_100", "token-y");
        start();
        // An id outside the seeded products is refused by both the Java entry and the JNI entry.
        assertFalse(InAppPurchase.instance().purchaseProduct("unknown", r -> { }));
        assertEquals(false, Jni.call(InAppPurchase.class, null, "_purchaseProductFromJNI", "unknown", 5L, 6L));
        ShadowLooper.idleMainLooper();
        // No flow ran: the queued purchase was never bought, and no started event was recorded.
        assertTrue(BillingClient.purchases.isEmpty());
        assertTrue(Engine.named("InAppPurchaseOnPurchaseStarted").isEmpty());
    }

    @Test
    public void purchaseFromTheEngineCallsItsCallbackWithTheResult() {
        start();
        BillingClient.nextFlowPays = Store.signed("gems_100", "token-jni");
        // The JNI entry takes the product id and two callback handles, 5 and 6, and returns true
        // once the flow starts.
        assertEquals(true, Jni.call(InAppPurchase.class, null, "_purchaseProductFromJNI", "gems_100", 5L, 6L));
        ShadowLooper.idleMainLooper();
        // After the looper runs, the callback receives the handles, success true, code 0 and an
        // empty last argument.
        assertEquals("[InAppPurchasePurchasedProductCallback(5,6,true,0,)]", Engine.named("InAppPurchasePurchasedProductCallback").toString());
    }
}
