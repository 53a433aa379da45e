// Stand-in for AppsFlyer (com.appsflyer, served only as an .aar): the listener of a purchase's validation.
package com.appsflyer;

public interface AppsFlyerInAppPurchaseValidatorListener {
    void onValidateInApp();
    void onValidateInAppFailure(String error);
}
