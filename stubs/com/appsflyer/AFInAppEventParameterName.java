// Stand-in for AppsFlyer (com.appsflyer, served only as an .aar): the names of its standard event parameters.
package com.appsflyer;

public class AFInAppEventParameterName {
    public static final String CONTENT_ID = "af_content_id";
    public static final String PRICE = "af_price";
    public static final String CURRENCY = "af_currency";
    public static final String REVENUE = "af_revenue";
    public static final String CONTENT_TYPE = "af_content_type";
}
