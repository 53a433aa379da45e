/*
 * Records every call the app makes into native code as a string such as
 * "nativeOnMessageBoxResult(100,0)". Robolectric shadows replace the native methods of GHActivity,
 * HttpRequest and BradeRoSdkLib. Tests read the record with named, filtered but in call order, and
 * set consumable, needsProcessing, keyHandled and logs to choose what the native side returns. GL
 * events queued on a GLSurfaceView run at once on the caller's thread, so engine work needs no GL
 * thread.
 */
package com.bradero;

import android.content.res.AssetManager;
import android.opengl.GLSurfaceView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowGLSurfaceView;

/** What reaches the native engine: shadows of the classes that declare its native methods record each call. */
public class Engine {
    /**
     * A synchronized list, because calls may be recorded from threads other than the test's while
     * it reads them.
     */
    public static final List<String> calls = Collections.synchronizedList(new ArrayList<>());
    /**
     * Values returned by nativeIsSkuConsumable, nativePurchaseNeedsProcessing and
     * nativeDispatchKeyEvent; reset sets all three back to false.
     */
    public static boolean consumable;
    public static boolean needsProcessing;
    public static boolean keyHandled;

    public static void reset() {
        calls.clear();
        consumable = false;
        needsProcessing = false;
        keyHandled = false;
    }

    static void record(String name, Object... args) {
        StringBuilder call = new StringBuilder(name).append('(');
        for (int i = 0; i < args.length; i++) {
            // Arguments are joined by commas with no spaces, a null argument prints as "null", and
            // byte arrays are decoded with the default charset so that response bodies compare as
            // text.
            call.append(i > 0 ? "," : "").append(args[i] instanceof byte[] ? new String((byte[]) args[i]) : args[i]);
        }
        calls.add(call.append(')').toString());
    }

    /** The calls made so far to the methods named, in their order. */
    public static List<String> named(String... names) {
        List<String> found = new ArrayList<>();
        // Iterating a synchronized list must hold its lock, or a concurrent record could throw
        // ConcurrentModificationException.
        synchronized (calls) {
            for (String call : calls) {
                for (String name : names) {
                    // Matching the name plus "(" keeps a name from matching a longer name that
                    // begins with it; a name passed twice adds each of its calls twice.
                    if (call.startsWith(name + "(")) {
                        found.add(call);
                    }
                }
            }
        }
        return found;
    }

    @Implements(GHActivity.class)
    public static class ShadowGHActivity extends ShadowActivity {
        @Implementation protected static void nativeOnCreate(AssetManager assetManager) { record("nativeOnCreate"); }
        /**
         * Returns keyHandled, so a test decides whether the engine consumed the key.
         */
        @Implementation protected static boolean nativeDispatchKeyEvent(int action, int keyCode) { record("nativeDispatchKeyEvent", action, keyCode); return keyHandled; }
        @Implementation protected static void nativeOnFirebaseFetchDone() { record("nativeOnFirebaseFetchDone"); }
        @Implementation protected static void nativeRewardBasedVideoAdDidClose() { record("nativeRewardBasedVideoAdDidClose"); }
        @Implementation protected static void nativeInterstitialAdDidClose() { record("nativeInterstitialAdDidClose"); }
        @Implementation protected static void nativeSendPushMessage(String key, String value) { record("nativeSendPushMessage", key, value); }
        @Implementation protected static void nativeOnRewardFromRewardedVideo() { record("nativeOnRewardFromRewardedVideo"); }
        @Implementation protected static void nativeOnMessageBoxResult(long ptr, int button) { record("nativeOnMessageBoxResult", ptr, button); }
        @Implementation protected static void nativeAddPurchaseInfo(String sku, String title, String desc, String priceString, String purchaseToken, double price) { record("nativeAddPurchaseInfo", sku, title, desc, priceString, purchaseToken, price); }
        @Implementation protected static void nativeCreateIAP(String sku, String title, boolean consumable) { record("nativeCreateIAP", sku, title, consumable); }
        @Implementation protected static void nativeEndPurchaseInfo(String sku) { record("nativeEndPurchaseInfo", sku); }
        @Implementation protected static void nativeEndRestore(boolean success, boolean cancelled) { record("nativeEndRestore", success, cancelled); }
        @Implementation protected static boolean nativePurchaseNeedsProcessing(String sku) { record("nativePurchaseNeedsProcessing", sku); return needsProcessing; }
        @Implementation protected static boolean nativeIsSkuConsumable(String sku) { record("nativeIsSkuConsumable", sku); return consumable; }
        @Implementation protected static void nativeSetPaths(String path) { record("nativeSetPaths", path); }
        @Implementation protected static void nativeLoadAllAdTypes() { record("nativeLoadAllAdTypes"); }
        @Implementation protected static void nativeEndIAP(boolean success, boolean cancelled, String sku, String token, boolean owned) { record("nativeEndIAP", success, cancelled, sku, token, owned); }
    }

    /** The engine's GL thread: an event queued for it runs at once, on the thread that queued it. */
    @Implements(GLSurfaceView.class)
    public static class ShadowGLThread extends ShadowGLSurfaceView {
        /**
         * Running the event synchronously means whatever the engine does in it has already
         * happened when queueEvent returns.
         */
        @Implementation protected void queueEvent(Runnable event) { event.run(); }
    }

    @Implements(HttpRequest.class)
    public static class ShadowHttpRequest {
        /**
         * The body goes through record's byte-array branch, so the call is recorded with the
         * response text.
         */
        @Implementation protected static void nativeReceiveData(long ptr, int code, byte[] data) { record("nativeReceiveData", ptr, code, data); }
    }

    @Implements(className = "com.bradero.ghsdk.BradeRoSdkLib")
    public static class ShadowBradeRoSdkLib {
        /**
         * The JSON text that LoggerGetLogs returns; it starts as an empty array, and tests can
         * replace it.
         */
        public static String logs = "[]";

        @Implementation protected static void UrlCacheManagerClear() { record("UrlCacheManagerClear"); }
        @Implementation protected static void WebViewOnClosed(int status, int code, String msg, String ids, long callback, long param) { record("WebViewOnClosed", status, code, msg, ids, callback, param); }
        @Implementation protected static void ReachabilityUpdateStatus(int status) { record("ReachabilityUpdateStatus", status); }
        @Implementation protected static String LoggerGetLogs(String filter) { record("LoggerGetLogs", filter); return logs; }
        @Implementation protected static void LoggerSetLogLevel(int level) { record("LoggerSetLogLevel", level); }
        @Implementation protected static void LoggerLog(int level, String tag, String message) { record("LoggerLog", level, tag, message); }
        @Implementation protected static void DevModeEnable() { record("DevModeEnable"); }
        @Implementation protected static void DevModeOnGestureRecognized(long callback) { record("DevModeOnGestureRecognized", callback); }
        @Implementation protected static void InAppPurchaseOnPurchaseStarted(long cb, long param, String id, double price, String currency) { record("InAppPurchaseOnPurchaseStarted", cb, param, id, price, currency); }
        @Implementation protected static void InAppPurchaseOnPurchaseSucceeded(long cb, long param, String id, double price, String currency, String receipt) { record("InAppPurchaseOnPurchaseSucceeded", cb, param, id, price, currency, receipt); }
        @Implementation protected static void InAppPurchaseOnPurchaseFailed(long cb, long param, String id, double price, String currency, int error) { record("InAppPurchaseOnPurchaseFailed", cb, param, id, price, currency, error); }
        @Implementation protected static void InAppPurchaseOnProductRestored(long cb, long param, String id, double price, String currency, String receipt) { record("InAppPurchaseOnProductRestored", cb, param, id, price, currency, receipt); }
        @Implementation protected static void InAppPurchaseOnRestoreCompleted(long cb, long param) { record("InAppPurchaseOnRestoreCompleted", cb, param); }
        @Implementation protected static void InAppPurchaseOnRestoreFailed(long cb, long param, int error) { record("InAppPurchaseOnRestoreFailed", cb, param, error); }
        @Implementation protected static void InAppPurchasePurchasedProductCallback(long cb, long param, boolean success, int code, String message) { record("InAppPurchasePurchasedProductCallback", cb, param, success, code, message); }
    }
}
