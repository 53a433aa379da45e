// Stand-in for AppsFlyer (com.appsflyer, served only as an .aar): the names of its standard events.
package com.appsflyer;

public class AFInAppEventType {
    public static final String INITIATED_CHECKOUT = "af_initiated_checkout";
    public static final String PURCHASE = "af_purchase";
}
