/*
 * Checks the ghsdk AppsFlyer wrapper: purchase validation, and event logging under AppsFlyer's
 * parameter names. setUp starts the game and initializes BradeRoSdk with an empty key. It then
 * clears the static _listenerRegistered flag and the library's validator listener, because both
 * outlive a test and the listener test needs a first registration. lastEvent asserts the name of
 * the newest recorded event and returns its values, so each step checks only what it just logged.
 */
package com.bradero.ghsdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import com.appsflyer.AppsFlyerInAppPurchaseValidatorListener;
import com.appsflyer.AppsFlyerLib;
import com.bradero.Game;
import com.bradero.GameActivity;

import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppsFlyerTrackingTest {
    private final AppsFlyerLib appsFlyer = AppsFlyerLib.getInstance();
    private GameActivity activity;

    @Before
    public void setUp() throws Exception {
        Game.reset();
        activity = Game.start().get();
        BradeRoSdk.sdkInitialize(activity, "");
        Game.setStatic(AppsFlyer.class, "_listenerRegistered", false);
        appsFlyer.validatorListener = null;
    }

    private Map<String, Object> lastEvent(String name) {
        AppsFlyerLib.Event event = appsFlyer.events.get(appsFlyer.events.size() - 1);
        assertEquals(name, event.name);
        return event.values;
    }

    @Test
    public void validationRegistersTheListenerOnceAndPassesThePurchaseOn() {
        // There are two validations with different arguments. Each is recorded in order exactly as
        // passed, and the listener set by the first must be the same object after the second.
        AppsFlyer.validateAndTrackInAppPurchase(activity, "key", "sig", "{\"p\":1}", "1.99", "EUR");
        AppsFlyerInAppPurchaseValidatorListener listener = appsFlyer.validatorListener;
        assertNotNull(listener);
        // A failure callback between the two calls must not lead to a new listener being
        // registered.
        listener.onValidateInAppFailure("refused");
        AppsFlyer.validateAndTrackInAppPurchase(activity, "key", "sig2", "{\"p\":2}", "2.99", "USD");

        assertSame(listener, appsFlyer.validatorListener);
        assertArrayEquals(new String[] {"key", "sig", "{\"p\":1}", "1.99", "EUR"}, appsFlyer.validations.get(0));
        assertArrayEquals(new String[] {"key", "sig2", "{\"p\":2}", "2.99", "USD"}, appsFlyer.validations.get(1));
    }

    @Test
    public void eventsAreLoggedWithAppsFlyersParameterNames() {
        AppsFlyer.trackInitiatedCheckout("gems_100", 1.99, "EUR");
        Map<String, Object> checkout = lastEvent("af_initiated_checkout");
        assertEquals("gems_100", checkout.get("af_content_id"));
        // Numbers keep their types: 1.99 stays a Double, 504 and 2 stay Integers, and 4000L stays
        // a Long, as the equality checks against boxed values require. The URL and the message of
        // the backend error are not checked.
        assertEquals(1.99, checkout.get("af_price"));
        assertEquals("EUR", checkout.get("af_currency"));

        AppsFlyer.trackPurchase("gems_100", 1.99, "EUR", "gems");
        Map<String, Object> purchase = lastEvent("af_purchase");
        assertEquals(1.99, purchase.get("af_revenue"));
        assertEquals("gems", purchase.get("af_content_type"));
        assertEquals("gems_100", purchase.get("af_content_id"));
        assertEquals("EUR", purchase.get("af_currency"));

        AppsFlyer.trackBackendError("iap", "https://api.example/x", "timeout", 504, 2, 4000L);
        Map<String, Object> error = lastEvent("ghsdk_backend_error");
        assertEquals("iap", error.get("module"));
        assertEquals(504, error.get("last_http_code"));
        assertEquals(2, error.get("next_retry_number"));
        assertEquals(4000L, error.get("next_retry_wait_ms"));

        Map<String, Object> data = new HashMap<>();
        data.put("level", 4);
        AppsFlyer.trackEvent("level_up", data);
        // A custom event is logged under its own name with its map unchanged.
        assertEquals(data, lastEvent("level_up"));
    }
}
