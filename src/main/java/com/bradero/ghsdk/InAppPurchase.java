/*
 * Exposes store billing to Java callers and to native code on top of a BillingHelper. initialize
 * builds the helper once, routes its purchase updates into _handlePurchase, and on setup
 * completion records readiness and refreshes inventory. Purchase, failure and restore outcomes go
 * to _eventHandler, whose default forwards them to native code through a callback pair set from
 * JNI and drops them while that pointer is 0. Two per-purchase listeners, one for Java callers and
 * one for JNI callers, are consumed by the next purchase update. The static FromJNI methods act on
 * _instance and return a neutral or uninitialized value when it is null.
 */
package com.bradero.ghsdk;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.bradero.ghsdk.vending.BillingHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

class InAppPurchase
{
    private static final String _tag = "iap";

    /**
     * Each construction makes this object the shared instance used by instance() and every JNI
     * entry point.
     */
    public InAppPurchase() {
        _instance = this;
    }

    public static InAppPurchase instance() {
        if( _instance == null )
            _instance = new InAppPurchase();
        return _instance;
    }

    /**
     * Only the first call, while no helper exists, builds and wires it; later calls change
     * nothing. The true return says nothing about setup, whose outcome arrives later through the
     * completion callback.
     */
    public boolean initialize(Activity activity, String publicKey)
    {
        if(_billingHelper == null) {
            _billingHelper = _createBillingHelper(publicKey);

            _billingHelper.setPurchaseUpdateListener(new BillingHelper.PurchaseUpdatedListener() {
                @Override
                public void onPurchaseUpdatedListener(BillingResult result, Purchase purchase) {
                    _handlePurchase(result, purchase);
                }
            });

            _billingHelper.initialize(activity, new BillingHelper.InitializeResponseListener() {
                @Override
                public void onInitializeCompleted(boolean result) {
                    _ready = result;
                    // The refresh runs even when setup failed; with _ready false it then reports a
                    // restore failure through the event handler instead of querying the store.
                    _refreshInventory();
                }
            });
        }
        return true;
    }

    /**
     * Protected factory, so a subclass can supply a different helper.
     */
    protected BillingHelper _createBillingHelper(String publicKey)
    {
        return new BillingHelper(publicKey);
    }

    /**
     * Handles every purchase update from the helper. The two per-purchase listeners are notified
     * first and then cleared, so each one sees at most one result. The event handler then gets one
     * failure or success event per product id in the purchase. A success also marks purchases as
     * changed and refreshes inventory.
     */
    void _handlePurchase(BillingResult result, Purchase purchase)
    {
        Logger.info(_tag, "purchase updated ("
                + result.getDebugMessage() + "): "
                + (purchase != null ? purchase.toString() : ""));

        if(_purchaseFinishedListener != null) {
            IapResult iapResult = new IapResult();
            iapResult.success = (result.getResponseCode() == BillingResponseCode.OK);
            // A missing purchase yields an empty token rather than null.
            iapResult.token = purchase != null ? purchase.getPurchaseToken() : "";
            iapResult.errorCode = result.getResponseCode();
            iapResult.message = result.getDebugMessage();

            _purchaseFinishedListener.onPurchaseFinished(iapResult);
            _purchaseFinishedListener = null;
        }
        if(_purchaseProductFromJniListener != null) {
            _purchaseProductFromJniListener.onPurchaseFinished(result);
            _purchaseProductFromJniListener = null;
        }

        if(result.getResponseCode() != BillingResponseCode.OK){
            Logger.error(_tag, "Purchase update error " +
                    result.getResponseCode() + ": " + result.getDebugMessage());

            Logger.info(_tag, "purchase status: failed "
                    + "(code=" + result.getResponseCode()
                    + ", description=" + result.getDebugMessage()
                    + (purchase == null ? ", purchase=null" : "")
                    + ")");
            if(_eventHandler != null)
            {
                if(purchase != null){
                    // Price comes from micros, so 1990000 micros becomes 1.99; a product whose
                    // details cannot be found reports 0.0 and an empty currency.
                    for(String productId : purchase.getSkus()){
                        SkuDetails skuDetails = _billingHelper.getSkuDetailsSync(productId);
                        _eventHandler.onPurchaseFailed(
                                productId,
                                skuDetails != null? skuDetails.getPriceAmountMicros()/1E6 : 0.0,
                                skuDetails != null? skuDetails.getPriceCurrencyCode() : "",
                                result.getResponseCode());
                    }
                }
                else {
                    // Without a purchase object, a single failure event is sent with an empty
                    // product id.
                    _eventHandler.onPurchaseFailed("", 0.0, "", result.getResponseCode());
                }
            }
            return;
        }

        Logger.info(_tag, "purchase status: succeeded");
        // Stays true until native code clears it through _resetPurchasesChangedFromJNI.
        _purchasesChanged = true;

        // A success with no purchase object sends no success event but still refreshes inventory
        // below.
        if(_eventHandler != null && purchase != null)
        {
            for(String productId : purchase.getSkus()){
                SkuDetails skuDetails = _billingHelper.getSkuDetailsSync(productId);

                _eventHandler.onPurchaseSucceeded(
                        productId,
                        skuDetails != null? skuDetails.getPriceAmountMicros()/1E6 : 0.0,
                        skuDetails != null? skuDetails.getPriceCurrencyCode() : "",
                        purchase.getPurchaseToken());
            }
        }
        // The refresh reports every owned purchase as restored, so the product just bought is
        // announced again that way.
        _refreshInventory();
    }

    /**
     * Returns null, not an empty array, when the query throws.
     */
    public JSONArray getProductInformation(List<String> productIds)
    {
        try {
            return _getProductInformation(productIds);
        }
        catch (Exception e) {
            Logger.error(_tag, e);
        }

        return null;
    }

    void setPurchaseFinishedListener(OnPurchaseFinishedListener purchaseFinishedListener){
        _purchaseFinishedListener = purchaseFinishedListener;
    }

    /*
     * result: The result of the purchase.
     */
    public interface OnPurchaseFinishedListener {
        void onPurchaseFinished(IapResult result);
    }

    /*
     * result: The result of the purchase.
     */
    public interface OnPurchaseProductFromJNIFinishedListener {
        void onPurchaseFinished(BillingResult result);
    }

    /**
     * The listener is installed before the launch and stays installed even if the launch fails,
     * until the next purchase update consumes it. True means only that the billing flow started;
     * the outcome reaches the listener later.
     */
    public boolean purchaseProduct(String productId, OnPurchaseFinishedListener listener)
    {
        try {
            setPurchaseFinishedListener(listener);
            BillingResult result = _launchBillingFlow(productId);
            return result.getResponseCode() == BillingResponseCode.OK;
        }
        catch (Exception e) {
            Logger.error(_tag, e);
        }

        return false;
    }

    public void resetPurchases() {
        _billingHelper.resetPurchases();
    }

    public String getStoreCurrency()
    {
        return _billingHelper.getStoreCurrencyCode();
    }

    //======================================================================================
    // Protected
    //======================================================================================
    protected void setInternalInAppPurchaseEventHandler(Types.InAppPurchaseEventCallback callback)
    {
        // Replaces the default handler, so while it is set no purchase or restore event reaches
        // native code; restoreInternalInAppPurchaseEventHandler brings the default back.
        _eventHandler = callback;
    }

    protected void restoreInternalInAppPurchaseEventHandler()
    {
        _eventHandler = _eventHandlerDefault;
    }



    //======================================================================================
    // Private Members
    //======================================================================================
    private boolean _isReady()
    {
        // Reads readiness under _mutex, the same lock that guards the native callback pair.
        synchronized (_mutex) {
            return _ready;
        }
    }
    private boolean _ready = false;
    /**
     * Opaque values from native code, passed back unchanged with every forwarded event; a
     * _callback of 0 means no native receiver is registered.
     */
    private long _callback = 0;
    private long _callbackParam = 0;
    private boolean _purchasesChanged = false;
    private final Object _mutex = new Object();
    protected BillingHelper _billingHelper = null;

    //======================================================================================
    // Events
    //======================================================================================
    private final Types.InAppPurchaseEventCallback _eventHandlerDefault = new Types.InAppPurchaseEventCallback() {
        @Override
        public void onPurchaseStarted(String productId, double price, String currencyCode) {
            // Each method of this default handler checks _callback under _mutex, returns early
            // when it is 0, and calls native code only after releasing the lock.
            synchronized ( _mutex ) {
                if( _callback == 0 ) return;
            }
            BradeRoSdkLib.InAppPurchaseOnPurchaseStarted(
                    _callback, _callbackParam, productId, price, currencyCode);
        }

        @Override
        public void onPurchaseSucceeded(String productId, double price, String currencyCode, String receiptId) {
            synchronized ( _mutex ) {
                if( _callback == 0 ) return;
            }
            BradeRoSdkLib.InAppPurchaseOnPurchaseSucceeded(
                    _callback, _callbackParam, productId, price, currencyCode, receiptId);
        }

        @Override
        public void onPurchaseFailed(String productId, double price, String currencyCode, int error) {
            synchronized ( _mutex ) {
                if( _callback == 0 ) return;
            }
            BradeRoSdkLib.InAppPurchaseOnPurchaseFailed(
                    _callback, _callbackParam, productId, price, currencyCode, error);
        }

        @Override
        public void onPurchaseProductRestored(String productId, double price, String currencyCode, String receiptId) {
            synchronized ( _mutex ) {
                if( _callback == 0 ) return;
            }
            BradeRoSdkLib.InAppPurchaseOnProductRestored(
                    _callback, _callbackParam, productId, price, currencyCode, receiptId);
        }

        @Override
        public void onPurchaseRestoreCompleted() {
            synchronized ( _mutex ) {
                if( _callback == 0 ) return;
            }
            BradeRoSdkLib.InAppPurchaseOnRestoreCompleted(_callback, _callbackParam);
        }

        @Override
        public void onPurchaseRestoreFailed(int error) {
            synchronized ( _mutex ) {
                if( _callback == 0 ) return;
            }
            BradeRoSdkLib.InAppPurchaseOnRestoreFailed(_callback, _callbackParam, error);
        }
    };
    private Types.InAppPurchaseEventCallback _eventHandler = _eventHandlerDefault;
    private OnPurchaseFinishedListener _purchaseFinishedListener = null;
    private OnPurchaseProductFromJNIFinishedListener _purchaseProductFromJniListener = null;

    /**
     * Outcome of one purchase as given to OnPurchaseFinishedListener; copy leaves this object
     * unchanged when passed null.
     */
    public static class IapResult {
        void copy(IapResult other){
            if(other == null){
                return;
            }
            this.token = other.token;
            this.success = other.success;
            this.errorCode = other.errorCode;
            this.message = other.message;
        }

        public String token;
        public boolean success;
        public int errorCode;
        public String message;
    }

    /**
     * Queries details for all ids in one synchronous call and turns each returned product into an
     * object with id, title, description, localizedPrice, price in major units and currencyCode.
     * Ids the store does not return are absent from the array, and a null list gives an empty
     * array.
     */
    private JSONArray _getProductInformation(List<String> productIds) throws Exception
    {
        Logger.info(_tag, "getting product info for: " + Arrays.toString(productIds.toArray()));

        List<SkuDetails> skuDetailsList = _billingHelper.getSkuDetailsSync(productIds);
        JSONArray jsArray = new JSONArray();
        if (skuDetailsList != null){
            for(SkuDetails skuDetails : skuDetailsList){
                JSONObject productInfo = new JSONObject();
                productInfo.put("id",             skuDetails.getSku());
                productInfo.put("title",          skuDetails.getTitle());
                productInfo.put("description",    skuDetails.getDescription());
                productInfo.put("localizedPrice", skuDetails.getPrice());
                productInfo.put("price",          skuDetails.getPriceAmountMicros()/1E6);
                productInfo.put("currencyCode",   skuDetails.getPriceCurrencyCode());
                jsArray.put(productInfo);
            }
        }

        Logger.info(_tag, "received product info: " + jsArray.toString());

        return jsArray;
    }

    /**
     * Returns a synthetic result without contacting the store in two cases: code -1 when billing
     * is not ready, and ITEM_UNAVAILABLE when no details exist for the id. The started event and
     * the checkout record are emitted only after both checks pass, and the started event is sent
     * before the flow is actually launched.
     */
    private BillingResult _launchBillingFlow(String productId) {
        BillingResult result;

        Logger.info(_tag, "starting to purchase product: " + productId);

        if (!_isReady()) {
            String msg = "In App Billing not initialized";
            Logger.info(_tag, msg);
            result = BillingResult.newBuilder()
                    .setResponseCode(-1)
                    .setDebugMessage(msg)
                    .build();
            return result;
        }

        SkuDetails skuDetails = _billingHelper.getSkuDetailsSync(productId);
        if(skuDetails == null){
            String msg = "The product " + productId + " does not exist";
            Logger.info(_tag, msg);
            result = BillingResult.newBuilder()
                    .setResponseCode(BillingResponseCode.ITEM_UNAVAILABLE)
                    .setDebugMessage("The product does not exist")
                    .build();
            return result;
        }

        // Read once into a local so the null check and the call see the same handler.
        Types.InAppPurchaseEventCallback callback = _eventHandler;
        if (callback != null) {
            callback.onPurchaseStarted(productId,
                    skuDetails.getPriceAmountMicros()/1E6,
                    skuDetails.getPriceCurrencyCode());
        }

        AppsFlyer.trackInitiatedCheckout(productId,
                skuDetails.getPriceAmountMicros()/1E6,
                skuDetails.getPriceCurrencyCode());

        // The flow is launched from the main activity, not from the activity passed to initialize.
        Activity activity = Util.getMainActivity();
        result = _billingHelper.launchBillingFlow(activity, skuDetails);
        return result;
    }

    /**
     * When billing is not ready, it reports a restore failure with a fixed code and stops.
     * Otherwise the helper refreshes asynchronously; on completion every product id of every owned
     * purchase is reported as restored, followed by one restore-completed event. Nothing is sent
     * if the refresh never completes.
     */
    private void _refreshInventory()
    {
        Logger.info(_tag, "start to refresh inventory");

        if (!_isReady()) {
            Logger.error(_tag, "inventory refresh aborted because IAP has not been initialized yet");
            if(_eventHandler != null){
                _eventHandler.onPurchaseRestoreFailed(268435456);
            }
            return;
        }

        _billingHelper.refreshInventory(new BillingHelper.RefreshInventoryResponseListener() {
            @Override
            public void onRefreshCompleted() {
                for (Purchase purchase : _billingHelper.getInventory().getAllPurchases()) {
                    for(String productId : purchase.getSkus()){
                        SkuDetails skuDetails = _billingHelper.getSkuDetailsSync(productId);
                        double price = skuDetails != null? skuDetails.getPriceAmountMicros()/1E6 : 0.0;
                        String currency = skuDetails != null? skuDetails.getPriceCurrencyCode() : "";
                        if (_eventHandler != null) {
                            _eventHandler.onPurchaseProductRestored(productId, price, currency,
                                    purchase.getPurchaseToken());
                        }
                        Logger.debug(_tag, "refreshing inventory: [" + productId + ", " + price + ", " + currency + "]");
                    }
                }
                Logger.info(_tag, "refresh inventory finished correctly");

                if (_eventHandler != null) {
                    _eventHandler.onPurchaseRestoreCompleted();
                }
            }
        });
    }

    //======================================================================================
    // Statics
    //======================================================================================
    protected static InAppPurchase _instance = null;

    /**
     * Returns an empty string when no instance exists.
     */
    private static String _getStoreCurrencyFromJNI()
    {
        if( _instance != null )
            return _instance.getStoreCurrency();

        return "";
    }

    /**
     * Initializes against the main activity; returns false only when no instance exists.
     */
    private static boolean _initializeFromJNI(final String publicKey)
    {
        if( _instance != null )
            return _instance.initialize(Util.getMainActivity(), publicKey);

        return false;
    }

    /**
     * For JNI to call !!
     */
    private static void _setInAppPurchaseEventHandlerFromJNI(long callback, long callbackParam)
    {
        // Does nothing when no instance exists. Otherwise it stores the native callback pair under
        // the mutex and, if billing is already ready, schedules an inventory refresh so the new
        // receiver gets current purchases replayed.
        if( _instance != null )
        {
            synchronized ( _instance._mutex ) {
                _instance = InAppPurchase.instance();
                _instance._callback = callback;
                _instance._callbackParam = callbackParam;
            }

            if( _instance._isReady() ) {
                _refreshInventoryFromJNI();
            }
        }
    }

    /**
     * For JNI to call !!
     */
    private static boolean _isReadyFromJNI()
    {
        if( _instance != null )
            return _instance._isReady();

        return false;
    }

    /**
     * For JNI to call !!
     */
    private static int _refreshInventoryFromJNI()
    {
        // A missing instance and a missing helper both report kUninitialized. The refresh is
        // posted to the main looper, so kNoError returns before it runs and results arrive only
        // through events.
        if(_instance == null){
            return Types.ErrorCode.kUninitialized.toInt();
        }
        else if(_instance._billingHelper == null){
            return Types.ErrorCode.kUninitialized.toInt();
        }

        Handler handle = new Handler( Looper.getMainLooper() );
        handle.post(new Runnable() {
            @Override
            public void run()
            {
                InAppPurchase._instance._refreshInventory();
            }
        });

        return Types.ErrorCode.kNoError.toInt();
    }

    /**
     * For JNI to call !!
     */
    private static String _getProductInformationFromJNI(String json)
    {
        // Takes a JSON array of id strings, such as ["a","b"], and returns an object with the
        // products array and an empty error. Any exception, including malformed input or a missing
        // instance, yields the fixed IAP error object instead.
        try {
            JSONObject result = new JSONObject();
            JSONArray js = new JSONArray(json);
            List<String> productIds = new ArrayList<>();
            for ( int i = 0; i < js.length() ; i++ ) {
                String id = js.getString(i);
                productIds.add(id);
            }

            JSONArray jsArray = _instance._getProductInformation(productIds);
            result.put("products", jsArray);
            result.put("error", "");
            return result.toString();
        }
        catch (Exception e) {
            Logger.error(_tag, e);
        }

        return "{\"error\":\"IAP error\"}";
    }


    /**
     * For JNI to call !!
     */
    private static boolean _purchaseProductFromJNI(String productId, final long callback, final long callbackData)
    {
        // Launches first and installs the JNI listener only when the launch reports OK, so a false
        // return leaves no native callback pending. The listener later passes success, response
        // code and debug message to native code with the caller's callback pair.
        if (_instance == null)
            return false;
        try {
            BillingResult result = _instance._launchBillingFlow(productId);
            if (result.getResponseCode() != BillingResponseCode.OK)
                return false;

            _instance._purchaseProductFromJniListener = new OnPurchaseProductFromJNIFinishedListener() {
                public void onPurchaseFinished(BillingResult result) {

                    BradeRoSdkLib.InAppPurchasePurchasedProductCallback(
                            callback,
                            callbackData,
                            (result.getResponseCode() == BillingResponseCode.OK),
                            result.getResponseCode(),
                            result.getDebugMessage()
                    );
                }
            };
            return true;
        }
        catch (Exception e) {
            Logger.error(_tag, e);
        }

        return false;
    }

    /**
     * For JNI to call !!
     */
    private static int _resetPurchasesFromJNI()
    {
        // Delegates to the helper; returns kUninitialized only when no instance exists.
        if(_instance == null)
            return Types.ErrorCode.kUninitialized.toInt();

        _instance.resetPurchases();
        return Types.ErrorCode.kNoError.toInt();
    }

    /**
     * For JNI to call !!
     */
    private static boolean _purchasesChangedFromJNI()
    {
        // Reports whether a successful purchase was handled since native code last cleared the
        // flag.
        if( _instance != null )
            return _instance._purchasesChanged;

        return false;
    }

    /**
     * For JNI to call !!
     */
    private static void _resetPurchasesChangedFromJNI()
    {
        if( _instance != null )
            _instance._purchasesChanged = false;
    }

}
