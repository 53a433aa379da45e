/*
 * Tests WebViewController, the SDK's web paywall, by calling its JNI entry points reflectively and
 * driving its WebView's clients and JavaScript interface. setUp creates a controller through
 * _createObjectFromJni, and field() reads its private views. Tests navigate, finish loading and
 * let the page end the view, then check the WebViewOnClosed calls the engine receives. Others
 * cover product info and purchases answered through evaluated JavaScript, a file cache and a dev
 * host served by shouldInterceptRequest, outside links, and alerts. Most steps idle the main
 * looper before asserting, so that work the controller posted to the main thread has run.
 */
package com.bradero.ghsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.android.billingclient.api.BillingClient;
import com.bradero.Engine;
import com.bradero.Game;
import com.bradero.GameActivity;
import com.bradero.Store;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class PaywallTest {
    private static final String PAGE = "https://paywall.example/offer";
    private GameActivity activity;
    private WebViewController controller;
    private WebView webView;

    @Before
    public void setUp() {
        Game.reset();
        activity = Game.start().get();
        BradeRoSdk.sdkInitialize(activity, "");
        // _createObjectFromJni is static, hence the null target, and the looper is idled before
        // the private _webView is read.
        controller = (WebViewController) Jni.call(WebViewController.class, null, "_createObjectFromJni");
        ShadowLooper.idleMainLooper();
        webView = field("_webView");
    }

    @SuppressWarnings("unchecked")
    private <T> T field(String name) {
        // Game.get reads the controller's private field by name. Because of the unchecked cast, a
        // wrong type only fails where the result is assigned.
        return (T) Game.get(WebViewController.class, controller, name);
    }

    private WebViewController.GhSdkJsInterface page() {
        // The page talks to the SDK through the object registered under the JavaScript name
        // bradero, the same name the answers call as window.bradero.
        return (WebViewController.GhSdkJsInterface) shadowOf(webView).getJavascriptInterface("bradero");
    }

    private WebViewClient client() {
        return shadowOf(webView).getWebViewClient();
    }

    private void navigateAndFinishLoading() {
        // 77 and 88 are passed with the navigation and come back as the last two values of every
        // WebViewOnClosed call.
        Jni.call(WebViewController.class, controller, "_navigateFromJni", PAGE, 77L, 88L);
        ShadowLooper.idleMainLooper();
        client().onPageFinished(webView, PAGE);
        // Finishing the load starts the swap from spinner to page, which the first test shows is
        // complete within these 350 ms.
        ShadowLooper.idleMainLooper(350, java.util.concurrent.TimeUnit.MILLISECONDS);
    }

    private static String body(WebResourceResponse response) throws Exception {
        return new String(response.getData().readAllBytes(), StandardCharsets.UTF_8);
    }

    @Test
    public void navigateShowsTheSpinnerThenThePageWithItsCloseButton() {
        Jni.call(WebViewController.class, controller, "_navigateFromJni", PAGE, 77L, 88L);
        ShadowLooper.idleMainLooper();
        View spinnerOverlay = field("_relLayout");
        View pageLayout = field("_linLayout");
        FloatingActionButton close = field("_closeButton");
        // Navigating a second time keeps the views captured after the first call, and those are
        // the views checked below.
        Jni.call(WebViewController.class, controller, "_navigateFromJni", PAGE, 77L, 88L);
        ShadowLooper.idleMainLooper();
        assertEquals(PAGE, shadowOf(webView).getLastLoadedUrl());
        assertNotNull(spinnerOverlay.getParent());
        // Until the page reports it has finished, the spinner overlay stays attached and the close
        // button stays hidden.
        assertTrue(close.isHidden());

        client().onPageFinished(webView, PAGE);
        ShadowLooper.idleMainLooper(350, java.util.concurrent.TimeUnit.MILLISECONDS);
        assertNull(spinnerOverlay.getParent());
        assertNotNull(pageLayout.getParent());
        assertFalse(close.isHidden());
        assertNotNull(close.getParent());
        assertEquals("Close", close.getContentDescription());

        close.performClick();
        ShadowLooper.idleMainLooper();
        assertNull(pageLayout.getParent());
        assertNull(close.getParent());
        // The close button ends the view the same way cancel() from the page does: 1, 0, an empty
        // id and an empty object, then 77 and 88.
        assertEquals("[WebViewOnClosed(1,0,,{},77,88)]", Engine.named("WebViewOnClosed").toString());
    }

    @Test
    public void closeButtonShowsAnywayAfterSixSeconds() {
        Jni.call(WebViewController.class, controller, "_navigateFromJni", PAGE, 77L, 88L);
        ShadowLooper.idleMainLooper();
        FloatingActionButton close = field("_closeButton");
        // The load never finishes here. The button is still hidden at 5999 ms and shown at 6000
        // ms.
        ShadowLooper.idleMainLooper(5999, java.util.concurrent.TimeUnit.MILLISECONDS);
        assertTrue(close.isHidden());
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.MILLISECONDS);
        assertFalse(close.isHidden());
    }

    @Test
    public void pageEndsTheViewWithItsStatusCodeMessageAndIds() {
        // There is one entry per navigate, load and end cycle. done after setGlobalIdConfiguration
        // gives 0 with the product id, and the name/value list turned into {"gid":"g-1"}.
        // failed(5) gives 2 with code 5, and cancel() and a bare closeWebview() give 1. unlock
        // followed by closeWebview reports like done, with pid-2. The {} in later cycles shows
        // that the global id setting doesn't carry over to the next navigation.
        String[] expected = {
            "WebViewOnClosed(0,0,pid-1,{\"gid\":\"g-1\"},77,88)",
            "WebViewOnClosed(2,5,,{},77,88)",
            "WebViewOnClosed(1,0,,{},77,88)",
            "WebViewOnClosed(0,0,pid-2,{},77,88)",
            "WebViewOnClosed(1,0,,{},77,88)",
        };
        for (int i = 0; i < expected.length; i++) {
            navigateAndFinishLoading();
            switch (i) {
                case 0: page().setGlobalIdConfiguration("[{\"name\":\"gid\",\"value\":\"g-1\"}]"); page().done("pid-1"); break;
                case 1: page().failed(5); break;
                case 2: page().cancel(); break;
                case 3: page().unlock("pid-2"); page().closeWebview(); break;
                default: page().closeWebview(); break;
            }
            ShadowLooper.idleMainLooper();
            // The same controller and engine list serve all five cycles, so index i holds this
            // cycle's call.
            assertEquals(expected[i], Engine.named("WebViewOnClosed").get(i));
        }
    }

    @Test
    public void pageHidesAndShowsTheCloseButton() {
        navigateAndFinishLoading();
        FloatingActionButton close = field("_closeButton");
        page().closeButton("hide");
        ShadowLooper.idleMainLooper();
        assertTrue(close.isHidden());
        // Clicking the button while the page has it hidden must not close the view.
        close.performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(Engine.named("WebViewOnClosed").isEmpty());

        page().closeButton("show");
        ShadowLooper.idleMainLooper();
        assertFalse(close.isHidden());
    }

    @Test
    public void productInfoAnswersThroughJavascriptOrWithTheErrorForAMissingId() {
        BillingClient.products.add(Store.product("gems_100", 1990000, "EUR"));
        // The product is in the billing client before the SDK is initialized again, this time with
        // the store's public key.
        BradeRoSdk.sdkInitialize(activity, Store.publicKey());
        navigateAndFinishLoading();

        // Requests are JSON with id and callbackId. The answer calls back with that callbackId, a
        // null error and an array of products.
        page()._getProductInfo("{\"id\":\"gems_100\",\"callbackId\":\"9\"}");
        ShadowLooper.idleMainLooper();
        String js = shadowOf(webView).getLastEvaluatedJavascript();
        assertTrue(js, js.startsWith("window.bradero._productInfoAvailable('9', null, [{"));
        assertTrue(js, js.contains("\"id\":\"gems_100\""));

        // An empty id is answered with error code 1 and a null product list, still under
        // callbackId 10.
        page()._getProductInfo("{\"id\":\"\",\"callbackId\":\"10\"}");
        ShadowLooper.idleMainLooper();
        assertEquals("window.bradero._productInfoAvailable('10', {\"code\":\"1\",\"description\":\"getProductInfo(productId) expects an object containing the properties 'id' and 'callbackId'\"}, null);",
                shadowOf(webView).getLastEvaluatedJavascript());
    }

    @Test
    public void purchaseAnswersThroughJavascript() throws Exception {
        BillingClient.products.add(Store.product("gems_100", 1990000, "EUR"));
        BradeRoSdk.sdkInitialize(activity, Store.publicKey());
        // The next billing flow completes with this signed purchase, so token-js becomes the
        // receipt.
        BillingClient.nextFlowPays = Store.signed("gems_100", "token-js");
        navigateAndFinishLoading();

        // An empty product id is refused with error code 1 and a null result.
        page()._purchase("");
        ShadowLooper.idleMainLooper();
        assertEquals("window.bradero._purchaseComplete({\"code\":\"1\",\"description\":\"purchase(productId) expects a string parameter\"}, null);",
                shadowOf(webView).getLastEvaluatedJavascript());

        // _purchase runs on its own thread, as WebView calls interface methods off the main
        // thread. Game.await polls until that thread has ended and the success answer has been
        // evaluated.
        Thread javascript = new Thread(() -> page()._purchase("gems_100"));
        javascript.start();
        Game.await(() -> !javascript.isAlive() && shadowOf(webView).getLastEvaluatedJavascript().contains("_purchaseComplete(null"));
        assertEquals("window.bradero._purchaseComplete(null, {\"result\":true,\"receipt\":\"token-js\"});", shadowOf(webView).getLastEvaluatedJavascript());
    }

    @Test
    public void cachedUrlIsServedFromItsFile() throws Exception {
        File dir = Files.createTempDirectory("cache").toFile();
        Files.write(new File(dir, "logo.png").toPath(), "png-bytes".getBytes(StandardCharsets.UTF_8));
        // This is a static entry point. The JSON lists one URL with its mime type and the file in
        // dir that holds its bytes.
        Jni.call(WebViewController.class, null, "_syncCacheDataFromJni",
                "{\"cache\":[{\"url\":\"https://cdn.example/logo.png\",\"encoding\":\"binary\",\"mimeType\":\"image/png\",\"fileName\":\"logo.png\"}]}", dir.getPath());

        WebResourceResponse cached = client().shouldInterceptRequest(webView, "https://cdn.example/logo.png");
        assertEquals("image/png", cached.getMimeType());
        assertEquals("png-bytes", body(cached));
        // A URL that is not in the cache gets null, which leaves the WebView to load it itself.
        assertNull(client().shouldInterceptRequest(webView, "https://cdn.example/other.png"));
    }

    @Test
    public void devHostAnswersCacheLogsAndPurchasesAndErrors() throws Exception {
        // Answers are JSONP, with the callback name wrapping the result. action=cache with set
        // calls UrlCacheManagerClear once, and with get it lists the synced entries. logs forwards
        // the level to LoggerGetLogs and returns an empty list here. An unknown or missing action
        // returns result false with a message.
        Jni.call(WebViewController.class, null, "_syncCacheDataFromJni", "{\"cache\":[{\"url\":\"u\",\"fileName\":\"f\"}]}", "/tmp");
        String dev = "http://devhost.sdk.example/dev/";

        assertEquals("cb ({ \"result\": true })", body(client().shouldInterceptRequest(webView, dev + "set?action=cache&callback=cb")));
        assertEquals(1, Engine.named("UrlCacheManagerClear").size());
        assertEquals("cb ([{\"url\":\"u\",\"fileName\":\"f\"}])", body(client().shouldInterceptRequest(webView, dev + "get?action=cache&callback=cb")));
        assertEquals("cb ([])", body(client().shouldInterceptRequest(webView, dev + "get?action=logs&level=3&callback=cb")));
        assertTrue(Engine.named("LoggerGetLogs").get(0).contains("\"level\":\"3\""));
        assertEquals("cb ({ \"result\": false, \"message\": \"Unknown action nope\" })", body(client().shouldInterceptRequest(webView, dev + "get?action=nope&callback=cb")));
        assertEquals("cb ({ \"result\": false, \"message\": \"Missing 'action' parameter\" })", body(client().shouldInterceptRequest(webView, dev + "get?callback=cb")));
    }

    @Test
    public void outsideLinksOpenOutsideTheWebViewWhenAnAppTakesThem() {
        // Store, phone, mail, intent and vnd links, and an https link with
        // forceopenindefaultbrowser=yes, are each overridden and started as ACTION_VIEW with the
        // exact URL.
        String[] outside = {"market://details?id=x", "tel:123", "mailto:a@example.com", "intent://scan#Intent;end", "vnd:youtube:abc",
            "https://example.com/terms?forceopenindefaultbrowser=yes"};
        for (String url : outside) {
            assertTrue(client().shouldOverrideUrlLoading(webView, url));
            Intent intent = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, intent.getAction());
            assertEquals(url, intent.getDataString());
        }

        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        // With activity checking on, no app takes market:, yet the call still returns true without
        // throwing.
        assertTrue(client().shouldOverrideUrlLoading(webView, "market://details?id=x"));

        // A plain https link is also overridden, but it is loaded into the same WebView and no
        // activity is started.
        assertTrue(client().shouldOverrideUrlLoading(webView, "https://paywall.example/next"));
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals("https://paywall.example/next", shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void javascriptAlertShowsADialogTitledWithTheAppsName() {
        boolean[] confirmed = {false};
        // The listener flips confirmed once the result is confirmed.
        JsResult result = new JsResult(r -> confirmed[0] = true);
        // onJsAlert returns true because the SDK shows its own dialog, titled with the app's name,
        // and its OK button confirms the result.
        assertTrue(shadowOf(webView).getWebChromeClient().onJsAlert(webView, PAGE, "Offer ends soon", result));

        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("Heart's Medicine", shadowOf(dialog).getTitle().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(confirmed[0]);
    }
}
