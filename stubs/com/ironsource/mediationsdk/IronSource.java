// Stand-in for IronSource mediation (com.ironsource.mediationsdk, served only as an .aar): it keeps what it was told.
package com.ironsource.mediationsdk;

import android.app.Activity;

public class IronSource {
    public static boolean paused;
    public static String userId;
    public static Boolean consent;

    public static void onPause(Activity activity) { paused = true; }
    public static void onResume(Activity activity) { paused = false; }
    public static void setUserId(String id) { userId = id; }
    public static void setConsent(boolean given) { consent = given; }
}
