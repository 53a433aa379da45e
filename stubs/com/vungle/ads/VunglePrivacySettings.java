// Stand-in for Vungle's privacy settings (com.vungle.ads, served only as an .aar): it keeps what it was told.
package com.vungle.ads;

public class VunglePrivacySettings {
    public static Boolean gdprStatus;
    public static String gdprMessageVersion;
    public static Boolean ccpaStatus;

    public static void setGDPRStatus(boolean optIn, String messageVersion) {
        gdprStatus = optIn;
        gdprMessageVersion = messageVersion;
    }

    public static void setCCPAStatus(boolean optIn) { ccpaStatus = optIn; }
}
