/*
 * Shows a full-screen WebView over the given activity, lets the loaded page run in-app purchases
 * through a JavaScript bridge, and reports how the page was closed. Public calls and bridge
 * callbacks do little themselves: they post messages to a main-looper Handler. The Handler builds
 * the views, navigates, swaps the dimmed spinner overlay (_relLayout) for the page layout
 * (_linLayout) once loading finishes, and on CLOSE detaches everything and gives the stored result
 * and collected ids to the CompletionEvent. Requests whose exact URL is in a static cache filled
 * from native code are served from files. A dev host answers /dev/set and /dev/get requests with
 * "callback (json)" bodies.
 */
package com.bradero.ghsdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class WebViewController
{
    /**
     * Both locks are static, so they are shared by every controller. _mutex guards the static
     * cache fields and _closeButtonChangedByJs. _mutexView guards _url, _webViewDisplayed and
     * attaching or detaching the layouts.
     */
    private static final Object _mutex = new Object();
    private static final Object _mutexView = new Object();

    private Activity _activity;
    private LinearLayout _linLayout = null;
    private RelativeLayout _relLayout = null;
    private WebView _webView = null;
    private GhSdkJsInterface _jsInterface;
    private FloatingActionButton _closeButton = null;
    private Handler _handler = null;
    private CompletionEvent _completionEvent = null;
    /**
     * Holds name to value pairs that the page sends through setGlobalIdConfiguration. It is
     * emptied on each _navigate and passed to the completion callback on CLOSE. It is a
     * ConcurrentHashMap because bridge methods run on a WebView background thread, while CLOSE
     * reads it on the main thread.
     */
    private Map<String, String> _idsForGlobalId = new ConcurrentHashMap<>();
    private ProgressBar _spinner = null;
    /**
     * Becomes true once _linLayout is attached in HIDE_SPINNER. It stays false while only the
     * spinner overlay is up or nothing is shown.
     */
    private boolean _webViewDisplayed = false;
    /**
     * Target of the current navigation. CLOSE and _loadData set it to null, so a HIDE_SPINNER
     * still queued from an earlier page finish will not bring the page on screen.
     */
    private String _url = null;
    /**
     * Set when the page itself shows or hides the close button, so the delayed SHOW_CLOSE_BUTTON
     * does not override the page. navigate resets it.
     */
    private boolean _closeButtonChangedByJs = false;
    /**
     * Result delivered on CLOSE, with the keys status, code and msg. A null value means nothing
     * has been recorded yet, and _close() then falls back to kCancelled.
     */
    private Bundle _paywallResult = null;

    /**
     * Keyed by the exact request URL string. Each entry holds at least fileName, mimeType and
     * encoding, and the file name is resolved against _cachePath.
     */
    private static Map<String, JSONObject> _cacheData = new HashMap<>();
    private static String _cachePath = null;

    /**
     * Status values passed as the first argument of CompletionEvent.onFinished.
     */
    public static final int kSucceeded = 0;
    public static final int kCancelled = 1;
    public static final int kFailed = 2;

    // Messages for handler
    private static final int CREATE_WEBVIEW = 1;
    private static final int NAVIGATE = 2;
    private static final int CLOSE = 3;
    private static final int CHANGE_CLOSE_BUTTON = 4;
    private static final int LOAD_DATA = 5;
    /**
     * Posted 350 ms after a page finishes, unless that page was re-issued through loadUrl.
     */
    private static final int HIDE_SPINNER = 6;
    /**
     * Posted 6 s after the spinner overlay appears, and removed again when a page finishes first.
     */
    private static final int SHOW_CLOSE_BUTTON = 7;

    /**
     * Runs on the main thread from the CLOSE handler. It receives the status, the code, a message
     * (the product id on success, otherwise empty) and the live id map.
     */
    public interface CompletionEvent {
         void onFinished(int status, int code, String msg, Map<String, String> idMap);
    }

    /**
     * The Handler is bound to the main looper, so all view work runs on the UI thread whichever
     * thread calls in. CREATE_WEBVIEW is queued before any other message, so later NAVIGATE or
     * CLOSE messages from this Handler find the views already built.
     */
    public WebViewController(Activity activity) {
        _activity = activity;

        _handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                Bundle data;
                switch (msg.what) {
                    case CREATE_WEBVIEW:
                        _createWebView();
                        break;

                    case NAVIGATE:
                        data = (Bundle)msg.obj;
                        _navigate(data.getString("url"));
                        break;

                    case LOAD_DATA:
                        data = (Bundle)msg.obj;
                        _loadData(data.getString("data"));
                        break;

                    // Stops loading and detaches whichever layout is up. Which one that is depends
                    // on _webViewDisplayed: the page layout after HIDE_SPINNER, otherwise possibly
                    // the spinner overlay. Only after this does it notify the listener.
                    case CLOSE:
                        synchronized (_mutexView) {
                            _url = null;
                            _webView.stopLoading();

                            if (_webViewDisplayed) {
                                if (_linLayout.getParent() != null) {
                                    ((ViewGroup) _linLayout.getParent()).removeView(_linLayout);
                                }
                            } else {
                                if (_relLayout.getParent() != null) {
                                    ((ViewGroup) _relLayout.getParent()).removeView(_relLayout);
                                }
                            }
                            _closeButton.removeFromView();

                            _webViewDisplayed = false;
                        }

                        if (_completionEvent != null) {
                            // msg.obj is the _paywallResult bundle that _close attached.
                            Bundle resData = (Bundle) msg.obj;
                            _completionEvent.onFinished(resData.getInt("status"), resData.getInt("code"), resData.getString("msg"), _idsForGlobalId);
                        }
                        break;

                    case CHANGE_CLOSE_BUTTON:
                        data = (Bundle)msg.obj;
                        _changeCloseButton(data.getString("conf"));
                        break;

                    case HIDE_SPINNER:
                        synchronized (_mutexView) {
                            // A non-null _url means this page belongs to a navigation that is
                            // still active. clear() and CLOSE both null it, so a late HIDE_SPINNER
                            // leaves the screen alone.
                            if (!_webViewDisplayed && _url != null) {
                                if (_relLayout.getParent() != null) {
                                    ((ViewGroup) _relLayout.getParent()).removeView(_relLayout);
                                }

                                // The overlay is replaced by the page layout. The close button is
                                // detached and shown again after the layout is added.
                                _activity.addContentView(_linLayout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                                _closeButton.removeFromView();
                                _closeButton.showFloatingActionButton();
                                _webViewDisplayed = true;
                            }
                        }
                        break;

                    case SHOW_CLOSE_BUTTON:
                        synchronized (_mutex)
                        {
                            // Shows the button after the 6 s timeout unless the page has already
                            // decided its state.
                            if (!_closeButtonChangedByJs)
                                _changeCloseButton("show");
                        }
                        break;
                }
            }
        };
        _handler.sendMessage(_handler.obtainMessage(CREATE_WEBVIEW));
    }

    /**
     * Can be called from any thread. The per-navigation state is reset here on the caller's
     * thread, while the actual load happens later on the main thread.
     */
    public void navigate(String url, CompletionEvent completionEvent) {
        _completionEvent = completionEvent;
        _closeButtonChangedByJs = false;
        _paywallResult = null;
        Bundle bundle = new Bundle();
        bundle.putString("url", url);
        _handler.sendMessage(_handler.obtainMessage(NAVIGATE, bundle));
    }

    /**
     * Loads an empty black page. Because this goes through _loadData, _url becomes null and no
     * spinner swap follows.
     */
    public void clear() {
        Bundle bundle = new Bundle();
        bundle.putString("data", "<html><body style='background-color:black'></body></html>");
        _handler.sendMessage(_handler.obtainMessage(LOAD_DATA, bundle));
    }

    private void _initLayout() {
        // Builds the views only once. Later calls reuse them, so WebView settings and clients are
        // applied a single time per controller.
        if (_linLayout == null || _relLayout == null || _webView == null) {
            String appName = _getApplicationName();

            _webView = new WebView(_activity);

            _webView.getSettings().setLoadsImagesAutomatically(true);
            // JavaScript is required for the injected bradero helpers and the bridge to work.
            _webView.getSettings().setJavaScriptEnabled(true);
            // The HTTP cache is disabled, so reuse of resources comes only from the file cache in
            // shouldInterceptRequest.
            _webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
            _webView.getSettings().setMediaPlaybackRequiresUserGesture(false);
            _webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
            GhSdkWebViewClient gwvc = new GhSdkWebViewClient();
            gwvc.wvCtrl = this;
            _webView.setWebViewClient(gwvc);

            _jsInterface = new GhSdkJsInterface(this);
            // The bridge object appears to page scripts as window.bradero, and inject() later adds
            // helper functions onto it.
            _webView.addJavascriptInterface(_jsInterface, "bradero");

            _webView.setWebChromeClient(new GhSdkWebChromeClient(appName));
            _webView.setBackgroundColor(0xFF000000);

            _spinner = new ProgressBar(_activity, null, android.R.attr.progressBarStyleLarge);
            _spinner.setIndeterminate(true);
            _spinner.setVisibility(View.VISIBLE);

            // 100 by 100 pixels, centred in the overlay.
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(100, 100);
            params.addRule(RelativeLayout.CENTER_IN_PARENT);

            _relLayout = new RelativeLayout(_activity);
            _relLayout.setBackgroundColor(0xFF000000);
            // The overlay is semi-transparent black, so the activity stays faintly visible behind
            // the spinner.
            _relLayout.setAlpha(0.6f);
            _relLayout.addView(_spinner, params);
            // Swallow clicks so they do not reach the views below the overlay
            _relLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });

            _linLayout = new LinearLayout(_activity);
            _linLayout.setOrientation(LinearLayout.VERTICAL);
            _linLayout.setBackgroundColor(0xFF000000);
            _linLayout.addView(_webView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
    }

    /**
     * Runs on the main thread from CREATE_WEBVIEW. The close button is built here and attached to
     * the screen only by HIDE_SPINNER or SHOW_CLOSE_BUTTON.
     */
    private void _createWebView() {
        _initLayout();

        final WebViewController self = this;
        _closeButton = new FloatingActionButton.Builder(_activity)
                .withDrawable(_activity.getResources().getDrawable(R.drawable.ghsdk_abc_ic_clear_mtrl_alpha))
                .withButtonColor(0XFF000000)
                .withGravity(Gravity.TOP | Gravity.RIGHT)
                .withButtonSize(32)
                .withMargins(0, 20, 25, 0)
                .create();

        _closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps are ignored while the button is hidden. A visible tap closes with any
                // result recorded by unlock, otherwise with kCancelled.
                if (!_closeButton.isHidden()) {
                    self._close();
                }
            }
        });
    }

    /**
     * Runs on the main thread. The overlay is added only when the page is not already on screen
     * and the overlay is not attached, so navigating inside a displayed page shows no spinner and
     * arms no close-button timer.
     */
    private void _navigate(String url) {
        _url = url;
        _idsForGlobalId.clear();
        _webView.loadUrl(url);

        synchronized (_mutexView) {
            if (!_webViewDisplayed && _relLayout.getParent() == null) {
                // Show the spinner overlay while the page loads in the background.
                _activity.addContentView(_relLayout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                _handler.sendMessageDelayed(_handler.obtainMessage(SHOW_CLOSE_BUTTON), 6 * 1000);
            }
        }
    }

    /**
     * Nulls _url first, so the onPageFinished that this load triggers posts a HIDE_SPINNER that
     * does nothing.
     */
    private void _loadData(String data)
    {
        synchronized (_mutexView) {
            _url = null;
        }
        _webView.loadData(data, "text/html", "UTF-8");
    }

    /**
     * Overwrites any earlier result. unlock() calls this without closing, so a later closeWebview
     * or close-button tap reports kSucceeded with that product id.
     */
    private void _setUnlockConfiguration(int status, int code, String msg) {
        _paywallResult = new Bundle();
        _paywallResult.putInt("status", status);
        _paywallResult.putInt("code", code);
        _paywallResult.putString("msg", msg);
    }

    private void _close(int status, int code, String msg) {
        _setUnlockConfiguration(status, code, msg);
        _close();
    }

    /**
     * May run on a bridge thread, so it only records the default result and posts CLOSE. An unset
     * result becomes kCancelled with code 0 and an empty message.
     */
    private void _close() {
        if (_paywallResult == null)
            _setUnlockConfiguration(kCancelled, 0, "");

        _handler.sendMessage(_handler.obtainMessage(CLOSE, _paywallResult));
    }

    /**
     * Tries the label resource first. If that lookup throws, it falls back to the PackageManager
     * label, and if that fails too it returns an empty string. The result becomes the title of
     * JavaScript alert dialogs.
     */
    private String _getApplicationName() {
        String applicationName = "";
        try {
            int stringId = _activity.getApplicationInfo().labelRes;
            applicationName = _activity.getString(stringId);
        } catch (Exception e) {
            PackageManager packageManager = _activity.getPackageManager();
            try {
                ApplicationInfo applicationInfo = packageManager.getApplicationInfo(_activity.getApplicationInfo().packageName, 0);
                if (applicationInfo != null) {
                    applicationName = (String) packageManager.getApplicationLabel(applicationInfo);
                }
            } catch (Exception ignore) { }
        }
        return applicationName;
    }

    /**
     * Only "hide" and "show" have an effect; any other value is ignored, as is a call made before
     * the button exists.
     */
    private void _changeCloseButton(String conf)
    {
        if (_closeButton != null)
        {
            if (conf.equals("hide")) {
                _closeButton.hideFloatingActionButton();
            } else if (conf.equals("show")) {
                _closeButton.showFloatingActionButton();
            }
        }
    }
    /**
     * Wraps two native pointers in a CompletionEvent. On close it forwards status, code, message
     * and the id map, serialized as a JSON object string, to BradeRoSdkLib.WebViewOnClosed.
     */
    private void _navigateFromJni(final String url, final long closedPtr, final long contextPtr) {

        CompletionEvent completionEvent = new CompletionEvent() {
            @Override
            public void onFinished(int status, int code, String msg, Map<String, String> idMap) {
                BradeRoSdkLib.WebViewOnClosed(status, code, msg, (new JSONObject(idMap).toString()), closedPtr, contextPtr);
            }
        };
        navigate(url, completionEvent);
    }

    /**
     * Replaces the whole cache map with the entries of the "cache" array, keyed by each entry's
     * "url", so a later duplicate URL wins. If parsing throws partway, the entries read so far
     * stay and _cachePath keeps its old value.
     */
    private static void _syncCacheDataFromJni(String data, String cachePath)
    {
        synchronized (_mutex) {
            try {
                JSONObject obj = new JSONObject(data);
                JSONArray arr = obj.getJSONArray("cache");
                _cacheData.clear();
                for (int i = 0; i < arr.length(); i++) {
                    JSONObject o = arr.getJSONObject(i);
                    _cacheData.put(o.getString("url"), o);
                }
                _cachePath = cachePath;
            }

            catch (JSONException e)
            {
                Logger.error("webview", e);
            }
        }
    }

    private static WebViewController _createObjectFromJni() {
        return new WebViewController(Util.getMainActivity());
    }

    /**
     * Safe to call from any thread because the evaluation is posted to the main thread, where the
     * WebView lives. The script's return value is only logged.
     */
    public void runJavascript(final String jsCode)
    {
        _handler.post(new Runnable() {
            @Override
            public void run() {
                Logger.debug("webview/client", "evaluateJavascript: " + jsCode);
                _webView.evaluateJavascript(jsCode, new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String s) {
                        Logger.debug("webview/client", "evaluateJavascript - execution result: " + s);
                    }
                });
            }
        });
    }

    /**
     * Its annotated methods are called by page scripts on a WebView background thread, so each one
     * either posts to the Handler or touches only concurrent or locked state.
     */
    final class GhSdkJsInterface {
        private WebViewController _wvCtrl;

        GhSdkJsInterface(WebViewController wvCtrl) {
            _wvCtrl = wvCtrl;
        }

        @JavascriptInterface
        public void inject() {
            // Keeps the existing window.bradero object and adds purchase and getProductInfo
            // helpers. purchase stores a single callback, so a second purchase replaces the first
            // one's callback. getProductInfo files its callback under a random numeric id and
            // sends that id along with the request.
            runJavascript("if(!window.bradero) {     window.bradero = {}; }; bradero.jsApiVersion = '1.0'; bradero._purchaseComplete = function(error, data) {     bradero._purchaseComplete.callback(error, data); }; bradero._productInfoAvailable = function(callbackId, error, data) {     bradero._productInfoAvailable.callbackDict[callbackId](error, data); }; bradero.getProductInfo = function (id, callback) {     if (!id || !callback) {         throw bradero.error(           'bradero.getProductInfo requires a product id and a callback.'         );     };    var callbackId = parseInt(Math.random() * 9007199254740991);    bradero._productInfoAvailable.callbackDict[callbackId] = callback;     bradero._getProductInfo(JSON.stringify({id: id, callbackId: callbackId}));    return true; }; bradero.purchase = function (id, callback) {     if (!id || !callback) {         throw bradero.error(           'bradero.purchase requires a product id and a callback.'         );     };     bradero._purchaseComplete.callback = callback;     bradero._purchase(id); }; bradero._productInfoAvailable.callbackDict = {};");
        }

        @JavascriptInterface
        public void log(String message) {
            Logger.debug("webview/js", message);
        }

        @JavascriptInterface
        public String error(String message) {
            return "SDK_JS_ERROR: "+message;
        }

        /**
         * Blocks the calling bridge thread until the purchase listener fires, then answers through
         * _purchaseComplete(error, data). Error code 1 means an empty id, code 2 means the
         * purchase could not start or the wait was interrupted, and any other code comes from the
         * store result.
         */
        @JavascriptInterface
        public void _purchase(String id) {
            if (id == null || id.length() == 0) {
                JSONObject errorResponse = createJsonErrorResponse(1, "purchase(productId) expects a string parameter");
                runJavascript("window.bradero._purchaseComplete("+errorResponse.toString()+", null);");
                return;
            }

            final CountDownLatch doneSignal = new CountDownLatch(1);
            final InAppPurchase.IapResult result = new InAppPurchase.IapResult();
            boolean purchaseOK = InAppPurchase
                    .instance()
                    .purchaseProduct(id, new InAppPurchase.OnPurchaseFinishedListener() {
                        @Override
                        public void onPurchaseFinished(InAppPurchase.IapResult r) {
                            result.copy(r);
                            doneSignal.countDown();
                        }
                    });

            if (!purchaseOK) {
                JSONObject errorResponse = createJsonErrorResponse(2, "Purchase error");
                runJavascript("window.bradero._purchaseComplete("+errorResponse.toString()+", null);");
                return;
            }

            try {
                doneSignal.await();
            }
            catch (InterruptedException e) {
                Logger.error("webview", e);
                JSONObject errorResponse = createJsonErrorResponse(2, "Purchase error");
                runJavascript("window.bradero._purchaseComplete("+errorResponse.toString()+", null);");
                return;
            }

            if (!result.success) {
                JSONObject errorResponse = createJsonErrorResponse(result.errorCode, result.message);
                runJavascript("window.bradero._purchaseComplete("+errorResponse.toString()+", null);");
                return;
            }

            try {
                JSONObject purchaseJsonResponse = new JSONObject();
                // org.json drops a key whose value is put as null, so the page receives only
                // result and receipt, and error reads as undefined.
                purchaseJsonResponse.put("result", result.success);
                purchaseJsonResponse.put("receipt", result.token);
                purchaseJsonResponse.put("error", null);
                runJavascript("window.bradero._purchaseComplete(null, "+purchaseJsonResponse.toString()+");");
            }
            catch (JSONException e) {
                JSONObject jsonErrorResponse = createJsonErrorResponse(result.errorCode, result.message);
                runJavascript("window.bradero._purchaseComplete("+jsonErrorResponse.toString()+", null);");
            }
        }

        /**
         * The code is sent as a string, for example {"code":"2","description":"Purchase error"}. A
         * JSONException yields null.
         */
        private JSONObject createJsonErrorResponse(int errorCode, String errorDescription) {
            try {
                JSONObject errorResponse = new JSONObject();
                errorResponse.put("code", Integer.toString(errorCode));
                errorResponse.put("description", errorDescription);
                return errorResponse;
            }
            catch (JSONException e) {
                return null; // JSONException is unlikely to happen
            }
        }

        /**
         * getString converts a numeric callbackId to text. For example,
         * {"id":"gold","callbackId":123} calls back with '123', which still matches the numeric
         * key in the script's callback dictionary. If parsing fails before callbackId is read, the
         * reply carries 'null'.
         */
        @JavascriptInterface
        public void _getProductInfo(String json) {
            List<String> productIds;
            String productId = null;
            String callbackId = null;

            try {
                JSONObject productInfoRequestParameters = new JSONObject(json);
                productId = productInfoRequestParameters.getString("id");
                callbackId = productInfoRequestParameters.getString("callbackId");
                if (productId.length() == 0) {
                    throw new Exception("Missing product id parameter");
                }
            }
            catch (Exception e) {
                JSONObject errorResponse = createJsonErrorResponse(1, "getProductInfo(productId) expects an object containing the properties 'id' and 'callbackId'");
                runJavascript("window.bradero._productInfoAvailable('"+callbackId+"', "+errorResponse.toString()+", null);");
                return;
            }

            productIds = new ArrayList<>();
            productIds.add(productId);

            JSONArray productInformation = InAppPurchase.instance().getProductInformation(productIds);
            runJavascript("window.bradero._productInfoAvailable('"+callbackId+"', null, "+productInformation.toString()+");");
        }

        @JavascriptInterface
        public void cancel()
        {
            // Every closing bridge call goes through _close(status, code, msg), which overwrites
            // any result stored by unlock.
            _wvCtrl._close(kCancelled, 0, "");
        }

        @JavascriptInterface
        public void done(String pid)
        {
            _wvCtrl._close(kSucceeded, 0, pid);
        }

        @JavascriptInterface
        public void failed(int code)
        {
            _wvCtrl._close(kFailed, code, "");
        }

        @JavascriptInterface
        public void closeButton(String conf)
        {
            // The flag is set before the message is posted, so a SHOW_CLOSE_BUTTON already in the
            // queue will skip.
            Bundle bundle = new Bundle();
            bundle.putString("conf", conf);
            synchronized (_mutex)
            {
                _wvCtrl._closeButtonChangedByJs = true;
            }

           _wvCtrl._handler.sendMessage(_handler.obtainMessage(CHANGE_CLOSE_BUTTON, bundle));
        }

        @JavascriptInterface
        public void setGlobalIdConfiguration(String jsonIds)
        {
            try
            {
                // Expects an array of {name, value} objects; for example,
                // [{"name":"user","value":"42"}] stores user=42. Existing names are overwritten,
                // and entries before a malformed one are kept.
                JSONArray arr = new JSONArray(jsonIds);
                for (int i = 0; i < arr.length(); i++) {
                    JSONObject o = arr.getJSONObject(i);
                    _wvCtrl._idsForGlobalId.put(o.getString("name"), o.getString("value"));
                }
            }
            catch (JSONException ignore) { }
        }

        @JavascriptInterface
        public void unlock(String pid) {
            // Records success without closing; the page closes afterwards with closeWebview or the
            // close button.
            _wvCtrl._setUnlockConfiguration(kSucceeded, 0, pid);
        }

        @JavascriptInterface
        public void closeWebview() {
            _wvCtrl._close();
        }
    }

    private class GhSdkWebViewClient extends WebViewClient {
        public WebViewController wvCtrl = null;
        /**
         * Set when a navigation is re-issued through loadUrl and cleared when the next page
         * starts, so an onPageFinished arriving in between does not hide the spinner.
         */
        private boolean _isRedirected = false;

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            Logger.warn("webview", "onReceivedSslError: " + error.toString());
            // Any certificate error cancels the request, so such pages never load.
            handler.cancel();
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            _isRedirected = false;
            // Re-adds the bradero helpers on every page start, because each new document begins
            // without them.
            _jsInterface.inject();
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            if (!_isRedirected) {
                // The page finished within 6 s, so the pending fallback is dropped and the spinner
                // swap is scheduled instead.
                wvCtrl._handler.removeMessages(SHOW_CLOSE_BUTTON);
                wvCtrl._handler.sendMessageDelayed(_handler.obtainMessage(HIDE_SPINNER), (350));
            }
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            return _shouldOverrideUrlLoading(view, url);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            String url = request.getUrl().toString();
            return _shouldOverrideUrlLoading(view, url);
        }

        private boolean _shouldOverrideUrlLoading(WebView view, String url) {
            boolean forceOpenInDefaultBrowser = false;
            try {
                // java.net.URL rejects schemes it does not know, such as market: or tel:, so those
                // log an error here and are still routed out by the prefix check.
                URL urlObj = new URL(url);
                if (urlObj.getQuery() != null && urlObj.getQuery().contains("forceopenindefaultbrowser=yes")) {
                    forceOpenInDefaultBrowser = true;
                }
            }
            catch (MalformedURLException e) {
                Logger.error("webview", e);
            }
            if (url.startsWith("market://") || url.startsWith("vnd:youtube") || url.startsWith("tel:") || url.startsWith("mailto:") || url.startsWith("intent://") || forceOpenInDefaultBrowser) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(url));
                try {
                    _activity.startActivity(intent);
                }
                catch (ActivityNotFoundException e) {
                    Logger.error("webview", e);
                }
            } else {
                _isRedirected = true;
                view.loadUrl(url);
            }
            return true;
        }

        /**
         * Runs on a WebView background thread. Returning null lets the WebView fetch the request
         * normally. Dev-host paths other than /dev/set and /dev/get also fall through to null.
         */
        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            try {
                URL urlObj = new URL(url);
                if ((((urlObj.getProtocol().compareTo("http") == 0) ||
                      (urlObj.getProtocol().compareTo("https") == 0)) &&
                    (urlObj.getHost().compareTo("devhost.sdk.example") == 0))) {

                    // dev mode "api"
                    if (urlObj.getPath().startsWith("/dev/set")) {
                        return _devMode(Uri.parse(url), true);
                    }

                    if (urlObj.getPath().startsWith("/dev/get")) {
                        return _devMode(Uri.parse(url), false);
                    }
                } else {
                    synchronized (_mutex) {
                        try {
                            // The lookup is by the exact URL string, so any difference in the
                            // query or fragment misses the cache.
                            JSONObject cacheInfo = _cacheData.get(url);

                            if (cacheInfo != null)
                            {
                                String encoding = cacheInfo.getString("encoding");
                                String mimeType = cacheInfo.getString("mimeType");

                                File cacheFile = new File(_cachePath, cacheInfo.getString("fileName"));

                                if (cacheFile.exists()) {
                                    FileInputStream fis = new FileInputStream(cacheFile);

                                    // Reads the whole file into memory, with the file length cast
                                    // to int, using a single read call.
                                    byte[] bytes = new byte[(int) cacheFile.length()];

                                    try {
                                        fis.read(bytes);
                                    }
                                    finally {
                                        fis.close();
                                    }

                                    Logger.debug("webview", "Serving cached resource: " + url);

                                    return new WebResourceResponse(mimeType, encoding, new ByteArrayInputStream(bytes));
                                }
                            }
                        }
                        catch (JSONException e) {
                            Logger.error("webview", e);
                        }
                        catch (IOException e) {
                            Logger.error("webview", e);
                        }
                    }
                }
            }
            catch (MalformedURLException e) {
                Logger.error("webview", e);
            }

            return null;
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request)
        {
            String url = request.getUrl().toString();
            // Both overloads share one path, so the cache and the dev endpoints behave the same on
            // every API level.
            return shouldInterceptRequest(view, url);
        }

        private WebResourceResponse _createJsonResponse(int code, String response, String callback)
        {
            // Builds a body of the callback name, a space, and the JSON in parentheses; for
            // example, "cb" with {"result":true} becomes cb ({"result":true}). A missing callback
            // prints as null.
            String json = String.format("%s (%s)", callback, response);

            // @todo what is the code for?
            return new WebResourceResponse("application/json", "utf-8", new ByteArrayInputStream(json.getBytes(Charset.forName("UTF-8"))));
        }

        private WebResourceResponse _createErrorResponse(int code, String error, String callback)
        {
            // The message goes inside the JSON string as given; for example, "Missing 'action'
            // parameter" yields { "result": false, "message": "Missing 'action' parameter" }.
            return _createJsonResponse(code, String.format("{ \"result\": false, \"message\": \"%s\" }", error), callback);
        }

        private WebResourceResponse _productInformation(Uri uri)
        {
            List<String> productIds;
            final String callback = uri.getQueryParameter("callback");

            try {
                JSONArray arr = new JSONArray(uri.getQueryParameter("id"));

                if (arr.length() > 0) {
                    productIds = new ArrayList<>();
                    for (int i = 0; i < arr.length(); i++)
                        productIds.add(arr.getString(i));

                    JSONArray productInfo = InAppPurchase.instance().getProductInformation(productIds);

                    if (productInfo != null) {
                        String json = String.format("%s (%s)", callback, productInfo.toString());
                        return new WebResourceResponse("application/json", "utf-8", new ByteArrayInputStream(json.getBytes(Charset.forName("UTF-8"))));
                    }

                    return _createErrorResponse(500, "Inventory error", callback);
                }
                else
                {
                    return _createErrorResponse(422, "Missing 'ids' parameter", callback);
                }
            }
            catch (JSONException e)
            {
                Logger.error("webview", e.toString());

                return _createErrorResponse(422, "Not well-formed request", callback);
            }
        }

        private WebResourceResponse _purchaseProduct(Uri uri)
        {
            final String callback = uri.getQueryParameter("callback");
            final String id = uri.getQueryParameter("id");

            if ((id == null) || (id.length() == 0)) {
                return _createErrorResponse(422, "Missing 'id' parameter", callback);
            }

            final CountDownLatch doneSignal = new CountDownLatch(1);
            final InAppPurchase.IapResult result = new InAppPurchase.IapResult();
            boolean purchaseOK = InAppPurchase
                    .instance()
                    .purchaseProduct(id, new InAppPurchase.OnPurchaseFinishedListener() {
                    @Override
                    public void onPurchaseFinished(InAppPurchase.IapResult r) {
                        result.copy(r);
                        doneSignal.countDown();
                    }
                });

            if (!purchaseOK)
                return _createErrorResponse(500, "Purchase error", callback);

            try {
                doneSignal.await();
            }
            catch (InterruptedException e) {
                Logger.error("webview", e);

                return _createErrorResponse(500, "Purchase error", callback);
            }

            try {
                JSONObject purchaseJson = new JSONObject();
                purchaseJson.put("result", result.success);

               if (result.success) {
                    purchaseJson.put("receipt", result.token);
                    purchaseJson.put("error", null);
                } else {
                    JSONObject errorJson = new JSONObject();
                    errorJson.put("code", result.errorCode);
                    errorJson.put("description", result.message);

                    purchaseJson.put("receipt", "");
                    purchaseJson.put("error", errorJson);
                }

                String json = String.format("%s (%s)", callback, purchaseJson.toString());

                return new WebResourceResponse("application/json", "utf-8", new ByteArrayInputStream(json.getBytes(Charset.forName("UTF-8"))));
            }
            catch (JSONException e) {
                Logger.error("webview", e);

                return _createErrorResponse(500, "Purchase data error", callback);
            }
        }

        /**
         * enable distinguishes /dev/set from /dev/get, but only the cache action uses it. For
         * example, /dev/get?action=cache&callback=cb returns cb ([...cache entries...]), while
         * /dev/set?action=cache clears the native URL cache. The logs and purchases actions behave
         * the same on both paths.
         */
        private WebResourceResponse _devMode(Uri uri, boolean enable)
        {
            final String callback = uri.getQueryParameter("callback");
            final String action = uri.getQueryParameter("action");

            if ((action == null) || (action.length() == 0)) {
                return _createErrorResponse(422, "Missing 'action' parameter", callback);
            }

            if (action.equals("cache"))
            {
                if (enable)
                {
                    BradeRoSdkLib.UrlCacheManagerClear();

                    return _createJsonResponse(200, "{ \"result\": true }", callback);
                }

                // The lock keeps _syncCacheDataFromJni from replacing the map while its values are
                // copied.
                synchronized (_mutex) {
                    return _createJsonResponse(200, (new JSONArray(_cacheData.values())).toString(), callback);
                }
            }

            if (action.equals("logs"))
            {
                try {
                    JSONObject parameters = new JSONObject();
                    // Forwards every query parameter, including action and callback, as one JSON
                    // object of strings.
                    for (String k : uri.getQueryParameterNames())
                        parameters.put(k, uri.getQueryParameter(k));

                    return _createJsonResponse(200, BradeRoSdkLib.LoggerGetLogs(parameters.toString()), callback);
                }
                catch (JSONException e) {
                    return _createErrorResponse(500, "Error parsing query parameters", callback);
                }
            }

            if (action.equals("purchases"))
            {
                InAppPurchase.instance().resetPurchases();

                return _createJsonResponse(200,  "{ \"result\": true }", callback);
            }

            return _createErrorResponse(422, String.format("Unknown action %s", action), callback);
        }
    }

    /**
     * Replaces the WebView's default alert with a native dialog titled with the application name.
     */
    private class GhSdkWebChromeClient extends WebChromeClient {
        private String _title;

        public GhSdkWebChromeClient(String title) {
            super();
            this._title = title;
        }

        @Override
        public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
            AlertDialog.Builder builder = new AlertDialog.Builder(_activity);
            builder.setTitle(_title).setMessage(message).setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    result.confirm();
                }
            }).setCancelable(false).create().show();
            // Returning true tells the WebView that the alert is handled here.
            return true;
        }
    }
}
