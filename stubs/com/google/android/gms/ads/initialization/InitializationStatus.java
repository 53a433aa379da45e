// Stand-in for Google Mobile Ads (com.google.android.gms.ads, served only as an .aar): the state of each ad adapter once the SDK started;
// the stand-in has its own adapter only.
package com.google.android.gms.ads.initialization;

import java.util.HashMap;
import java.util.Map;

public class InitializationStatus {
    public Map<String, AdapterStatus> getAdapterStatusMap() {
        Map<String, AdapterStatus> map = new HashMap<>();
        map.put("com.google.android.gms.ads.MobileAds", new AdapterStatus());
        return map;
    }
}
