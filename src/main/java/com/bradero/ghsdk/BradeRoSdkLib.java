/*
 * Declares the native functions the Java layer calls to push logging, connectivity, web view,
 * developer mode and purchase events into the native library. The library is loaded in a static
 * initializer, so it is in place before the first native call through this class.
 */
package com.bradero.ghsdk;

class BradeRoSdkLib {
    static {
        initialize();
    }

    public static native void UrlCacheManagerClear();

    public static native void WebViewOnClosed(int webView, int counter, String url, String data,
                                       long callback, long callbackParam);

    public static native void ReachabilityUpdateStatus(int status);

    public static native int LoggerGetLogLevel();

    public static native String LoggerGetLogs(String filter);

    public static native void LoggerSetLogLevel(int logLevel);

    public static native void LoggerLog(int logLevel, String tag, String message);

    public static native void DevModeEnable();

    public static native void DevModeOnGestureRecognized(long gesture);

    /**
     * Each callback and callbackParam pair is an opaque value received from native code and passed
     * back unchanged so the native side can route the event; the price is in major currency units.
     */
    public static native void InAppPurchaseOnPurchaseStarted(long callback, long callbackParam,
                                                      String productId, double price, String currencyCode);

    public static native void InAppPurchaseOnPurchaseSucceeded(long callback, long callbackParam,
                                                        String productId, double price, String currencyCode, String receiptId);

    public static native void InAppPurchaseOnPurchaseFailed(long callback, long callbackParam,
                                                     String productId, double price, String currencyCode, int error);

    public static native void InAppPurchaseOnProductRestored(long callback, long callbackParam,
                                                      String productId, double price, String currencyCode, String receiptId);

    public static native void InAppPurchaseOnRestoreCompleted(long callback, long callbackParam);

    public static native void InAppPurchaseOnRestoreFailed(long callback, long callbackParam, int error);

    public static native void InAppPurchasePurchasedProductCallback(long callback, long callbackParam,
                                                             boolean success, int errorCode, String errorMessage);

    /**
     * Other classes also call this directly; System.loadLibrary ignores repeat loads of the same
     * library name, so calling it again after the static initializer changes nothing.
     */
    static void initialize()
    {
        System.loadLibrary("gamehousesdk");
    }
}
