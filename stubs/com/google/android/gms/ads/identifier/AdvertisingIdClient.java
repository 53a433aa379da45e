// Stand-in for Google Play services' AdvertisingIdClient (served only as an .aar): the device's advertising id.
package com.google.android.gms.ads.identifier;

import android.content.Context;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;
import java.util.UUID;

public class AdvertisingIdClient {
    public static String id = UUID.randomUUID().toString();
    public static boolean limitAdTracking;

    /**
     * This stub has no thread check; the real call throws IllegalStateException when made on the
     * main thread.
     */
    public static Info getAdvertisingIdInfo(Context context) throws IOException, GooglePlayServicesNotAvailableException, GooglePlayServicesRepairableException {
        return new Info();
    }

    public static class Info {
        private final String infoId = id;
        private final boolean limited = limitAdTracking;

        public String getId() { return infoId; }
        public boolean isLimitAdTrackingEnabled() { return limited; }
    }
}
