// Stand-in for Fyber's InneractiveAdManager (com.fyber.inneractive.sdk.external, served only as an .aar): it keeps what it was told.
package com.fyber.inneractive.sdk.external;

public class InneractiveAdManager {
    public static Boolean gdprConsent;
    public static String gdprConsentString;
    public static String usPrivacyString;

    public static void setGdprConsent(boolean consent) { gdprConsent = consent; }
    public static void setGdprConsentString(String value) { gdprConsentString = value; }
    public static void setUSPrivacyString(String value) { usPrivacyString = value; }
}
