/*
 * Hosts the game: it loads the native fmod and game libraries, then builds a full-screen view
 * stack of a text field, the GL surface and a loading spinner. It forwards pause and resume to the
 * GL view and IronSource. Once native code reports it is initialized, the activity connects the
 * Play Billing client, retrying with a doubling delay, and replays owned purchases to native code.
 * Static entry points for native code cover Helpshift login and FAQs, purchase restore, price
 * formatting and product info lookup. Billing results go to native code through the GL view's
 * event queue, so the native calls run on the render thread.
 */
package com.bradero;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ConfigurationInfo;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.helpshift.Helpshift;
import com.ironsource.mediationsdk.IronSource;

import java.lang.ref.WeakReference;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Currency;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;
import java.util.concurrent.TimeUnit;

public class GameActivity extends GHActivity implements BillingClientStateListener
{
    /**
     * Weak so static entry points can reach the current activity without keeping a destroyed one
     * alive; getGameActivity returns null before the first onCreate or once the instance is
     * collected.
     */
    private static WeakReference<GameActivity> gGameActivity = null;

    protected FrameLayout gMainView;

    private static final int BILLING_CLIENT_RECONNECTION_DELAY = 5000;
    /**
     * Delay before the next billing reconnect attempt. retryConnectBillingClient doubles it after
     * each scheduled try (1000, 2000, 4000 ms and so on), and a successful setup resets it to
     * 1000. Being static, it carries over across activity instances.
     */
    private static long gBillingClientReconnectMilliseconds = 1000;

    static {
        // Runs when the class is first initialized, before any of its native methods can be
        // called; fmod is loaded ahead of game.
        System.loadLibrary("fmod");
        System.loadLibrary("game");
    }

    public static GameActivity getGameActivity()
    {
        return gGameActivity != null ? gGameActivity.get() : null;
    }
    
    @Override protected void onCreate(Bundle savedInstanceState)
    {
        Log.d("[HM4]", GameHelperUtils.fileAndLine() + "onCreate()");

        // Set at the very start of onCreate so getGameActivity returns this instance from here on.
        gGameActivity = new WeakReference<GameActivity>(this);

        // Window features have to be requested before content is set, which happens later in this
        // method through setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setTheme(android.R.style.Theme_Holo_NoActionBar_Fullscreen);
        hideSystemUI();

        int versionCode;
        try
        {
            versionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
        }
        catch( android.content.pm.PackageManager.NameNotFoundException e )
        {
            Log.e("[HM4]", GameHelperUtils.fileAndLine() + "Error getting versionCode from package info:", e);
            Log.e("[HM4]", GameHelperUtils.stackTraceString());
            // Fallback so the data file name below can still be built, giving
            // main.1.<package>.obb.
            versionCode = 1;
        }
        
        // With versionCode 42 and package com.bradero this yields main.42.com.bradero.obb.
        setDataFileName("main." + versionCode + "." + getPackageName() + ".obb");
        setBase64EncodedPublicKey("MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAsW0Zt8c/RIuV8IdDCCzeasxper8AEbBdUdPWhu1aHY3vE4Mk5H1sges8gAqzFKN/HNzQtFMyZKAJshNdnbfffSth+Vh380Q/f9DURDiL1odNb+nSwibEii7ZyBMRqeqKv/5mYJH0IdDqnVFkB+gy6Jq/qOPxTtlPoLW4wgdTr2M4cFlMkM30sv7JaUW0IVEzs+Mtxli6OXdWeAUvt9VMdxeiBThDDvgNr6nTwD2dblV5OR0Ocm7UbCPlIVNtdcK4mNg4WVyg/aQtCI3f6vD7MiDVJlzmAMUy5AYxc2yVzMSE+2TQK+nYenb9149YcOITkfyDFTuG9mCn19yyqKfiEQIDAQAB");

        super.onCreate(savedInstanceState);

        // Enable full screen mode!
        WindowManager.LayoutParams attrs = getWindow().getAttributes();
        attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
        getWindow().setAttributes(attrs);
        // Keep screen on while playing
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Without GL ES support the activity logs the problem and finishes instead of building any
        // views.
        if( detectOpenGLESSupport() )
        {
            setPackageName(getApplication().getPackageName());

            // Children are added in this order: text field at the bottom, GL surface over it, and
            // the spinner last, brought to front so it draws above the GL view.
            gMainView = new FrameLayout(this);
            // The spinner is a fixed 200 by 200 pixel square centered in the frame.
            FrameLayout.LayoutParams spinnerParams = new FrameLayout.LayoutParams(200, 200);
            spinnerParams.gravity = Gravity.CENTER;
            mLoadingSpinner = new ProgressBar(this, null, android.R.attr.progressBarStyle);
            mLoadingSpinner.setLayoutParams(spinnerParams);

            showLoadingSpinner(true);
            
            gMainView.setBackgroundColor(getResources().getColor(R.color.white));
            gMainView.setLayoutParams(new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            setContentView(gMainView);

            // The text field fills the frame under the GL surface and is handed to the GL view
            // through setTextField.
            final GHEditText textField = new GHEditText(this);
            textField.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            gMainView.addView(textField);

            setGLView(new GHGLSurfaceView(this));
            gMainView.addView(getGLView());
            // Requests an OpenGL ES 1 context; this is done before the renderer is installed on
            // the next line.
            getGLView().setEGLContextClientVersion(1);
            getGLView().setGHRenderer(new GHRenderer(this));
            getGLView().setTextField(textField);
            gMainView.addView(mLoadingSpinner);
            mLoadingSpinner.bringToFront();
        }
        else
        {
            Log.e("[HM4]", "This device doesn't support OpenGL ES!");
            Log.e("[HM4]", GameHelperUtils.stackTraceString());
            finish();
        }
    }

    @Override public void onStart()
    {
        Log.d("[HM4]", GameHelperUtils.fileAndLine() + "onStart()");

        super.onStart();
    }

    @Override public void onStop()
    {
        Log.d("[HM4]", GameHelperUtils.fileAndLine() + "onStop()");

        super.onStop();
    }

    @Override public void onWindowFocusChanged(boolean hasFocus)
    {
        Log.d("[HM4]", GameHelperUtils.fileAndLine() + "onWindowFocusChanged()");

        super.onWindowFocusChanged(hasFocus);
        // A focus change, for example returning from a dialog, can bring the system bars back, so
        // immersive mode is reapplied.
        hideSystemUI();
    }

    @Override
    protected void onPause()
    {
        Log.d("[HM4]", GameHelperUtils.fileAndLine() + "onPause()");
        super.onPause();

        IronSource.onPause(this);

        // getGLView is null when onCreate ended early for lack of GL ES support, hence the check.
        if( getGLView() != null )
        {
            getGLView().onPause();
        }
    }
    
    @Override
    protected void onResume()
    {
        Log.d("[HM4]", GameHelperUtils.fileAndLine() + "onResume()");
        super.onResume();
        
        IronSource.onResume(this);

        if( getGLView() != null )
        {
            getGLView().onResume();
        }
        hideSystemUI();
    }

    // BillingClientStateListener implementation
    @Override
    public void onBillingSetupFinished(BillingResult billingResult) 
    {
        // Only an OK result resets the backoff and replays owned purchases; other response codes
        // do nothing here.
        if (billingResult.getResponseCode() ==  BillingClient.BillingResponseCode.OK) 
        {
            Log.d("[HM4]", "Billing client successfully connected.");
            gBillingClientReconnectMilliseconds = 1000;
            processPossiblePendingPurchases();
        }
    }

    @Override
    public void onBillingServiceDisconnected() 
    {
        Log.d("[HM4]", "Billing client disconnected. Reconnecting...");
        // Schedules a delayed reconnect instead of reconnecting immediately.
        retryConnectBillingClient();
    }

    @Override
    protected void ndkGameInitialized() 
    {
        Log.d("[HM4]", GameHelperUtils.fileAndLine() + "ndkGameInitialized()");
        super.ndkGameInitialized();
        // Billing first connects only once native init is reported, so the purchase replay that
        // follows a connection reaches an initialized native side.
        setupGooglePlayBilling();
    }

    private boolean detectOpenGLESSupport()
    {
        ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        ConfigurationInfo deviceConfigurationInfo = am.getDeviceConfigurationInfo();
        // reqGlEsVersion holds the major version in its upper 16 bits and the minor in its lower
        // bits; any nonzero value counts as support here.
        return deviceConfigurationInfo.reqGlEsVersion > 0;
    }

    private void hideSystemUI()
    {
        // Sticky immersive mode: the bars are hidden, the layout extends under them, and a swipe
        // shows them only briefly.
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    void setupGooglePlayBilling()
    {
        connectBillingClient();
    }

    private void connectBillingClient()
    {
        // A null client is skipped. A client that is already connected is left alone so that setup
        // is not started twice.
        if( mBillingClient != null && mBillingClient.getConnectionState() != BillingClient.ConnectionState.CONNECTED )
        {
            Log.d("[HM4]", "Billing client starting connection...");
            // The activity is its own listener, so the outcome arrives in onBillingSetupFinished
            // or onBillingServiceDisconnected.
            mBillingClient.startConnection(GameActivity.this);
        }
    }
    
    private void retryConnectBillingClient() 
    {
        // No retry is scheduled once the client is marked destroyed.
        if ( !mBillingClientDestroyed )
        {
            // Retry to connect to the billing service with an exponential backoff delay.
            new Handler().postDelayed(()->connectBillingClient(), gBillingClientReconnectMilliseconds);
            gBillingClientReconnectMilliseconds *= 2;
        }
    }

    private void processPossiblePendingPurchases()
    {
        // Re-checks the connection state before querying.
        if( mBillingClient != null && mBillingClient.getConnectionState() == BillingClient.ConnectionState.CONNECTED )
        {
            mBillingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP,
                new PurchasesResponseListener()
                {
                    public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases) 
                    {
                        // The listener is not guaranteed to run on the GL thread, so the loop is
                        // queued onto the render thread where the native calls are made.
                        getGLView().queueEvent(() -> 
                        {
                            for( Purchase purchase : purchases )
                            {
                                // Only the first product id of each purchase is used.
                                String sku = purchase.getSkus().get(0);

                                Log.d("[HM4]", GameHelperUtils.fileAndLine() + 
                                      "Purchase " + sku + " state: " + purchase.getPurchaseState());

                                // Pending or unspecified purchases are skipped. A purchased one
                                // reaches native code only when nativePurchaseNeedsProcessing
                                // returns true, and it is sent with the restore flag false.
                                if( purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED )
                                {
                                    // Send purchase to native side.
                                    if( nativePurchaseNeedsProcessing(sku) )
                                    {
                                        nativeCreateIAP(sku, purchase.getPurchaseToken(), false);
                                    }
                                }
                            }
                        });
                    }
                }
            );
        }
    }

    public static void staticRequestHelpshiftUnreadMessagesCount() 
    {
        // Only requests the count; staticGetHelpshiftUnreadMessagesCount separately returns the
        // base activity's stored mHelpshiftUnreadMessages.
        Helpshift.requestUnreadMessageCount(true);
    }

    public static int staticGetHelpshiftUnreadMessagesCount() 
    {
        return getGHActivity().mHelpshiftUnreadMessages;
    }

    public static void staticLoginHelpshift(String userId) 
    {
        // Returns silently until the base activity has initialized Helpshift.
        if (!getGameActivity().mHelpshiftInitialized)
        {
            return;
        }
        
        Log.d("[HM4]", GameHelperUtils.fileAndLine() + "staticLoginHelpshift(" + userId + ")");

        try 
        {
            // Any current user, including an anonymous one, is logged out before logging in as
            // userId.
            Helpshift.clearAnonymousUserOnLogin();
            Helpshift.logout();
            Map<String, String> userInfo = new HashMap<>();
            userInfo.put("userId", userId);

            // Helpshift is given a synthetic email made from the id plus a fixed no-reply domain.
            String email = userId + "@no-reply.com";
            userInfo.put("userEmail", email);
            
            Helpshift.login(userInfo);
        }
        catch (Exception e)
        {
            Log.e("[HM4]", GameHelperUtils.fileAndLine() + "Helpshift.login() failed: ", e);
            Log.e("[HM4]", GameHelperUtils.stackTraceString());
        }
    }

    /**
     * Builds custom issue fields (cifs), a flat string metadata map and a two-string tag array
     * from values, then opens the FAQ screen on the current activity; any exception is only
     * logged.
     */
    public static void staticOpenHelpshift(String keyword, HashMap<String, Object> values) {
        Log.d("[HM4]", GameHelperUtils.fileAndLine() + "staticOpenHelpshift(" + keyword + ") > values.size() = " + values.size());
        
        try {
            // Seconds since the epoch as text; for example, 5500 ms gives "5".
            String timestamp = String.valueOf(TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis()));

            // Holds the literal word timestamp followed by its value.
            String[] tags = new String[]{"timestamp", timestamp};

            HashMap<String, Map<String, String>> cifs = new HashMap<String, Map<String, String>>();
            HashMap<String, String> customMetadata = new HashMap<String, String>();
            
            for (Entry<String, Object> entry : values.entrySet()) {
                // Entries with null values are left out of both maps.
                if (null == entry.getValue())
                    continue;

                Map<String, String> value = new HashMap<String, String>();
                // install_date is typed as a date whatever its value. Other Number values become
                // number fields and everything else becomes singleline text, each sent as its
                // toString.
                if(entry.getKey().equals("install_date")) {
                    value.put("type", "date");
                } else if (entry.getValue() instanceof Number) {
                    value.put("type", "number");
                } else {
                    value.put("type", "singleline");
                }

                String valueStr = entry.getValue().toString();
                value.put("value", valueStr);

                cifs.put(entry.getKey(), value);
                customMetadata.put(entry.getKey(), valueStr);
            }
            
            // Add timestamp value
            Map<String, String> timestampValue = new HashMap<String, String>();
            timestampValue.put("type", "singleline");
            timestampValue.put("value", timestamp);
            
            // Added after the loop, so a caller key named timestamp is overwritten.
            cifs.put("timestamp", timestampValue);
            customMetadata.put("timestamp", timestamp);

            HashMap<String, Object> config = new HashMap<String, Object>();
            config.put("cifs", cifs);
            config.put("customMetadata", customMetadata);
            config.put("tags", tags);
            Helpshift.showFAQs(getGameActivity(), config);
        } catch (Exception e) {
            Log.e("[HM4]", GameHelperUtils.fileAndLine() + "Helpshift.showFAQs() failed: ", e);
            Log.e("[HM4]", GameHelperUtils.stackTraceString());
        }
    }

    public static void restoreIAP()
    {
        Log.d("[HM4]", GameHelperUtils.fileAndLine() + "restoreIAP()");

        try
        {
            // Queries owned in-app purchases and re-sends them to native code as restores on the
            // GL thread. nativeEndRestore(true, false) follows the loop. A non-OK result returns
            // before calling nativeEndRestore.
            getGameActivity().mBillingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP,
                new PurchasesResponseListener()
                {
                    public void onQueryPurchasesResponse(BillingResult result, List<Purchase> purchases) 
                    {
                        getGameActivity().getGLView().queueEvent(() -> 
                        {
                            if( result.getResponseCode() != BillingClient.BillingResponseCode.OK )
                            {
                                Log.e("[HM4]", GameHelperUtils.fileAndLine() + 
                                      "Error querying purchases while restoring IAPs: " + result.getDebugMessage());
                                return;
                            }

                            for( Purchase purchase : purchases )
                            {
                                Log.e("[HM4]", GameHelperUtils.fileAndLine() + "mPurchaseState: " + purchase.getPurchaseState());

                                if( purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED )
                                {
                                    String sku = purchase.getSkus().get(0);

                                    // Send purchase to native side.
                                    if( !nativePurchaseNeedsProcessing(sku) )
                                    {
                                        // Unlike the replay after connecting, a purchase is sent
                                        // here only when nativePurchaseNeedsProcessing returns
                                        // false, and it is flagged as a restore.
                                        nativeCreateIAP(sku, purchase.getPurchaseToken(), true);
                                    }
                                }
                            }
                            nativeEndRestore(true, false);
                        });
                    }
                }
            );
        }
        catch(Exception e)
        {
            Log.e("[HM4]", GameHelperUtils.fileAndLine() + "restoreIAP() failed: ", e);
            Log.e("[HM4]", GameHelperUtils.stackTraceString());
            // If starting the query throws, for example with no activity or client, native code
            // still gets an end of restore, marked as failed.
            getGameActivity().getGLView().queueEvent(() -> nativeEndRestore(false, false));
        }
    }

    public static String priceToString(String currencyCode, double price)
    {
        // Uses the device locale's style with the given currency; for example, USD and 4.99 under
        // en_US give $4.99.
        NumberFormat f = NumberFormat.getCurrencyInstance(Locale.getDefault());
        f.setMinimumFractionDigits(0);

        try
        {
            // An unknown code throws IllegalArgumentException. It is logged, and the format keeps
            // the locale's own currency.
            f.setCurrency(Currency.getInstance(currencyCode));
        }
        catch (IllegalArgumentException e) {
            Log.e("[HM4]", GameHelperUtils.fileAndLine() + "Invalid currency code:", e);
            Log.e("[HM4]", GameHelperUtils.stackTraceString());
        }

        return f.format(price);
    }

    public static void inAppPurchaseRefreshInventory(ArrayList<String> skus)
    {
        try
        {
            SkuDetailsParams skuDetailsParams = SkuDetailsParams.newBuilder()
                .setSkusList(skus)
                .setType(BillingClient.SkuType.INAPP)
                .build();
            // Results go to native code on the GL thread as one nativeAddPurchaseInfo per product
            // followed by nativeEndPurchaseInfo("success"). A non-OK result or a thrown exception
            // instead sends a single nativeEndPurchaseInfo("iap_not_ready").
            getGameActivity().mBillingClient.querySkuDetailsAsync(skuDetailsParams,
                new SkuDetailsResponseListener()
                {
                    public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) 
                    {
                        getGHActivity().getGLView().queueEvent(() -> 
                        {
                            if( billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK )
                            {
                                nativeEndPurchaseInfo("iap_not_ready");
                                return;
                            }

                            for( SkuDetails skuDetails : skuDetailsList )
                            {
                                // The price in micros is converted to units, so 4990000 becomes
                                // 4.99; the store's formatted price string is passed alongside it.
                                nativeAddPurchaseInfo(
                                    skuDetails.getSku(), skuDetails.getPrice(),
                                    skuDetails.getPriceCurrencyCode(),
                                    skuDetails.getTitle(), skuDetails.getDescription(),
                                    (double)skuDetails.getPriceAmountMicros() / 1e6);
                            }
                            nativeEndPurchaseInfo("success");
                        });
                    }
                }
            );
        }
        catch(Exception e)
        {
            Log.e("[HM4]", GameHelperUtils.fileAndLine() + "inAppPurchaseRefreshInventory() failed:", e);
            Log.e("[HM4]", GameHelperUtils.stackTraceString());
            getGameActivity().getGLView().queueEvent(() -> nativeEndPurchaseInfo("iap_not_ready"));
        }
    }
}
