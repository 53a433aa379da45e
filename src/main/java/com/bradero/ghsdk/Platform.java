/*
 * Reports the platform name and the device advertising id, read through Google Play services.
 */
package com.bradero.ghsdk;

import android.app.Activity;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

class Platform {
    /**
     * Returns an empty string when there is no main activity or the lookup throws; the lookup
     * blocks and throws on the main thread, which here ends in an empty result.
     */
    public static String getAdId() {
        String result = "";
        Activity activity = Util.getMainActivity();
        if(activity != null) {
            try {
                AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(activity.getApplicationContext());
                result = adInfo.getId();
            } catch (Exception e) {
                Logger.error("platform", e);
            }
        }
        return result;
    }

    public static String getPlatform(){
        return "ANDROID";
    }
}
