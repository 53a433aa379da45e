/*
 * Implements t.c by merging incoming string pairs into a shared attribution map, saving that map
 * as JSON through a weakly held Context, then passing it to AppsFlyerLib; the string-only callback
 * saves the map unchanged before calling onAttributionFailure.
 */
package com.appsflyer;

import android.content.Context;

import java.lang.ref.WeakReference;
import java.util.Map;

import org.json.JSONObject;

final class AppsFlyerLibClosure
implements t.c {
    private AppsFlyerLib appsFlyer;
    private Map attributionData;
    /**
     * A weak reference does not keep the Context from being collected, so each save must check for
     * null.
     */
    private WeakReference contextRef;

    AppsFlyerLibClosure(AppsFlyerLib appsFlyerLib, Map map, WeakReference weakReference) {
        this.appsFlyer = appsFlyerLib;
        this.attributionData = map;
        this.contextRef = weakReference;
    }

    @Override
    public final void ˊ(Map<String, String> map) {
        for (String key : map.keySet()) {
            // Incoming values overwrite existing keys; the map is the caller's own instance, so
            // the merge is visible outside this class.
            this.attributionData.put(key, map.get(key));
        }
        this.cacheAttributionData(this.attributionData);
        AppsFlyerLib.access$56200(this.attributionData);
    }

    @Override
    public final void ˏ(String string) {
        // When ॱˊ is null, nothing is saved or reported.
        if (AppsFlyerLib.ॱˊ != null) {
            this.cacheAttributionData(this.attributionData);
            AppsFlyerLib.ॱˊ.onAttributionFailure(string);
        }
    }

    // Stores the attribution data as JSON under "deeplinkAttribution" while the context is still alive
    private void cacheAttributionData(Map<String, String> map) {
        Context context = (Context)this.contextRef.get();
        if (context != null) {
            JSONObject jSONObject = new JSONObject(map);
            AppsFlyerLib.access$30600(context, "deeplinkAttribution", jSONObject.toString());
        }
    }
}
