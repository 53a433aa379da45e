// Stand-in for AppsFlyer (com.appsflyer, served only as an .aar): the attribution SDK. It keeps what it was told: its
// start, the events logged, the purchases given to validate, the validator listener, the customer user id and the
// uninstall token.
package com.appsflyer;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class AppsFlyerLib {
    private static final AppsFlyerLib instance = new AppsFlyerLib();
    private final String uid = UUID.randomUUID().toString();
    public boolean started;
    public final List<Event> events = new ArrayList<>();
    public final List<String[]> validations = new ArrayList<>();
    public AppsFlyerInAppPurchaseValidatorListener validatorListener;
    public String customerUserId;
    public String uninstallToken;

    public static class Event {
        public final String name;
        public final Map<String, Object> values;

        Event(String name, Map<String, Object> values) {
            this.name = name;
            this.values = values;
        }
    }

    public static AppsFlyerLib getInstance() { return instance; }

    public void start(Context context) { started = true; }

    public String getSdkVersion() { return "stand-in"; }

    public String getAppsFlyerUID(Context context) { return uid; }

    public void setCustomerUserId(String id) { customerUserId = id; }

    public void updateServerUninstallToken(Context context, String token) { uninstallToken = token; }

    public void logEvent(Context context, String eventName, Map<String, Object> eventValues) {
        events.add(new Event(eventName, eventValues));
    }

    public void registerValidatorListener(Context context, AppsFlyerInAppPurchaseValidatorListener listener) {
        validatorListener = listener;
    }

    /**
     * Only records the arguments and drops additionalParameters; the validator listener is never
     * called here, while the real SDK reports each validation's outcome to it.
     */
    public void validateAndLogInAppPurchase(Context context, String publicKey, String signature, String purchaseData,
                                            String price, String currency, Map<String, String> additionalParameters) {
        validations.add(new String[] {publicKey, signature, purchaseData, price, currency});
    }
}
