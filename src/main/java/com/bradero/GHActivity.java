/*
 * Runs a native game engine inside an Android activity and connects it to platform services: Play
 * Billing, AdMob rewarded and interstitial ads, consent prompts, local and remote push
 * notifications, Firebase remote config and analytics, and in-app support chat. Native code calls
 * the public static methods. These find the running activity through a weak reference, switch to
 * the UI thread for UI or SDK work, and report results by queuing native callbacks on the GL
 * view's render thread. At startup, onCreate requests UMP consent info, and both its success and
 * failure callbacks lead to initSDKsWithConsent. That method starts the third-party SDKs once,
 * only after GDPR consent, and starts AdMob once UMP allows ads. A purchase goes from
 * inAppPurchaseBuy through onPurchasesUpdated and onIabPurchaseHasFinished to nativeEndIAP, after
 * which native code calls inAppPurchaseFinish to consume or acknowledge it.
 */
package com.bradero;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.opengl.GLES10;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Process;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.HapticFeedbackConstants;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingClient.SkuType;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.applovin.sdk.AppLovinPrivacySettings;
import com.appsflyer.AppsFlyerInAppPurchaseValidatorListener;
import com.appsflyer.AppsFlyerLib;
import com.fyber.inneractive.sdk.external.InneractiveAdManager;
import com.bradero.gdpr.GDPRConsent;
import com.bradero.ghsdk.BradeRoSdk;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.ads.initialization.AdapterStatus;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import com.google.android.gms.ads.rewardedinterstitial.RewardedInterstitialAd;
import com.google.android.gms.ads.rewardedinterstitial.RewardedInterstitialAdLoadCallback;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.ump.ConsentForm.OnConsentFormDismissedListener;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentInformation.OnConsentInfoUpdateFailureListener;
import com.google.android.ump.ConsentInformation.OnConsentInfoUpdateSuccessListener;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.FormError;
import com.google.android.ump.UserMessagingPlatform;
import com.google.firebase.FirebaseApp;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.helpshift.Helpshift;
import com.helpshift.HelpshiftAuthenticationFailureReason;
import com.helpshift.HelpshiftEventsListener;
import com.helpshift.UnsupportedOSVersionException;
import com.ironsource.mediationsdk.IronSource;
import com.onesignal.Continue;
import com.onesignal.OneSignal;
import com.unity3d.ads.metadata.MetaData;
import com.vungle.ads.VunglePrivacySettings;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import org.fmod.FMOD;

/**
 * Play Billing reports purchase results directly to this activity, because the billing client
 * built in onCreate registers this instance as its PurchasesUpdatedListener.
 */
public class GHActivity extends BaseGameActivity implements PurchasesUpdatedListener {
    /**
     * Holds the absolute path of the OBB directory, not the external files directory, despite its
     * name; it is an empty string until onCreate runs.
     */
    protected static String gExternalFilesDir = "";
    protected static AssetManager gAssetManager;
    /**
     * Set only after Helpshift.install and listener registration succeed, so a failed
     * initHelpshift can be retried by a later call.
     */
    protected boolean mHelpshiftInitialized = false;
    /**
     * Written by the Helpshift events listener each time a receivedUnreadMessageCount event
     * arrives; starts at zero.
     */
    protected int mHelpshiftUnreadMessages = 0;
    private boolean mGooglePlayInitialized = false;
    /**
     * Push key/value pairs waiting for the native game; null means nothing is pending, and
     * handlePushMessages resets it to null after forwarding.
     */
    private Map<String, String> mPushMessages = null;
    /**
     * Becomes true in ndkGameInitialized; until then handlePushMessages keeps any pending push
     * messages instead of sending them to native code.
     */
    private boolean mNdkGameInitialized = false;
    private ClipboardManager mClipboardManager;
    /**
     * Filled once in onCreate and refilled by refreshMemoryInfo; while it is null, the memory
     * getters return 0 or false instead of failing.
     */
    protected static ActivityManager.MemoryInfo gMemoryInfo;
    private GHGLSurfaceView mGLView = null;
    /**
     * Both initSDKsWithConsent and the UMP form dismissal callback can call initAdmob, so
     * getAndSet on this flag lets only the first call through.
     */
    private final AtomicBoolean mIsAdmobInitialized = new AtomicBoolean(false);
    /**
     * The static helpers reach the activity through this weak reference without keeping it alive;
     * getGHActivity returns null before onCreate sets it or after the activity has been collected.
     */
    protected static WeakReference<GHActivity> gMainActivity;
    protected ProgressBar mLoadingSpinner;
    protected static File gInternalFiles;
    private FirebaseAnalytics mFirebaseAnalytics;
    /**
     * Set in requestUMPConsentInfo during onCreate; staticIsPrivacySettingsPromptRequired and the
     * AdMob start checks read it, so they depend on onCreate having run.
     */
    private ConsentInformation mUMPConsentInfo;
    /**
     * Becomes true only when the UMP consent info update succeeds; it gates showUMPConsentForm and
     * decides whether initSDKsWithConsent starts AdMob at once or waits for the consent form.
     */
    private boolean mUMPConsentFormReadyToShow = false;
    protected static String gPackageName;
    protected static String gDataFileName = "";
    protected static String gInternalFilesDir = "";
    protected BillingClient mBillingClient;
    /**
     * Set to true at the start of endBillingClientConnection, before the connection is closed.
     */
    protected boolean mBillingClientDestroyed;
    /**
     * Passed to BradeRoSdk.sdkInitialize and to AppsFlyer purchase validation, so those calls get
     * whatever value is set when they run, or null if it was never set.
     */
    private String mBase64EncodedPublicKey;
    /**
     * Preference keys in the file named after this class, which updateUserId and the
     * set/getPreferenceString helpers share.
     */
    private static final String INSTANCE_ID = "instance_id";
    private static final String ADVERTISER_ID = "advertiser_id";

    // AdMob
    private static final int AD_FETCH_RETRY_TIMES = 3;

    /**
     * Non-null only between a successful load and the moment the ad fails to show or is dismissed;
     * the load path uses null to decide whether a new ad is needed.
     */
    private RewardedInterstitialAd mRewardedInterstitialAd;

    /**
     * Returns null when no activity has been registered yet or the weak reference has been
     * cleared; many callers dereference the result directly, so they must run while the activity
     * is alive.
     */
    public static GHActivity getGHActivity() {
        return gMainActivity != null ? gMainActivity.get() : null;
    }

    protected GHActivity() {
    }

    /**
     * Fetches the advertising ID on a background thread, because
     * AdvertisingIdClient.getAdvertisingIdInfo blocks. The result is then handed to the main
     * thread in onPostExecute.
     */
    private static class GetAdvertiserIdTask extends AsyncTask<String, Integer, String> {
        private GetAdvertiserIdTask() {
        }

        protected String doInBackground(String... params) {
            AdvertisingIdClient.Info adInfo = null;

            try {
                // If this call throws, adInfo stays null and the task returns an empty string
                // instead of an ID.
                adInfo = AdvertisingIdClient.getAdvertisingIdInfo(GHActivity.getGHActivity());
                // With ad tracking limited, only an error is logged; the ID that the platform
                // returns is still passed on below.
                if (adInfo.isLimitAdTrackingEnabled()) {
                    Log.e("[HM4]", GameHelperUtils.fileAndLine() + "Unable to get Secure Advertiser ID");
                    Log.d("[HM4]", GameHelperUtils.stackTraceString());
                } else {
                    Log.d("[HM4]", GameHelperUtils.fileAndLine() + "Advertiser ID: " + adInfo.getId());
                }
            } catch (IllegalStateException | GooglePlayServicesRepairableException | GooglePlayServicesNotAvailableException | IOException e) {
                e.printStackTrace();
            }

            // An empty string, never null, tells onPostExecute that no ID could be read.
            return adInfo != null ? adInfo.getId() : "";
        }

        /**
         * Runs on the main thread. It marks the request as finished even when the ID is empty, so
         * callers polling isAdvertiserIdRequested stop waiting, and then it settles the instance
         * ID.
         */
        protected void onPostExecute(String adId) {
            GHActivity.gAdvertiserIdRequested = true;
            GHActivity.gAdvertiserId = adId;
            GHActivity.getGHActivity().updateUserId(GHActivity.gAdvertiserId);
        }
    }

    /**
     * Gives each install a stable random instance ID. On the first call a UUID is generated and
     * stored with the given advertiser ID. Later calls only load the stored UUID and ignore the
     * argument. For example, the first run stores a new UUID with ID "abc"; a later run passing
     * "xyz" still gets the stored UUID and does not overwrite the stored advertiser ID.
     */
    public void updateUserId(String _advertiserId) {
        SharedPreferences prefs = this.getSharedPreferences(GHActivity.class.getSimpleName(), Context.MODE_PRIVATE);
        String currentInstanceId = prefs.getString(INSTANCE_ID, "");
        // A missing key reads as the empty default, and this is the only sign that no instance ID
        // has been generated yet.
        if (currentInstanceId.isEmpty()) {
            Log.d("[HM4]", GameHelperUtils.fileAndLine() + "Registration not found, generating instance Id");
            Log.d("[HM4]", GameHelperUtils.stackTraceString());

            // No registration found, store
            String newInstanceId = UUID.randomUUID().toString();

            Editor editor = prefs.edit();

            editor.putString(INSTANCE_ID, newInstanceId);
            editor.putString(ADVERTISER_ID, _advertiserId);

            // The static field is updated before the synchronous commit, so getInstanceId returns
            // the new value even if the write to disk is slow.
            gInstanceId = newInstanceId;
            editor.commit();

            return;
        }

        gInstanceId = currentInstanceId;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // FMOD is initialized before anything else here, including nativeOnCreate, and onDestroy
        // closes it.
        FMOD.init(this);

        // Registered early so that static helpers and the asynchronous consent callbacks started
        // just below can find this activity through getGHActivity.
        GHActivity.gMainActivity = new WeakReference<>(this);

        // For easy access to clipboard.
        this.mClipboardManager = (ClipboardManager) this.getSystemService(CLIPBOARD_SERVICE);

        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // The GDPR consent helper is set up before the UMP request, because both UMP callbacks end
        // in initSDKsWithConsent, which asks that helper whether consent was given.
        GDPRConsent.getInstance().setup(getApplication());
        requestUMPConsentInfo();


        // Purchases arrive in onPurchasesUpdated because this activity is the listener;
        // enablePendingPurchases lets the flow return pending purchases, which onPurchasesUpdated
        // only reports once they reach the PURCHASED state.
        mBillingClient = BillingClient.newBuilder(this)
                .setListener(this)
                .enablePendingPurchases()
                .build();

        // The storage paths and asset manager are stored before nativeOnCreate runs, so
        // getInternalFilesDir, getExternalFilesDir and getAvailableStorageSpace already have
        // values for any native call made during startup.
        gInternalFiles = getFilesDir();
        gInternalFilesDir = gInternalFiles.getAbsolutePath();

        gExternalFilesDir = getApplicationContext().getObbDir().getAbsolutePath();

        gAssetManager = this.getAssets();
        nativeOnCreate(gAssetManager);

        // Takes the first memory snapshot. getMemoryThreshold reads this snapshot directly, while
        // the other memory getters refresh it first.
        gMemoryInfo = new ActivityManager.MemoryInfo();
        ActivityManager activityManager = (ActivityManager) this.getSystemService(ACTIVITY_SERVICE);
        activityManager.getMemoryInfo(gMemoryInfo);

        DisplayMetrics displayMetrics = new DisplayMetrics();
        this.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
    }

    private native static void nativeOnCreate(AssetManager assetManager);

    @Override
    protected void onDestroy() {
        // The audio library is closed and the billing connection ended before super.onDestroy,
        // while the activity is still usable.
        FMOD.close();
        endBillingClientConnection();
        super.onDestroy();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Every key event goes to the native engine, and super is never called, so the system's
        // default key handling is skipped and the native return value alone says whether the event
        // was consumed.
        return nativeDispatchKeyEvent(event.getAction(), event.getKeyCode());
    }

    private native static boolean nativeDispatchKeyEvent(int action, int keyCode);

    /**
     * Only logs the result and passes it to the superclass; nothing in this class starts an
     * activity for a result.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d("[HM4]", GameHelperUtils.fileAndLine() + "onActivityResult(" + requestCode + "," + resultCode + "," + data + ")");
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * On success only the first purchase and its first SKU are handled, and only in the PURCHASED
     * state; a pending purchase produces no callback to native code yet. Any non-OK code, or a
     * null list, is reported as a failure, with the SKU taken from the list when one is present.
     */
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        if(billingResult.getResponseCode() == BillingResponseCode.OK && purchases != null) {
            Purchase purchase = purchases.get(0);
            if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                String sku = purchase.getSkus().get(0);
                // The native side decides whether a SKU is consumable; onIabPurchaseHasFinished
                // uses this to treat ITEM_ALREADY_OWNED as success for non-consumables.
                boolean consumable = nativeIsSkuConsumable(sku);
                this.onIabPurchaseHasFinished(billingResult.getResponseCode(), purchase, sku, consumable);
            }
        } else {
            Log.d("[HM4]", "Error purchasing: " + billingResult.getDebugMessage());
            String skuName = "";
            if(purchases != null && !purchases.isEmpty() ) {
                Purchase purchase = purchases.get(0);
                skuName = purchase.getSkus().get(0);
            }

            // Called directly on the billing callback's thread rather than queued on the GL view.
            // Cancellation is flagged only for USER_CANCELED, and the SKU is an empty string when
            // the failure came without a purchase list.
            nativeEndIAP(false, billingResult.getResponseCode() == BillingResponseCode.USER_CANCELED, skuName, null, false);
        }

    }

    private void endBillingClientConnection() {
        // The flag is set before the null check, so it reads true after shutdown even when no
        // client was ever built.
        mBillingClientDestroyed = true;
        if(mBillingClient != null) {
            mBillingClient.endConnection();
        }
    }

    /**
     * Must run on the GL thread with a current context, since glGetString reads from that context;
     * it also registers the AppsFlyer purchase validation listener.
     */
    protected void onGLSurfaceCreated() {
        Log.d("[HM4]", GameHelperUtils.fileAndLine() + "OpenGL version: " + GLES10.glGetString(GLES10.GL_VERSION));

        registerAppsFlyerValidatorListener();
    }

    protected void setGLView(GHGLSurfaceView _mGLView) {
        this.mGLView = _mGLView;
    }

    protected GHGLSurfaceView getGLView() {
        return this.mGLView;
    }

    private native static void nativeOnFirebaseFetchDone();

    /**
     * Turns Crashlytics collection on each time before writing the breadcrumb, so a message logged
     * early is never dropped because collection was off.
     */
    private static void crashlyticsLog(String message) {
        FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(true);
        FirebaseCrashlytics.getInstance().log(message);
    }

    private void appsflyerStartTracking() {
        // Called only from initSDKsWithConsent, so AppsFlyer tracking starts only after consent.
        AppsFlyerLib.getInstance().start(this.getApplication());
        Log.d("[HM4]", GameHelperUtils.fileAndLine() + "AppsFlyer version: " + AppsFlyerLib.getInstance().getSdkVersion());
    }


    ////////////////////
    // AdMob
    ////////////////////
    private RewardedAd mRewardedVideoAd;


    /**
     * On the UI thread, starts a rewarded video load and a rewarded interstitial load, each only
     * when its unit ID is non-empty and no ad of that kind is held. Any load failure reruns this
     * whole method through the delayed retry, and the null checks make the rerun skip ads that are
     * already loaded. retryCount counts retries: a first call with 0 can be followed by retries 1,
     * 2 and 3, which makes four attempts.
     */
    public static void loadRewardedVideoAd(final String mVideoAdUnitId, final String mInterstitialAdUnitId, int retryCount) {
        GHActivity ctx = getGHActivity();
        ctx.runOnUiThread(() -> {
            if(!mVideoAdUnitId.isEmpty() && ctx.mRewardedVideoAd == null) {
                Log.d("[HM4]", GameHelperUtils.fileAndLine() + "AdMob > Loading RewardedAd(" + mVideoAdUnitId + ", retries = " + retryCount + ")");

                RewardedAd.load(GHActivity.getGHActivity(), mVideoAdUnitId, new AdRequest.Builder().build(), new RewardedAdLoadCallback() {
                    @Override
                    public void onAdLoaded(@NonNull RewardedAd rewardedAd) {
                        Log.d("[HM4]", GameHelperUtils.fileAndLine() + "AdMob > RewardedAd(" + mVideoAdUnitId + ") loaded successfully");

                        // The ad is stored before its full-screen callback is attached; show()
                        // later relies on this callback to clear the field and notify native code.
                        ctx.mRewardedVideoAd = rewardedAd;

                        ctx.mRewardedVideoAd.setFullScreenContentCallback(new FullScreenContentCallback() {

                            @Override
                            public void onAdFailedToShowFullScreenContent(@NonNull AdError error) {
                                Log.e("[HM4]", GameHelperUtils.fileAndLine() + "AdMob > RewardedAd(" + mVideoAdUnitId + ") failed  to show! Error: " + error.toString());
                                // Cleared on a failed show so the next load call fetches a fresh
                                // ad; native code is still told the ad closed so the game does not
                                // wait for an ad that never appeared.
                                ctx.mRewardedVideoAd = null;

                                ctx.getGLView().queueEvent(() -> {
                                    GHActivity.nativeRewardBasedVideoAdDidClose();
                                });
                            }

                            @Override
                            public void onAdShowedFullScreenContent() {
                                Log.d("[HM4]", GameHelperUtils.fileAndLine() + "AdMob > RewardedAd(" + mVideoAdUnitId + ") shown successfully");
                            }

                            @Override
                            public void onAdDismissedFullScreenContent() {
                                Log.d("[HM4]", GameHelperUtils.fileAndLine() + "AdMob > RewardedAd(" + mVideoAdUnitId + ") dismissed");
                                // A dismissed rewarded ad cannot be shown again, so the field is
                                // cleared to let the next load replace it; the close event reaches
                                // native code on the GL thread.
                                ctx.mRewardedVideoAd = null;

                                ctx.getGLView().queueEvent(() -> {
                                    GHActivity.nativeRewardBasedVideoAdDidClose();
                                });
                            }

                        });

                    }

                    @Override
                    public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                        Log.e("[HM4]", GameHelperUtils.fileAndLine() + "AdMob > RewardedAd(" + mVideoAdUnitId + ") failed to load! Error: " + loadAdError.toString() + ", ResponseInfo: " + loadAdError.getResponseInfo());
                        Log.e("[HM4]", GameHelperUtils.stackTraceString());

                        // Failures reuse the same retry counter, so each retry passes the count it
                        // was called with and the delayed helper raises it by one.
                        ctx.loadRewardedVideoAd_delayed(mVideoAdUnitId, mInterstitialAdUnitId, retryCount);
                    }
                });
            }
            if(!mInterstitialAdUnitId.isEmpty() && ctx.mRewardedInterstitialAd == null) {
                Log.d("[HM4]", GameHelperUtils.fileAndLine() + "AdMob > Loading RewardedInterstitialAd(" + mInterstitialAdUnitId + ", retries = " + retryCount + ")");

                RewardedInterstitialAd.load(ctx, mInterstitialAdUnitId, new AdRequest.Builder().build(), new RewardedInterstitialAdLoadCallback() {

                    public void onRewardedInterstitialAdLoaded(@NonNull RewardedInterstitialAd rewardedInterstitialAd) {
                        Log.d("[HM4]", GameHelperUtils.fileAndLine() + "AdMob > RewardedInterstitialAd(" + mInterstitialAdUnitId + ") loaded successfully");

                        ctx.mRewardedInterstitialAd = rewardedInterstitialAd;

                        ctx.mRewardedInterstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {

                            @Override
                            public void onAdFailedToShowFullScreenContent(@NonNull AdError error) {
                                Log.e("[HM4]", GameHelperUtils.fileAndLine() + "AdMob > RewardedInterstitialAd(" + mInterstitialAdUnitId + ") failed to show! Error: " + error.toString());
                                ctx.mRewardedInterstitialAd = null;

                                ctx.getGLView().queueEvent(() -> {
                                    GHActivity.nativeRewardBasedVideoAdDidClose();
                                });
                            }

                            @Override
                            public void onAdShowedFullScreenContent() {
                                Log.d("[HM4]", GameHelperUtils.fileAndLine() + "AdMob > RewardedInterstitialAd(" + mInterstitialAdUnitId + ") shown successfully");
                            }

                            @Override
                            public void onAdDismissedFullScreenContent() {
                                Log.d("[HM4]", GameHelperUtils.fileAndLine() + "AdMob > RewardedInterstitialAd(" + mInterstitialAdUnitId + ") dismissed");
                                ctx.mRewardedInterstitialAd = null;

                                ctx.getGLView().queueEvent(() -> {
                                    GHActivity.nativeRewardBasedVideoAdDidClose();
                                });
                            }

                        });

                    }

                    public void onRewardedInterstitialAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                        Log.e("[HM4]", GameHelperUtils.fileAndLine() + "AdMob > RewardedInterstitialAd(" + mInterstitialAdUnitId + ") failed to load! Error: " + loadAdError.toString() + ", ResponseInfo: " + loadAdError.getResponseInfo());
                        Log.e("[HM4]", GameHelperUtils.stackTraceString());

                        ctx.mRewardedInterstitialAd = null;

                        ctx.loadRewardedVideoAd_delayed(mVideoAdUnitId, mInterstitialAdUnitId, retryCount);
                    }

                });
            }
        });
    }

    /**
     * Schedules a single reload 10 seconds later while retryCount is below the limit of three.
     * Each retry creates its own Timer, and the task cancels that Timer when it runs so its thread
     * ends. The reload runs on the Timer thread, but loadRewardedVideoAd moves its work to the UI
     * thread.
     */
    private void loadRewardedVideoAd_delayed(final String mVideoAdUnitId, final String mInterstitialAdUnitId, final int retryCount) {
        if(retryCount < AD_FETCH_RETRY_TIMES) {
            Timer timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    timer.cancel();
                    loadRewardedVideoAd(mVideoAdUnitId, mInterstitialAdUnitId, retryCount + 1);
                }
            }, 10000L);
        }
    }

    /**
     * Reads the field without switching threads; the UI thread writes it, so the result reflects
     * the latest state this thread can see.
     */
    public static boolean isRewardedAdLoaded() {
        return getGHActivity().mRewardedVideoAd != null;
    }
    public static boolean isRewardedInterstitialAdLoaded() {
        return getGHActivity().mRewardedInterstitialAd != null;
    }

    /**
     * On the UI thread, shows the rewarded video if one is loaded, otherwise the rewarded
     * interstitial, otherwise reports a close at once so the game is not left waiting. Rewards are
     * queued as nativeOnRewardFromRewardedVideo; the close comes from the full-screen callbacks
     * attached at load time.
     */
    public static void showRewardedAd(final String mVideoAdUnitId, final String mInterstitialAdUnitId) {
        GHActivity ctx = getGHActivity();

        ctx.runOnUiThread(() -> {
            Log.d("[HM4]", GameHelperUtils.fileAndLine() + "AdMob > showRewardedAd(" + mVideoAdUnitId + ", " + mInterstitialAdUnitId + ") > IsRewardedVideoAdLoaded: " + (ctx.mRewardedVideoAd != null) + ", IsRewardedInterstitialAdLoaded: " + (ctx.mRewardedInterstitialAd != null));
            if(!mVideoAdUnitId.isEmpty() && ctx.mRewardedVideoAd != null) {
                Log.d("[HM4]", GameHelperUtils.fileAndLine() + "AdMob > Showing RewardedAd(" + mVideoAdUnitId + ")");
                ctx.mRewardedVideoAd.show(GHActivity.getGHActivity(), new OnUserEarnedRewardListener() {
                    @Override
                    public void onUserEarnedReward(@NonNull RewardItem rewardItem) {
                        Log.d("[HM4]", GameHelperUtils.fileAndLine() + "AdMob > RewardedAd earned reward! Item Type: " + rewardItem.getType() + ", Amount: " + rewardItem.getAmount());

                        ctx.getGLView().queueEvent(() -> {
                            GHActivity.nativeOnRewardFromRewardedVideo();
                        });
                    }
                });
            } else if(!mInterstitialAdUnitId.isEmpty() && ctx.mRewardedInterstitialAd != null) {
                Log.d("[HM4]", GameHelperUtils.fileAndLine() + "AdMob > Showing RewardedInterstitialAd(" + mInterstitialAdUnitId + ")");
                ctx.mRewardedInterstitialAd.show(GHActivity.getGHActivity(), new OnUserEarnedRewardListener() {
                    @Override
                    public void onUserEarnedReward(@NonNull RewardItem rewardItem) {
                        Log.d("[HM4]", GameHelperUtils.fileAndLine() + "AdMob > RewardedInterstitialAd earned reward! Item Type: " + rewardItem.getType() + ", Amount: " + rewardItem.getAmount());

                        ctx.getGLView().queueEvent(() -> {
                            GHActivity.nativeOnRewardFromRewardedVideo();
                        });
                    }
                });
            } else {
                ctx.getGLView().queueEvent(() -> {
                    GHActivity.nativeRewardBasedVideoAdDidClose();
                });
            }
        });
    }

    ////////////////////
    // AdMob
    ////////////////////
    protected static java.util.Hashtable<String,InterstitialAd> gInterstitialAds = new java.util.Hashtable<String, InterstitialAd>();
    protected static java.util.Hashtable<String,Boolean> gInterstitialAdsIsLoaded = new java.util.Hashtable<String, Boolean>();

    private native static void nativeRewardBasedVideoAdDidClose();

    /**
     * On the UI thread, loads an interstitial for the unit only when none is stored; the ready
     * flag is cleared first. On load, the full-screen callback is attached before the ad is
     * stored. Failures other than no fill clear both entries and retry after a delay, up to three
     * retries.
     */
    public static void loadInterstitialAd(final String mInterstitialAdUnitId, int retryCount) {
        GHActivity ctx = getGHActivity();
        ctx.runOnUiThread(() -> {
            InterstitialAd mInterstitialAd = gInterstitialAds.get(mInterstitialAdUnitId);
            if(mInterstitialAd == null) {
                Log.d("[HM4]", GameHelperUtils.fileAndLine() + "AdMob > Loading InterstitialAd(" + mInterstitialAdUnitId + ", retries = " + retryCount + ")");

                gInterstitialAdsIsLoaded.remove(mInterstitialAdUnitId);

                InterstitialAd.load(GHActivity.getGHActivity(), mInterstitialAdUnitId, new AdRequest.Builder().build(), new InterstitialAdLoadCallback() {
                    @Override
                    public void onAdLoaded(@NonNull InterstitialAd interstitialAd) {
                        Log.d("[HM4]", GameHelperUtils.fileAndLine() + "AdMob > InterstitialAd(" + mInterstitialAdUnitId + ") successfully loaded");

                        interstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                            @Override
                            public void onAdFailedToShowFullScreenContent(@NonNull AdError error) {
                                // A failure to show takes the same path as a dismissal: both
                                // entries are removed and native code gets a close event, so the
                                // next load can replace the ad.
                                onAdDismissedFullScreenContent();
                            }

                            @Override
                            public void onAdDismissedFullScreenContent() {
                                Log.d("[HM4]", GameHelperUtils.fileAndLine() + "AdMob > InterstitialAd(" + mInterstitialAdUnitId + ") dismissed");

                                // A dismissed interstitial cannot be shown again, so both entries
                                // go; a later loadInterstitialAd call will then fetch a new one.
                                gInterstitialAds.remove(mInterstitialAdUnitId);
                                gInterstitialAdsIsLoaded.remove(mInterstitialAdUnitId);

                                ctx.getGLView().queueEvent(() -> {
                                    GHActivity.nativeInterstitialAdDidClose();
                                });
                            }
                        });

                        // The flag is set before the ad is stored, and isInterstitialAdReady needs
                        // both, so a check made between the two puts sees the ad as not yet ready.
                        gInterstitialAdsIsLoaded.put(mInterstitialAdUnitId, true);
                        gInterstitialAds.put(mInterstitialAdUnitId, interstitialAd);
                    }

                    @Override
                    public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                        Log.e("[HM4]", GameHelperUtils.fileAndLine() + "AdMob > InterstitialAd(" + mInterstitialAdUnitId + ") failed to load! Error: " + loadAdError.toString());

                        // No retry when there is no fill
                        if(loadAdError.getCode() != AdRequest.ERROR_CODE_NO_FILL) {
                            gInterstitialAds.remove(mInterstitialAdUnitId);
                            gInterstitialAdsIsLoaded.remove(mInterstitialAdUnitId);
                            ctx.loadInterstitialAd_delayed(mInterstitialAdUnitId, retryCount);
                        }
                    }
                });
            }
        });
    }
    /**
     * Same retry rule as the rewarded loader: while retryCount is below three, a one-shot Timer
     * reloads after 10 seconds with the count raised by one, so 0 leads to at most three retries.
     */
    private void loadInterstitialAd_delayed(final String mInterstitialAdUnitId, final int retryCount) {
        if(retryCount < AD_FETCH_RETRY_TIMES) {
            Timer timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    timer.cancel();
                    loadInterstitialAd(mInterstitialAdUnitId, retryCount + 1);
                }
            }, 10000L);
        }
    }

    /**
     * A missing flag (the unit was never loaded, or was cleared) gives null, which counts as not
     * ready, as does a flag whose ad entry is gone.
     */
    public static boolean isInterstitialAdReady(String mInterstitialAdUnitId) {
        Boolean isLoaded = gInterstitialAdsIsLoaded.get(mInterstitialAdUnitId);
        Log.d("[HM4]", GameHelperUtils.fileAndLine() + "AdMob > isInterstitialAdReady(" + mInterstitialAdUnitId + ") = " + isLoaded);

        return isLoaded != null && isLoaded && gInterstitialAds.get(mInterstitialAdUnitId) != null;
    }

    /**
     * When no ad is stored for the unit, native code gets an immediate close event instead of an
     * ad, so the game flow always continues.
     */
    public static void showInterstitialAd(final String mInterstitialAdUnitId) {
        Log.d("[HM4]", GameHelperUtils.fileAndLine() + "AdMob > showInterstitialAd(" + mInterstitialAdUnitId + ")");

        final GHActivity ctx = GHActivity.getGHActivity();
        ctx.runOnUiThread(() -> {
            InterstitialAd mInterstitialAd = gInterstitialAds.get(mInterstitialAdUnitId);
            if(mInterstitialAd != null) {
                mInterstitialAd.show(ctx);
            } else {
                ctx.getGLView().queueEvent(() -> {
                    GHActivity.nativeInterstitialAdDidClose();
                });
            }
        });
    }

    private static native void nativeInterstitialAdDidClose();

    public static void postStartSignIn() {
    }


    /**
     * Set by GetAdvertiserIdTask after the background lookup, and empty when the lookup failed; it
     * is null until initAdmob has started the task and the task has finished.
     */
    protected static String gAdvertiserId;
    /**
     * Lets native code poll whether the advertiser ID lookup has finished, since gAdvertiserId
     * alone cannot tell "not yet" from an empty result.
     */
    protected static boolean gAdvertiserIdRequested = false;
    /**
     * Stays null until a token fetch succeeds; firebaseQueryInstanceId only asks for a token while
     * this is null.
     */
    protected static String gFirebaseToken = null;



    public static boolean isAdvertiserIdRequested() {
        return gAdvertiserIdRequested;
    }
    public static String getAdvertiserId() {
        return gAdvertiserId;
    }

    /**
     * Reads Settings.Secure.ANDROID_ID by its key string, and returns an empty string when no
     * activity is registered.
     */
    public static String getAndroidSecureId() {
        GHActivity ctx = GHActivity.getGHActivity();
        if(ctx != null) {
            return Settings.Secure.getString(ctx.getContentResolver(), "android_id");
        } else {
            return "";
        }
    }

    /**
     * Returns an empty string when there is no activity or no AppsFlyer instance.
     */
    public static String getAppsFlyerUserId() {
        GHActivity ctx = GHActivity.getGHActivity();
        if(ctx != null && AppsFlyerLib.getInstance() != null) {
            return AppsFlyerLib.getInstance().getAppsFlyerUID(ctx);
        } else {
            return "";
        }
    }


    /**
     * Assigned only in updateUserId, which runs after the advertiser ID task finishes, so it is
     * null until AdMob initialization has started that task and the task has completed.
     */
    protected static String gInstanceId;

    protected static FirebaseRemoteConfig gFirebaseRemoteConfig;
    /**
     * Becomes true after the first successful fetch and activate; a failed fetch leaves it
     * unchanged.
     */
    protected static boolean gFirebaseRemoteConfigFetchedOnce = false;

    public static String getInstanceId() {
        return gInstanceId;
    }

    /**
     * Marks native code as ready before flushing, so push messages received earlier are delivered
     * now instead of being held.
     */
    protected void ndkGameInitialized() {
        Log.d("[HM4]", GameHelperUtils.fileAndLine());
        this.mNdkGameInitialized = true;
        this.handlePushMessages();
    }

    /**
     * Sends each pending pair to native code only when the engine is ready, then drops the map so
     * each message is delivered once.
     */
    public void handlePushMessages() {
        if(this.mNdkGameInitialized && this.mPushMessages != null) {
            for (Entry<String, String> entry : this.mPushMessages.entrySet()) {
                System.out.println("Key = " + entry.getKey() + ", Value = " + entry.getValue());
                nativeSendPushMessage(entry.getKey(), entry.getValue());
            }

            this.mPushMessages = null;
        }

    }

    private native static void nativeSendPushMessage(String key, String value);

    private native static void nativeOnRewardFromRewardedVideo();


    /**
     * getLaunchIntentForPackage returns null when that package has no launcher entry; the
     * resulting exception is caught here, so the method returns false instead of throwing.
     */
    public static boolean tryOpenGHOSApp() {
        boolean opened = false;

        try {
            GHActivity activity = getGHActivity();
            Intent launchIntent = activity.getPackageManager().getLaunchIntentForPackage("com.bradero.gca");
            launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.startActivity(launchIntent);
            opened = true;
        } catch (Exception e) {
            Log.e("[HM4]", GameHelperUtils.fileAndLine() + "tryOpenGHOSApp() failed:", e);
        }

        return opened;
    }

    /**
     * Returns "-" when the package manager cannot find this package.
     */
    public static String getGameVersion() {
        try {
            return getGHActivity().getPackageManager().getPackageInfo(getGHActivity().getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("[HM4]", GameHelperUtils.fileAndLine() + "getGameVersion() failed:", e);
            return "-";
        }
    }

    /**
     * Returns true only when an active network exists and its type is Wi-Fi; no network, or any
     * exception, gives false.
     */
    public static boolean isOnWifiConnection() {
        boolean onWifi = false;

        try {
            ConnectivityManager connectivityManager = (ConnectivityManager)getGHActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            onWifi = networkInfo != null && networkInfo.getType() == ConnectivityManager.TYPE_WIFI;
        } catch (Exception e) {
            Log.e("[HM4]", GameHelperUtils.fileAndLine() + "isOnWifiConnection() failed:", e);
        }

        return onWifi;
    }

    /**
     * Besides storing the name, this gives native code the internal files path, so it must run
     * after the activity has a context.
     */
    protected void setPackageName(String _packageName) {
        gPackageName = _packageName;
        nativeSetPaths(this.getFilesDir().getAbsolutePath());
    }

    /**
     * Returns the name stored by setPackageName, which can differ from the real application
     * package returned by getGamePackageName.
     */
    public static String getGHPackageName() {
        return gPackageName;
    }
    public static String getGamePackageName() {
        return GHActivity.getGHActivity().getPackageName();
    }

    /**
     * AssetManager.open throws IOException for a missing asset, so reaching the close means the
     * asset exists; the stream is closed right away.
     */
    public static boolean assetExists(ContextThemeWrapper contextThemeWrapper, String _assetName) {
        boolean found = false;

        try {
            InputStream stream = contextThemeWrapper.getAssets().open(_assetName);
            if(stream != null) {
                found = true;
                stream.close();
            }
        } catch (IOException e) {
            // Do nothing
        }

        return found;
    }

    /**
     * Recursively deletes the app's whole data directory, not only its files directory; any
     * exception is printed and the deletion stops there.
     */
    public static void deleteLocalStorage() {
        try {
            deleteDir(getGHActivity().getDataDir());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Deletes depth-first and stops at the first failure, returning false and leaving the
     * remaining entries in place. A plain file is deleted directly, and null or a path that does
     * not exist gives false. For a folder with a.txt and sub/b.txt, b.txt goes before sub, and the
     * folder itself goes last.
     */
    private static boolean deleteDir(File dir) {
        if (dir != null && dir.isDirectory())
        {
            String[] children = dir.list();
            for (int i = 0; i < children.length; i++)
            {
                boolean success = deleteDir(new File(dir, children[i]));
                if (!success) {
                    return false;
                }
            }
            return dir.delete();
        }
        else if(dir!= null && dir.isFile())
        {
            return dir.delete();
        }
        else
        {
            return false;
        }
    }

    public static String getExternalFilesDir() {
        return gExternalFilesDir;
    }

    public static String getInternalFilesDir() {
        return gInternalFilesDir;
    }

    public void setDataFileName(String _name) {
        gDataFileName = _name;
    }

    /**
     * Returns the name last given to setDataFileName, an empty string until then, and logs it on
     * each call.
     */
    public static String getDataFileName() {
        Log.d("[HM4]", GameHelperUtils.fileAndLine() + "OBB file name: " + gDataFileName);
        return gDataFileName;
    }

    /**
     * The value comes from the language_code string resource, so it follows the resource locale
     * the app resolved; "en" is returned when no activity is registered.
     */
    public static String getSystemLanguage() {
        GHActivity activity = getGHActivity();
        return activity == null ? "en" : activity.getString(R.string.language_code);
    }

    /**
     * Must be set before initSDKsWithConsent and before any purchase completes for BradeRoSdk and
     * AppsFlyer validation to receive it.
     */
    public void setBase64EncodedPublicKey(String base64EncodedPublicKey) {
        mBase64EncodedPublicKey = base64EncodedPublicKey;
    }

    public String getBase64EncodedPublicKey() {
        return mBase64EncodedPublicKey;
    }

    /**
     * Always returns the private preferences file named "Test"; onIabPurchaseHasFinished records
     * purchased SKUs there as boolean keys.
     */
    protected SharedPreferences getSharedPreferencesForCurrentUser() {
        return getSharedPreferences("Test", MODE_PRIVATE);
    }

    protected Editor getSharedPreferencesEditor() {
        return getSharedPreferencesForCurrentUser().edit();
    }

    /**
     * Writes to the same class-named preferences file that updateUserId uses, synchronously; it
     * does nothing when no activity is registered.
     */
    private static void setPreferenceString(String key, String value) {
        GHActivity activity = getGHActivity();
        if (activity != null) {
            SharedPreferences prefs = activity.getSharedPreferences(GHActivity.class.getSimpleName(), Context.MODE_PRIVATE);
            Editor edit = prefs.edit();
            edit.putString(key, value);
            edit.commit();
        }
    }

    /**
     * Returns null both for a missing key and when no activity is registered.
     */
    private static String getPreferenceString(String key) {
        GHActivity activity = getGHActivity();
        if (activity != null) {
            SharedPreferences prefs = activity.getSharedPreferences(GHActivity.class.getSimpleName(), Context.MODE_PRIVATE);
            return prefs.getString(key, null);
        }
        return null;
    }

    public static void postStartSignOut() {
    }

    /**
     * The type argument is not read; every call plays the keyboard-tap haptic on the GL view, so
     * the GL view must already be set.
     */
    public static void playHaptic(String type) {
        getGHActivity().getGLView().performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);
    }


    /**
     * Returns the activity's mGooglePlayInitialized flag, which starts false.
     */
    public static boolean gameCircleIsInitialized() {
        return getGHActivity().mGooglePlayInitialized;
    }

    public static boolean gameCircleIsConnected() {
        return false;
    }

    public static void cloudLoadData() {
    }

    public static void cloudSaveData(final byte[] data) {
    }

    /**
     * moveTaskToBack(true) hides the whole task without finishing the activity; it must run on the
     * UI thread, hence the hop.
     */
    private static void sendAppToBackground() {
        GHActivity.getGHActivity().runOnUiThread(
                () -> {
                    GHActivity.getGHActivity().moveTaskToBack(true);
                }
        );
    }

    /**
     * Ends the process at once, so no lifecycle callbacks such as onDestroy run and FMOD and
     * billing are not closed.
     */
    public static void terminateProcess() {
        Process.killProcess(Process.myPid());
    }

    /**
     * Tries the Play Store app first, then the store's web page in a browser, and finally shows a
     * toast when neither can be opened; the argument is ignored.
     */
    public static void showRatingDialog(boolean unused) {
        GHActivity activity = GHActivity.getGHActivity();
        Uri marketUri = Uri.parse("market://details?id=" + activity.getPackageName());
        Intent marketIntent = new Intent(Intent.ACTION_VIEW, marketUri);

        try {
            activity.startActivity(marketIntent);
        } catch (ActivityNotFoundException e) {
            try {
                Uri webUri = Uri.parse("http://play.google.com/store/apps/details?id=" + activity.getPackageName());
                activity.startActivity(new Intent(Intent.ACTION_VIEW, webUri));
            } catch (ActivityNotFoundException e1) {
                Toast.makeText(activity, "Sorry, Not able to open!", Toast.LENGTH_SHORT).show();
            }
        }

    }

    /**
     * mLoadingSpinner must already be assigned. The reference is read on the calling thread, while
     * its visibility changes on the UI thread. INVISIBLE keeps the spinner's layout space, unlike
     * GONE.
     */
    public static void showLoadingSpinner(boolean visible) {
        GHActivity activity = GHActivity.getGHActivity();
        ProgressBar pb_spinner = activity.mLoadingSpinner;
        activity.runOnUiThread(() -> {
            pb_spinner.setEnabled(visible);
            if (visible) {
                pb_spinner.setVisibility(View.VISIBLE);
                pb_spinner.bringToFront();
            } else {
                pb_spinner.setVisibility(View.INVISIBLE);
            }
        });
    }

    /**
     * Rebuilds a PendingIntent equal to the one registerLocalPushNotification scheduled: same
     * receiver component and identifier as request code. Intent matching ignores extras and flags,
     * so AlarmManager.cancel finds the alarm. gpsTag is not used, and failures go to Crashlytics.
     */
    public static void cancelLocalPushNotification(String gpsTag, int identifier) {
        GHActivity activity = GHActivity.getGHActivity();
        try {
            Intent alarmMgrIntent = new Intent(activity, NotificationPublisher.class);
            PendingIntent alarmPendingIntent = PendingIntent.getBroadcast(activity, identifier, alarmMgrIntent, PendingIntent.FLAG_IMMUTABLE);
            AlarmManager alarmMgr = (AlarmManager)activity.getSystemService(ALARM_SERVICE);

            alarmMgr.cancel(alarmPendingIntent);
        } catch(Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            Log.e("[HM4]", GameHelperUtils.fileAndLine() + "cancelLocalPushNotification() failed: ", e);
        }
    }

    /**
     * Builds a notification and schedules an alarm that broadcasts it to NotificationPublisher
     * after the given delay. It returns early when title, message or tag is null, after the tap
     * intent is built but before anything is scheduled. Reusing a notificationID yields the same
     * PendingIntent, and FLAG_UPDATE_CURRENT with set() replaces the earlier alarm rather than
     * adding one.
     */
    public static void registerLocalPushNotification(String gpsTag, String title, String message, long nbSecondsFromNow, int notificationID) {
        GHActivity activity = GHActivity.getGHActivity();
        PendingIntent mContentIntent;
        NotificationCompat.Builder mNotificationBuilder;
        Notification mNotification;
        Intent mGameIntent;
        String channelIdentifier;

        Bitmap bitmap = BitmapFactory.decodeResource(activity.getResources(), R.mipmap.ic_launcher);
        mGameIntent = new Intent(activity, GameActivity.class);
        mGameIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        mGameIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Every notification uses request code 1 with FLAG_UPDATE_CURRENT, so all of them share
        // one tap intent that reopens GameActivity, clearing activities above it and reusing the
        // top instance.
        mContentIntent = PendingIntent.getActivity(activity, 1, mGameIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        if (title == null || message == null || gpsTag == null) {
            return;
        }


        // The channel ID here must match the channel created below; on releases before API 26 the
        // channel is ignored.
        mNotificationBuilder = new NotificationCompat.Builder(activity, "channel_id");
        mNotificationBuilder.setContentTitle(title)
                .setContentText(message)
                .setAutoCancel(true)
                .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                .setContentInfo(title)
                .setLargeIcon(bitmap)
                .setContentIntent(mContentIntent)
                .setColor(Color.RED)
                .setLights(Color.RED, 1000, 300)
                .setDefaults(Notification.DEFAULT_VIBRATE)
                .setSmallIcon(R.mipmap.ic_stat_ic_notification);
        // The finished Notification is parcelled into the broadcast intent, so the receiver gets
        // it ready to post without rebuilding it.
        mNotification = mNotificationBuilder.build();


        // Schedule a Push Notification

        NotificationManager notificationManager = (NotificationManager)activity.getSystemService(NOTIFICATION_SERVICE);
        Intent mPublisherIntent;
        PendingIntent mPendingIntent;

        // Add for supporting Android Version 8.0 (API 26)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            channelIdentifier = "channel_id";

            NotificationChannel channel = new NotificationChannel(channelIdentifier, "channel_name", NotificationManager.IMPORTANCE_DEFAULT);

            channel.setDescription("channel description");

            channel.setShowBadge(true);
            channel.canShowBadge();
            channel.enableLights(true);
            channel.setLightColor(Color.RED);
            channel.enableVibration(true);
            channel.setVibrationPattern(new long[]{
                    100L,
                    200L,
                    300L,
                    400L,
                    500L
            });
            notificationManager.createNotificationChannel(channel);

        }

        mPublisherIntent = new Intent(activity, NotificationPublisher.class);
        mPublisherIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        mPublisherIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // The ID and the notification travel as extras; the receiver reads them under the
        // NotificationPublisher constants.
        mPublisherIntent.putExtra(NotificationPublisher.NOTIFICATION_ID, notificationID);
        mPublisherIntent.putExtra(NotificationPublisher.NOTIFICATION, mNotification);

        // notificationID is the request code, which makes each scheduled notification's alarm
        // separate and lets cancelLocalPushNotification target one of them.
        mPendingIntent = PendingIntent.getBroadcast(activity, notificationID, mPublisherIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        // The multiplication is done in long, so large delays do not overflow; for example, 3600
        // seconds means an alarm 3,600,000 ms after the current elapsed time.
        long futureInMillis = SystemClock.elapsedRealtime() + (nbSecondsFromNow * 1000);
        AlarmManager alarmManager = (AlarmManager) activity.getSystemService(ALARM_SERVICE);
        // ELAPSED_REALTIME_WAKEUP counts time since boot and wakes the device, so clock changes do
        // not move the alarm; set() is inexact, so the system may deliver it somewhat late.
        alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, futureInMillis, mPendingIntent);
    }

    public static void onesignalInitPushNotifications() {
        // Asks for notification permission; the true argument lets the SDK fall back to the system
        // settings screen when prompting is not possible. The callback only logs whether the
        // request worked and whether the user agreed.
        OneSignal.getNotifications().requestPermission(true, Continue.with(r -> {
            if (r.isSuccess()) {
                if (r.getData()) {
                    Log.d("[HM4]", GameHelperUtils.fileAndLine() + "OneSignal's request permission succeeded! User has accepted permission.");
                } else {
                    Log.d("[HM4]", GameHelperUtils.fileAndLine() + "OneSignal's request permission succeeded! User has rejected permission.");
                }
            } else {
                Log.e("[HM4]", GameHelperUtils.fileAndLine() + "OneSignal's request permission failed!\nException: " + r.getThrowable());
            }
        }));
    }

    /**
     * On API 26 and higher, creates the default notification channel named in resources, then
     * subscribes to a messaging topic. Only a successful subscription goes on to fetch the
     * messaging token.
     */
    public static void firebaseInitNotificationManager() {
        Log.d("[HM4]", GameHelperUtils.fileAndLine() + "firebaseInitNotificationManager()");
        // Create channel to show notifications.

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            String channelId  = GHActivity.getGHActivity().getString(R.string.default_notification_channel_id);
            String channelName = "Heart's Medicine Doctor's Oath";
            NotificationManager notificationManager =
                    GHActivity.getGHActivity().getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(new NotificationChannel(
                    channelId  ,
                    channelName, NotificationManager.IMPORTANCE_DEFAULT));
        }



        FirebaseMessaging.getInstance().subscribeToTopic("hm4")
                .addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(Task<Void> task) {
                        String msg = "Subscribed for push notifications.";
                        if (!task.isSuccessful()) {
                            msg = "Unable to subscribe!";
                            Log.e("[HM4]", GameHelperUtils.fileAndLine() + "Subscription status: " + msg);
                        } else {
                            Log.d("[HM4]", GameHelperUtils.fileAndLine() + "Subscription status: " + msg);
                            firebaseQueryInstanceId();
                        }
                    }
                });
    }

    /**
     * Sets a one-hour minimum fetch interval (3600 seconds) and then starts the first fetch. The
     * settings call is asynchronous and is not awaited before fetching.
     */
    public static void firebaseInitRemoteConfig() {

        gFirebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
        final int flags = getGHActivity().getApplicationInfo().flags;
        gFirebaseRemoteConfig = FirebaseRemoteConfig.getInstance();


        FirebaseRemoteConfigSettings.Builder configSettingsBuilder = new FirebaseRemoteConfigSettings.Builder()
            .setMinimumFetchIntervalInSeconds(3600);

        FirebaseRemoteConfigSettings configSettings = configSettingsBuilder.build();
        gFirebaseRemoteConfig.setConfigSettingsAsync(configSettings);

        firebaseRemoteConfigFetch();
    }

    public static boolean isFirebaseRemoteConfigFetchedOnce() {
        return gFirebaseRemoteConfigFetchedOnce;
    }

    /**
     * Fetches with an explicit interval of zero, which overrides the configured minimum, so each
     * call goes to the server. A success activates the values and marks the config as fetched. A
     * failure only logs analytics events. Both outcomes notify native code on the GL thread, so
     * native code always gets an answer. The listener is tied to the activity, so it is removed if
     * the activity stops first.
     */
    public static void firebaseRemoteConfigFetch() {
        final GHActivity ctx = getGHActivity();

        final SharedPreferences defaultPrefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        final boolean configExpired = gFirebaseRemoteConfig.getInfo().getConfigSettings().getMinimumFetchIntervalInSeconds() != 0L;
        final boolean configStale = defaultPrefs.getBoolean("CONFIG_STALE", false);
        long cacheExpiration = 0;

        if(configStale) {
            cacheExpiration = 0;
        }



        gFirebaseRemoteConfig.fetch(cacheExpiration).addOnCompleteListener(ctx, new OnCompleteListener<Void>() {
            @Override
            public void onComplete(@NonNull Task<Void> task) {
                if (task.isSuccessful()) {
                    gFirebaseRemoteConfig.activate();
                    gFirebaseRemoteConfigFetchedOnce = true;
                } else {
                    GHActivity.firebaseTrackEvent("remote_fetch_error", new Bundle());
                    GHActivity.appsFlyerTrackEvent("remote_fetch_error", new HashMap<String, Object>());
                }

                ctx.getGLView().queueEvent(() -> {
                    GHActivity.nativeOnFirebaseFetchDone();
                });
            }
        });
    }

    /**
     * Requests the messaging token on the UI thread, but only while none is cached; a successful
     * result is kept in gFirebaseToken for firebaseGetTokenId.
     */
    private static void firebaseQueryInstanceId() {
        Log.e("[HM4]", GameHelperUtils.fileAndLine());

        // Fetch the messaging token only once
        if(gFirebaseToken == null) {
            getGHActivity().runOnUiThread(() -> {
                FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener<String>() {
                    @Override
                    public void onComplete(@NonNull Task<String> task) {
                        if (!task.isSuccessful()) {
                            Log.e("[HM4]", GameHelperUtils.fileAndLine() + "Firebase Token could not be retrieved:", task.getException());
                            return;
                        }

                        gFirebaseToken = task.getResult();

                        Log.d("[HM4]", GameHelperUtils.fileAndLine() + "Firebase Token retrieved: " + gFirebaseToken);
                    }
                });
            });
        }
    }

    public static String firebaseGetTokenId() {
        return gFirebaseToken;
    }

    /**
     * Returns an empty string before firebaseInitRemoteConfig has run, and Remote Config also
     * returns an empty string for unknown keys; only non-empty values are logged.
     */
    public static String firebaseGetString(String key) {
        if(gFirebaseRemoteConfig == null) {
            return "";
        }


        String value = gFirebaseRemoteConfig.getString(key);
        if(value.length() > 0) {
            Log.d("[HM4]", GameHelperUtils.fileAndLine() + key + " = \"" + value + "\"");
        }
        return value;
    }

    /**
     * Sends the user ID to the analytics, ads, push and crash SDKs only after GDPR consent is
     * confirmed. The backend update runs on the UI thread whether or not consent was given, as
     * long as the consent helper reports the backend is not yet updated.
     */
    public static void trackCustomerUserId(String customerUserId) {
        if(GDPRConsent.getInstance().validate()) {
            IronSource.setUserId(customerUserId);
            AppsFlyerLib.getInstance().setCustomerUserId(customerUserId);
            OneSignal.login(customerUserId);
            FirebaseCrashlytics.getInstance().setUserId(customerUserId);
        }

        if (!GDPRConsent.getInstance().backendIsUpdated()) {

            getGHActivity().runOnUiThread(() -> {
                GDPRConsent.getInstance().updateBackend(customerUserId);
                }
            );
        }
    }

    public static void appsFlyerTrackEvent(String eventName, HashMap<String, Object> eventValues) {
        AppsFlyerLib.getInstance().logEvent(getGHActivity(), eventName, eventValues);
    }

    /**
     * Drops the event when there is no activity or analytics has not been created yet;
     * mFirebaseAnalytics is set only in initSDKsWithConsent, so events sent before consent are
     * lost.
     */
    public static void firebaseTrackEvent(String eventName, Bundle eventData) {
        GHActivity activity = getGHActivity();
        if (activity == null) {
            return;
        }
        if (activity.mFirebaseAnalytics == null) {
            return;
        }

        activity.mFirebaseAnalytics.logEvent(eventName, eventData);
    }

    /**
     * Shows the IDs in an editable text field on the UI thread. The copy button copies all of them
     * except the Firebase ID, and an empty oldGlobalId leaves out the old-ID line in both texts.
     */
    public static void displayDeviceIds(final String title, final String oldGlobalId,
                                         final String newGlobalId, final String installId, final String playerId,
                                         final String firebaseId) {
        GHActivity ctx = getGHActivity();
        ctx.runOnUiThread(() -> {
            AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
            builder.setTitle(title);

            final EditText input = new EditText(ctx);
            String inputText = "GID: " + newGlobalId + "\nInstID: " + installId + "\nPID: " + playerId + "\nFirebase: " + firebaseId;
            if (oldGlobalId.length() > 0) {
                inputText += "\nOLD GID: " + oldGlobalId;
            }
            input.setText(inputText);
            builder.setView(input);

            builder.setPositiveButton("Copy to clipboard", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    String copyText = "GlobalId: " + newGlobalId + "\nInstallId: " + installId + "\nPlayerId: " + playerId;
                    if (oldGlobalId.length() > 0) {
                        copyText += "\nOLD Global Id: " + oldGlobalId;
                    }
                    setTextOnClipboard(copyText);
                }
            });
            builder.setNegativeButton("Ok", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            builder.show();
        });

    }

    /**
     * Uses the clipboard manager from onCreate; any exception, including one before onCreate has
     * run, is printed instead of thrown.
     */
    public static void setTextOnClipboard(final String clipboardText) {
        try {
            final ClipData clipData = ClipData.newPlainText("snippet", clipboardText);
            getGHActivity().mClipboardManager.setPrimaryClip(clipData);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * True means only that the email chooser was started, not that a message was sent; false means
     * starting it threw.
     */
    public static boolean composeEmail(String address, String subject, String body) {
        Log.d("[HM4]", GameHelperUtils.fileAndLine() + "composeEmail(" + address + " : " + subject + ")");
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", address, null));
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, body);

        try {
            getGHActivity().startActivity(Intent.createChooser(intent, "Send email..."));
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }

    /**
     * When no app can open the URL, the exception is printed and nothing else happens.
     */
    public static void showBrowser(String url) {
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse(url));
        try {
            getGHActivity().startActivity(i);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows a dialog with up to three buttons and returns the pressed button to native code on the
     * GL thread: positive gives 0, negative 1, neutral 2, together with f_ptr. For example, "Yes",
     * "No" and null give a Yes/No dialog where Yes reports 0 and No reports 1. The builder is
     * prepared on the calling thread and shown on the UI thread.
     */
    public static void showMessageBoxDelegate(final long f_ptr, String s_title, String s_text, String s_btn1, String s_btn2, String s_btn3) {
        GHActivity ctx = getGHActivity();
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                ctx.getGLView().queueEvent(() -> {
                    switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        nativeOnMessageBoxResult(f_ptr, 0);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        nativeOnMessageBoxResult(f_ptr, 1);
                        break;
                    case DialogInterface.BUTTON_NEUTRAL:
                        nativeOnMessageBoxResult(f_ptr, 2);
                        break;
                    default:
                        nativeOnMessageBoxResult(f_ptr, 0);
                        break;
                    }
                });

            }
        };
        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
        // A default "OK" positive button is added first, so a dialog with no button texts can
        // still be closed; a non-empty s_btn1 replaces its label.
        builder.setPositiveButton("OK", dialogClickListener);
        builder.setTitle(s_title);
        builder.setMessage(s_text);
        if (s_btn1 != null && !s_btn1.isEmpty()) {
            builder.setPositiveButton(s_btn1, dialogClickListener);
        }
        if (s_btn2 != null && !s_btn2.isEmpty()) {
            builder.setNegativeButton(s_btn2, dialogClickListener);
        }
        if (s_btn3 != null && !s_btn3.isEmpty()) {
            builder.setNeutralButton(s_btn3, dialogClickListener);
        }
        ctx.runOnUiThread(() -> {
            try {
                // show() throws BadTokenException when the activity's window is no longer valid;
                // the exception is caught so the UI thread does not crash.
                builder.show();
            } catch (WindowManager.BadTokenException e) {
                e.printStackTrace();
            }
        });
    }
    private native static void nativeOnMessageBoxResult(long f_ptr, int button);

    public void displayMessage(CharSequence c_tMessage) {
        if(c_tMessage != null)
        {
            Toast.makeText(getGHActivity(), c_tMessage, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Free bytes on the partition holding the internal files directory; it depends on onCreate
     * having set gInternalFiles.
     */
    public static long getAvailableStorageSpace() {
        return gInternalFiles.getFreeSpace();
    }

    protected void showYesNoMessage(int messageId) {
    }

    /**
     * Logs a checkout event, looks up the SKU's details, and starts the Play purchase flow; its
     * result arrives later in onPurchasesUpdated. Failed or empty lookups report failure to native
     * code on the GL thread. The second and third arguments are not read; consumability is later
     * asked of native code.
     */
    public static void inAppPurchaseBuy(String sku, long unused, boolean consumable) {
        GHActivity activity = getGHActivity();
        try {
            Map<String, Object> eventValue = new HashMap<String, Object>();
            eventValue.put("af_content_id", sku);
            AppsFlyerLib.getInstance().logEvent(activity, "af_initiated_checkout", eventValue);
        } catch (Exception e) {
            Log.e("[HM4]", GameHelperUtils.fileAndLine() + "AppsFlyer.logEvent() failed:", e);
        }


        List<String> skuList = new ArrayList<>();
        skuList.add(sku);
        SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
        params.setSkusList(skuList).setType(SkuType.INAPP);
        // The lookup result comes back asynchronously, so this method returns before the purchase
        // flow starts.
        activity.mBillingClient.querySkuDetailsAsync(params.build(),
                new SkuDetailsResponseListener() {
                    @Override
                    public void onSkuDetailsResponse(BillingResult billingResult,
                                                     List<SkuDetails> skuDetails) {
                        if(billingResult.getResponseCode() != BillingResponseCode.OK) {
                            Log.e("[HM4]", "Error retrieving SKU details for item " + sku + ": " + billingResult.getDebugMessage());
                            activity.getGLView().queueEvent(() -> nativeEndIAP(false, false, sku, null, false));
                            return;
                        }
                        if(skuDetails.isEmpty()) {
                            Log.e("[HM4]", "Could not find SKU details for item " + sku);
                            activity.getGLView().queueEvent(() -> nativeEndIAP(false, false, sku, null, false));
                        } else {
                            BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                                    .setSkuDetails(skuDetails.get(0))
                                    .build();
                            activity.mBillingClient.launchBillingFlow(activity, flowParams);
                        }
                    }
                });
    }

    protected static native void nativeAddPurchaseInfo(String sku, String title, String desc, String priceString, String purchaseToken, double price);
    protected static native void nativeCreateIAP(String sku, String title, boolean consumable);
    protected static native void nativeEndPurchaseInfo(String status);
    protected static native void nativeEndRestore(boolean success, boolean cancelled);
    protected static native boolean nativePurchaseNeedsProcessing(String sku);

    private native static boolean nativeIsSkuConsumable(String sku);

    private native static void nativeUpdateHelpshiftUnreadMessageCount(int count);

    private native static void nativeSetPaths(String path);

    private native static void nativeLoadAllAdTypes();

    /**
     * Does nothing until onCreate has created gMemoryInfo; otherwise it refreshes the shared
     * snapshot in place.
     */
    private static void refreshMemoryInfo() {
        if(gMemoryInfo != null) {
            ((ActivityManager) getGHActivity().getSystemService(ACTIVITY_SERVICE)).getMemoryInfo(gMemoryInfo);
        }
    }

    public static long getAvailableMemory() {
        refreshMemoryInfo();
        return gMemoryInfo != null ? gMemoryInfo.availMem : 0L;
    }

    /**
     * Reads the last snapshot without refreshing it, unlike the other two memory getters.
     */
    public static long getMemoryThreshold() {
        return gMemoryInfo != null ? gMemoryInfo.threshold : 0L;
    }

    public static boolean isLowOnMemory() {
        refreshMemoryInfo();
        return gMemoryInfo != null && gMemoryInfo.lowMemory;
    }

    /**
     * Joins three build fields with '|', for example a device, model and product name in that
     * order.
     */
    public static String getDeviceModel() {
        return android.os.Build.DEVICE + '|' + android.os.Build.MODEL + '|' + android.os.Build.PRODUCT;
    }

    public static String getOsVersion() {
        return android.os.Build.VERSION.RELEASE + " (Kernel: " + System.getProperty("os.version") + ")";
    }

    public static int getAPILevel() {
        return android.os.Build.VERSION.SDK_INT;
    }

    /**
     * Returns the GDPR helper's own consent state, not the UMP state.
     */
    public static boolean staticGetConsent() {
        return GDPRConsent.getInstance().validate();
    }

    /**
     * Depends on mUMPConsentInfo, which onCreate sets, and reads the privacy options status from
     * the last UMP consent info update.
     */
    public static boolean staticIsPrivacySettingsPromptRequired() {
        return getGHActivity().mUMPConsentInfo.getPrivacyOptionsRequirementStatus() == ConsentInformation.PrivacyOptionsRequirementStatus.REQUIRED;
    }


    /**
     * Shows the UMP privacy options form on the UI thread; the callback only logs whether the form
     * could be shown.
     */
    public static void staticOpenPrivacySettings() {
        final GHActivity ctx = GHActivity.getGHActivity();
        ctx.runOnUiThread(() -> {
            UserMessagingPlatform.showPrivacyOptionsForm(GHActivity.getGHActivity(), new OnConsentFormDismissedListener() {
                @Override
                public void onConsentFormDismissed(@Nullable FormError formError) {
                    if (formError == null) {
                        Log.d("[HM4]", GameHelperUtils.fileAndLine() + "UMP Consent Form shown successfully!");
                    } else {
                        Log.e("[HM4]", GameHelperUtils.fileAndLine() + String.format("UMP Consent Form cannot be shown: %s: %s",
                                formError.getErrorCode(), formError.getMessage()));
                    }
                }
            });
        });
    }

    /**
     * Lets callers on any thread, including UMP callbacks and native code, run initSDKsWithConsent
     * on the UI thread.
     */
    public static void staticInitSDKsWithConsent() {
        final GHActivity ctx = GHActivity.getGHActivity();
        ctx.runOnUiThread(() -> {
            ctx.initSDKsWithConsent();
        });
    }

    /**
     * Records GDPR consent, passes consent flags to each ad network SDK on the UI thread, and then
     * starts the SDKs. Every privacy setting is applied before initSDKsWithConsent, so SDKs it
     * starts already see consent.
     */
    public static void staticSendConsent() {
        Log.d("[HM4]", GameHelperUtils.fileAndLine() + "GDPR consent given!");
        GHActivity ctx = GHActivity.getGHActivity();
        ctx.runOnUiThread(() -> {
            GDPRConsent.getInstance().setConsentGiven(true);
            AppLovinPrivacySettings.setHasUserConsent(true, ctx);
            AppLovinPrivacySettings.setIsAgeRestrictedUser(false, ctx);
            AppLovinPrivacySettings.setDoNotSell(true, ctx);
            InneractiveAdManager.setGdprConsent(true);
            InneractiveAdManager.setGdprConsentString("yes");
            InneractiveAdManager.setUSPrivacyString("1YNN");
            IronSource.setConsent(true);

            // Each Unity Ads metadata entry is committed as its own object.
            MetaData unityMetaData = new MetaData(ctx);
            unityMetaData.set("gdpr.consent", true);
            unityMetaData.commit();

            MetaData unityMetaData2 = new MetaData(ctx);
            unityMetaData2.set("privacy.consent", true);
            unityMetaData2.commit();

            VunglePrivacySettings.setGDPRStatus(true, "1.0.0");
            VunglePrivacySettings.setCCPAStatus(true);

            ctx.initSDKsWithConsent();

        });
    }

    /**
     * Can be called several times; the flag at the end makes later calls return early. Without
     * GDPR consent it returns without setting the flag, so a later call, such as from
     * staticSendConsent, can still go ahead. AdMob starts here when the UMP form is not ready or
     * UMP already allows ads. Otherwise it waits for the form's dismissal. For example, on a first
     * run where UMP consent is required and not yet given, the form shows and AdMob starts once
     * the user has answered.
     */
    public void initSDKsWithConsent() {
        if(mSdksInitialized) {
            Log.d("[HM4]", GameHelperUtils.fileAndLine() + "[GDPR/UMP] User did consent! SDKs already initialized!");
            return;
        }
        if(!staticGetConsent()) {
            Log.d("[HM4]", GameHelperUtils.fileAndLine() + "[GDPR/UMP] User didn't consent! Delaying SDKs initialization...");
            return;
        }

        Log.d("[HM4]", GameHelperUtils.fileAndLine() + "[GDPR/UMP] User did consent! Initialising all SDKs...");

        appsflyerStartTracking();
        onesignalInitPushNotifications();
        firebaseInitNotificationManager();
        // Analytics is created only here, after consent, so firebaseTrackEvent drops events until
        // this point.
        FirebaseApp.initializeApp(this);
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        initHelpshift();
        BradeRoSdk.sdkInitialize(this, mBase64EncodedPublicKey);

        // Does nothing when the UMP info update failed; when it succeeded, the form loads
        // asynchronously and its dismissal can start AdMob.
        showUMPConsentForm();

        // Fallback, if UMP is available but we retrieved consent previously we can still start the SDK
        if(!mUMPConsentFormReadyToShow || mUMPConsentInfo.canRequestAds()) {
            initAdmob();
        }

        // Set only after every step above has run; if one of them throws, the flag stays false and
        // a later call runs the steps again.
        mSdksInitialized = true;
    }

    /**
     * Guards initSDKsWithConsent so the SDKs are started only once per activity instance.
     */
    private boolean mSdksInitialized = false;





    /**
     * Requests an update of the UMP consent status. On success it marks the form as ready; on
     * failure it leaves that flag false. Either way it then calls staticInitSDKsWithConsent, so
     * startup continues whether or not UMP answered.
     */
    private void requestUMPConsentInfo() {
        // Set tag for under age of consent. Here false means users are not under age
        // of consent.
        ConsentRequestParameters params = new ConsentRequestParameters.Builder()
                .setTagForUnderAgeOfConsent(false)
                .build();

        mUMPConsentInfo = UserMessagingPlatform.getConsentInformation(this);
        mUMPConsentInfo.requestConsentInfoUpdate(
                this,
                params,
                new OnConsentInfoUpdateSuccessListener() {
                    @Override
                    public void onConsentInfoUpdateSuccess() {
                        Log.d("[HM4]", GameHelperUtils.fileAndLine() + "UMP Consent Info retrieved successfully!");
                        // Must be set before the init call below, since initSDKsWithConsent reads
                        // it to choose between showing the form and starting AdMob directly.
                        mUMPConsentFormReadyToShow = true;

                        // UMP consent info retrieved, start SDKs with UMP consent
                        staticInitSDKsWithConsent();
                    }
                },
                new OnConsentInfoUpdateFailureListener() {
                    @Override
                    public void onConsentInfoUpdateFailure(@NonNull FormError formError) {
                        Log.e("[HM4]", GameHelperUtils.fileAndLine() + String.format("UMP Consent Info cannot be retrieved: %s: %s",
                                formError.getErrorCode(), formError.getMessage()));

                        // Do not advance, we will start SDKs with GDPR consent instead.
                        staticInitSDKsWithConsent();
                    }

                }
        );
    }

    /**
     * Shows the consent form only when UMP says it is required. After the listener runs, AdMob
     * starts only if UMP now allows ad requests; initAdmob ignores repeated calls.
     */
    private void showUMPConsentForm() {
        if(!mUMPConsentFormReadyToShow) {
            return;
        }
        UserMessagingPlatform.loadAndShowConsentFormIfRequired(
                this,
                new OnConsentFormDismissedListener() {
                    @Override
                    public void onConsentFormDismissed(@Nullable FormError formError) {
                        if (formError == null) {
                            Log.d("[HM4]", GameHelperUtils.fileAndLine() + "UMP Consent Form shown successfully!");
                        } else {
                            Log.e("[HM4]", GameHelperUtils.fileAndLine() + String.format("UMP Consent Form cannot be shown: %s: %s",
                                    formError.getErrorCode(), formError.getMessage()));
                        }

                        if (mUMPConsentInfo.canRequestAds()) {
                            initAdmob();
                        }
                    }
                }
        );
    }

    /**
     * Runs its body at most once per activity instance. It starts the advertiser ID lookup, which
     * in turn sets the instance ID, then initializes the Mobile Ads SDK. After every adapter has
     * reported, native code is asked on the GL thread to load all ad types, so ad loads begin only
     * after SDK initialization.
     */
    private void initAdmob() {
        // AdMob is already initialized
        if (mIsAdmobInitialized.getAndSet(true)) {
            return;
        }

        new GetAdvertiserIdTask().execute();

        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
                Map<String, AdapterStatus> statusMap = initializationStatus.getAdapterStatusMap();

                for (String adapterClass : statusMap.keySet()) {
                    AdapterStatus status = statusMap.get(adapterClass);
                    Log.e("[HM4]", GameHelperUtils.fileAndLine() + String.format(
                            "AdMob adapter initialized: Name: %s, Description: %s, Latency: %d, State: %s",
                            adapterClass, status.getDescription(), status.getLatency(), status.getInitializationState().toString()));


                }

                getGLView().queueEvent(() -> {
                    GHActivity.nativeLoadAllAdTypes();
                });
            }
        });
    }

    /**
     * Registers logging callbacks for AppsFlyer's purchase validation, whose requests come from
     * onIabPurchaseHasFinished.
     */
    protected void registerAppsFlyerValidatorListener() {
        AppsFlyerLib.getInstance().registerValidatorListener(this, new AppsFlyerInAppPurchaseValidatorListener() {

            @Override
            public void onValidateInApp() {
                Log.d("[HM4]", GameHelperUtils.fileAndLine() + "AppsFlyerInAppPurchaseValidatorListener initialized!");
            }

            @Override
            public void onValidateInAppFailure(String error) {
                Log.e("[HM4]", GameHelperUtils.fileAndLine() + "AppsFlyerInAppPurchaseValidatorListener failed: " + error);
            }
        });
    }

    /**
     * With a null purchase, it looks up the owned purchases and calls itself again with the first
     * one matching the SKU; nothing happens when none matches. Otherwise OK counts as success, and
     * so does ITEM_ALREADY_OWNED for a non-consumable. The SKU is recorded in the "Test"
     * preferences and native code is told on the GL thread. On success, the SKU's price is sent
     * with the purchase for AppsFlyer validation.
     */
    private void onIabPurchaseHasFinished(final int resultCode, final Purchase purchase, final String fsku, final boolean consumable) {
        if(purchase == null) {
            try {
                mBillingClient.queryPurchasesAsync(SkuType.INAPP,
                        new PurchasesResponseListener() {
                            @Override
                            public void onQueryPurchasesResponse(BillingResult billingResult,
                                                                 List<Purchase> purchaseList) {
                                for(Purchase purchase : purchaseList) {
                                    String sku = purchase.getSkus().get(0);
                                    if(sku.equals(fsku)) {
                                        onIabPurchaseHasFinished(resultCode, purchase, fsku, consumable);
                                        break;
                                    }
                                }
                            }
                        }
                );
            } catch (Exception e) {
                Log.e("[HM4]", GameHelperUtils.fileAndLine() + "Purchase logging failed:", e);
                Log.d("[HM4]", GameHelperUtils.stackTraceString());
            }
            return;
        }

        boolean result = resultCode == BillingResponseCode.OK;
        boolean duplication = resultCode == BillingResponseCode.ITEM_ALREADY_OWNED;
        // An already-owned non-consumable is still counted as successful, so the game unlocks it
        // again instead of showing an error; an already-owned consumable stays a failure, with
        // duplication set.
        if (!consumable && duplication) {
            result = true;
        }

        Log.d("[HM4]", GameHelperUtils.fileAndLine() + "Purchase: " + purchase + ", sku: \"" + fsku + "\", result: " + resultCode + ", successful: " + result);

        final GHActivity ctx = GHActivity.getGHActivity();

        boolean cancelled = resultCode == BillingResponseCode.USER_CANCELED;

        // Synchronous commit of the SKU as a boolean key, before native code hears of the
        // purchase.
        Editor edit = ctx.getSharedPreferencesEditor();
        edit.putBoolean(fsku, true);
        edit.commit();

        final boolean fresult = result;
        ctx.getGLView().queueEvent(() -> {
            if(purchase != null) {
                nativeEndIAP(fresult, cancelled, fsku, purchase.getPurchaseToken(), duplication);
            } else {
                nativeEndIAP(fresult, cancelled, fsku, null, duplication);
            }
        });

        if (result) {
            try {
                // Preparation for AppsFlyer
                List<String> skuList = new ArrayList<>();
                skuList.add(fsku);
                SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
                params.setSkusList(skuList).setType(SkuType.INAPP);
                ctx.mBillingClient.querySkuDetailsAsync(params.build(),
                        new SkuDetailsResponseListener() {
                            @Override
                            public void onSkuDetailsResponse(BillingResult billingResult,
                                                             List<SkuDetails> skuDetails) {
                                if(billingResult.getResponseCode() != BillingResponseCode.OK) {
                                    Log.e("[HM4]", "Error retrieving SKU details in onIabPurchaseHasFinished: " + billingResult.getDebugMessage());
                                    return;
                                }
                                if(skuDetails.isEmpty()) {
                                    Log.e("[HM4]", "Error retrieving SKU details in onIabPurchaseHasFinished: Could not find SKU " + fsku);
                                } else {
                                    SkuDetails details = skuDetails.get(0);

                                    // Converts micros to units rounded to two decimals: 1,990,000
                                    // micros gives 1.99f, then 199.0 after multiplying by 100,
                                    // Math.round gives 199, and dividing by 100.0 gives "1.99";
                                    // 2,000,000 micros gives "2.0".
                                    String priceString = "" + Math.round(details.getPriceAmountMicros() / 1000000f * 100.0) / 100.0;
                                    String currencyString = details.getPriceCurrencyCode();
                                    Log.d("[HM4]", GameHelperUtils.fileAndLine() + "Rounded price: " + priceString + " Currency: " + currencyString);

                                    AppsFlyerLib.getInstance().validateAndLogInAppPurchase(ctx, ctx.mBase64EncodedPublicKey, purchase.getSignature(), purchase.getOriginalJson(), priceString, currencyString, null);
                                }
                            }
                        });
            } catch (Exception e) {
                Log.e("[HM4]", GameHelperUtils.fileAndLine() + "Error retrieving SKU details in onIabPurchaseHasFinished:", e);
            }
        }
    }

    private native static void nativeEndIAP(final boolean success, final boolean cancelled, final String sku, String purchaseToken, final boolean alreadyOwned);

    /**
     * Called by native code once the game has applied a purchase. A consumable is consumed by its
     * token so it can be bought again. For a non-consumable the token is not used: owned purchases
     * are searched by SKU and any matching purchase that is not yet acknowledged is acknowledged.
     * Both outcomes are only logged.
     */
    public static void inAppPurchaseFinish(String sku, String purchaseToken, boolean consumable) {
        if(consumable) {
            ConsumeParams consumeParams = ConsumeParams.newBuilder().setPurchaseToken(purchaseToken).build();
            GHActivity activity = getGHActivity();
            activity.mBillingClient.consumeAsync(consumeParams, new ConsumeResponseListener() {
                @Override
                public void onConsumeResponse(BillingResult billingResult, String s) {
                    if(billingResult.getResponseCode() != BillingResponseCode.OK) {
                        Log.e("[HM4]", GameHelperUtils.fileAndLine() + "Error consuming purchase for item " + sku + ": " + billingResult.getDebugMessage());
                        return;
                    }
                    Log.d("[HM4]", GameHelperUtils.fileAndLine() + "Purchase successfully consumed for item: " + sku);
                }
            });
        } else {
            GHActivity activity = getGHActivity();
            activity.mBillingClient.queryPurchasesAsync(SkuType.INAPP, new PurchasesResponseListener() {
                @Override
                public void onQueryPurchasesResponse(BillingResult billingResult,
                                                     List<Purchase> purchaseList) {
                    for(Purchase purchase : purchaseList) {
                        String purchaseSku = purchase.getSkus().get(0);
                        if(purchaseSku.equals(sku)) {
                            // Acknowledge approved purchases
                            if (!purchase.isAcknowledged()) {
                                AcknowledgePurchaseParams acknowledgePurchaseParams =
                                        AcknowledgePurchaseParams.newBuilder()
                                                .setPurchaseToken(purchase.getPurchaseToken())
                                                .build();
                                GHActivity.getGHActivity().mBillingClient.acknowledgePurchase(acknowledgePurchaseParams,
                                        new AcknowledgePurchaseResponseListener() {
                                            @Override
                                            public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                                                if (billingResult.getResponseCode() != BillingResponseCode.OK) {
                                                    Log.e("[HM4]", "Error acknowledging purchase of non-consumable item " + sku + ": " + billingResult.getDebugMessage());
                                                } else {
                                                    Log.d("[HM4]", "Successfully acknowledged purchase of non-consumable item: " + sku);
                                                }
                                            }
                                        });
                            }
                        }
                    }

                }
            });
        }
    }



    /**
     * Installs Helpshift with in-app notifications, registers an events listener, and asks for the
     * unread message count. When the count arrives, the listener stores it in
     * mHelpshiftUnreadMessages, and a session end asks for it again. Any exception is logged and
     * leaves the flag false, so a later call retries.
     */
    public void initHelpshift() {
        if(mHelpshiftInitialized) { return; }

        Log.d("[HM4]", "GHActivity::initHelpshift(");
        try {
            final GHActivity ctx = GHActivity.getGHActivity();

            final Map<String, Object> helpshiftConfiguration = new HashMap<>();
            helpshiftConfiguration.put("enableInAppNotification", true);
            Helpshift.install(getApplication(), "HELPSHIFT_PLATFORM_ID", "support-domain.example", helpshiftConfiguration);

            // Setting up listeners
            Helpshift.setHelpshiftEventsListener(new HelpshiftEventsListener(){
                @Override
                public void onEventOccurred(String eventName, Map<String,Object> data) {
                    Log.d("[HM4]", "HelpshiftEventsListener.onEventOccurred(" + eventName + ")");
                    switch (eventName) {
                        case "helpshiftSessionStarted":
                            Log.d("[HM4]", "HelpshiftEvent.SDK_SESSION_STARTED");
                            break;

                        case "helpshiftSessionEnded":
                            Log.d("[HM4]", "HelpshiftEvent.SDK_SESSION_ENDED");
                            // A fresh unread count is requested after each support session ends;
                            // it arrives later as a receivedUnreadMessageCount event.
                            Helpshift.requestUnreadMessageCount(true);
                            break;

                        case "receivedUnreadMessageCount":
                            // The count comes from the event data as a boxed number, and the
                            // fromCache flag shows whether it came from the SDK's cache rather
                            // than the server.
                            ctx.mHelpshiftUnreadMessages = (int) data.get("count");
                            boolean fromCache = (boolean) data.get("fromCache");
                            Log.d("[HM4]", "HelpshiftEvent.RECEIVED_UNREAD_MESSAGE_COUNT > data = {\n" +
                                    "    DATA_MESSAGE_COUNT = " + String.valueOf(ctx.mHelpshiftUnreadMessages) + ",\n" +
                                    "    DATA_MESSAGE_COUNT_FROM_CACHE = " + String.valueOf(fromCache) + "\n" +
                                    "}");
                            break;
                    }
                }

                @Override
                public void onUserAuthenticationFailure(HelpshiftAuthenticationFailureReason reason) {
                    Log.e("[HM4]", "HelpshiftEventsListener.onUserAuthenticationFailure(" + reason.toString() + ")");
                }
            });

            // Asks for the count right after install, so the unread total can be known before any
            // support session starts.
            Helpshift.requestUnreadMessageCount(true);

            mHelpshiftInitialized = true;
        } catch (UnsupportedOSVersionException e) {
            // Handle the UnsupportedOSVersionException thrown if someone calls Helpshift.install() on an Android OS version prior to Lollipop (SDK 21).
            Log.e("[HM4]", GameHelperUtils.fileAndLine() + "Helpshift initialization failed: Android OS versions prior to Lollipop (< SDK 21) are not supported: ", e);
        } catch (Exception e) {
            // Handle other cases.
            Log.e("[HM4]", GameHelperUtils.fileAndLine() + "Helpshift initialization failed: ", e);
        }
    }

    /**
     * Initializes Helpshift first if needed, then registers the token; registration is attempted
     * even when that initialization fails.
     */
    public void setHelpshiftPushToken(String token) {
        Log.d("[HM4]", "Helpshift Push Token: " + token);

        if(!mHelpshiftInitialized) {
            initHelpshift();
        }
        Helpshift.registerPushToken(token);
    }
}
