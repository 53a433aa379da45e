// Stand-in for AppLovin's privacy settings (com.applovin.sdk, served only as an .aar): it keeps what it was told.
package com.applovin.sdk;

import android.content.Context;

public class AppLovinPrivacySettings {
    public static Boolean hasUserConsent;
    public static Boolean ageRestricted;
    public static Boolean doNotSell;

    public static void setHasUserConsent(boolean consent, Context context) { hasUserConsent = consent; }
    public static void setIsAgeRestrictedUser(boolean restricted, Context context) { ageRestricted = restricted; }
    public static void setDoNotSell(boolean value, Context context) { doNotSell = value; }
}
