/*
 * Wraps the Play Billing client to connect it, fetch and cache product details, start purchases,
 * check purchase signatures, acknowledge completed purchases and rebuild the list of owned
 * purchases. All results go into one shared Inventory. getSkuDetails adds details to it, and
 * refreshInventory queries both in-app and subscription purchases into a fresh Inventory and then
 * merges that in. CallbackResponseMultiListener joins the asynchronous fan-out across product
 * types, SKUs and purchases, reporting once after a set number of callbacks. initialize has to run
 * first, because _billingClient is created only there and the query, purchase and consume methods
 * call it directly.
 */
package com.bradero.ghsdk.vending;

import android.app.Activity;
import android.content.Context;
import android.util.Base64;
import android.util.Log;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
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

import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

public class BillingHelper implements PurchasesUpdatedListener
{
    private static final String _tag = "billing";
    private static final String KEY_FACTORY_ALGORITHM = "RSA";
    /**
     * Each purchase's signature is checked against its original JSON using this RSA scheme.
     */
    private static final String SIGNATURE_ALGORITHM = "SHA1withRSA";

    /**
     * Shared cache that getSkuDetails and refreshInventory fill; getInventory returns this live
     * object, not a copy.
     */
    private final Inventory _inventory = new Inventory();
    /**
     * Base64 form of the RSA public key; it is decoded again on every verification.
     */
    private final String _publicKeyBase64;
    protected BillingClient _billingClient;
    /**
     * Set by the setup callback and cleared on disconnect; connect uses it to skip reconnecting,
     * and resetPurchases does nothing while it is false.
     */
    private boolean _connected = false;

	PurchaseUpdatedListener _purchaseUpdateListener = null;
    
    public BillingHelper(String publicKeyBase64)
    {
        this._publicKeyBase64 = publicKeyBase64;
    }

    public Inventory getInventory()
    {
        return _inventory;
    }
    
    public void initialize(Context context, final InitializeResponseListener listener)
    {
        // A repeated initialize reuses the existing client and only retries the connection.
        if (_billingClient == null)
            _billingClient = _createBillingClient(context);
        connect(listener);
    }

    void connect(final InitializeResponseListener listener)
    {
        // When already connected, success is reported synchronously and the client is not touched.
        if (_connected)
        {
            listener.onInitializeCompleted(true);
            return;
        }

        _billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingServiceDisconnected() {
                // Clearing the flag makes the next initialize start a new connection; the
                // initialize listener is not told about the disconnect.
                _connected = false;
            }

            @Override
            public void onBillingSetupFinished(BillingResult billingResult){
                Log.d(_tag, "connected: " + billingResult.getDebugMessage());
                // Any non-OK setup result leaves _connected false, so a later initialize tries
                // again.
                if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK)
                {
                    listener.onInitializeCompleted(false);
                    return;
                }

                _connected = true;
                listener.onInitializeCompleted(true);
            }
        });
    }
    
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases)
    {
        Log.d(_tag, "onPurchaseUpdated: code=" + billingResult.getResponseCode() + " message=" + billingResult.getDebugMessage() + " purchases=" + (purchases==null ? "null" : purchases.size()));
        // Failures and user cancellations reach the listener with a null purchase, and the
        // purchases list is ignored.
        if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK)
        {
            if (_purchaseUpdateListener != null)
            {
				Log.d(_tag, "Before _purchaseUpdateListener.onPurchaseUpdatedListener " + _purchaseUpdateListener);
				_purchaseUpdateListener.onPurchaseUpdatedListener(billingResult, null);
            }
            
            return;
        }
        
        // Purchases delivered here are not added to _inventory; a later refreshInventory picks
        // them up.
        if (purchases != null)
        {
            for (Purchase purchase : purchases)
            {
                Log.d(_tag, "onPurchaseUpdated: purchase=" + purchase.toString());
                Log.d(_tag, "onPurchaseUpdated: " + purchase.getOriginalJson());
                // A purchase with a bad signature is dropped; apart from the log written in
                // _verifyPurchase, the listener hears nothing about it.
                if (!_verifyPurchase(purchase))
                    continue;

                Log.d(_tag, "Purchase signature verified");
                _handlePurchase(billingResult, purchase);
            }
        }
    }
	
	/**
	 * Only one listener is kept; setting a new one replaces the old.
	 */
	public void setPurchaseUpdateListener(final PurchaseUpdatedListener listener)
	{
		_purchaseUpdateListener = listener;
	}

    public void getSkuDetails(final List<String> productSkus, final GetSkuDetailsResponseListener listener)
    {
        // Only SKUs without cached details are queried; cached ones are served straight from
        // _inventory.
        List<String> skusToQuery = new ArrayList<>();
        for (String sku : productSkus)
        {
            if (!_inventory.hasDetails(sku))
                skusToQuery.add(sku);
        }

        // If every SKU is already cached, skusToQuery is empty, both type queries complete at once
        // with OK, and this callback runs synchronously on the calling thread.
        _queryDetails(_inventory, skusToQuery, new CallbackResponseListener()
        {
            @Override
            public void onCallbackCompleted(BillingResult billingResult)
            {
                // Runs even if a query failed. The result follows the order of productSkus and
                // leaves out SKUs that still have no details; for example, asking for a, b and c
                // when the store knows nothing of b gives [a, c].
                List<SkuDetails> skus = new ArrayList<>();
                for(String productSku : productSkus)
                {
                    if(_inventory.hasDetails(productSku))
                        skus.add(_inventory.getSkuDetails(productSku));
                }

                if (listener!=null)
                    listener.onGetSkuDetailsCompleted(skus);
            }
        });
    }

    public List<SkuDetails> getSkuDetailsSync(List<String> productIds)
    {
        // Blocks the calling thread until the asynchronous getSkuDetails callback counts down the
        // latch.
        final CountDownLatch lock = new CountDownLatch(1);
        final List<SkuDetails> skuDetailsResponse = new ArrayList<>();

        getSkuDetails(productIds, new GetSkuDetailsResponseListener()
        {
             @Override
            public void onGetSkuDetailsCompleted(List<SkuDetails> skuDetails) 
            { 
                skuDetailsResponse.addAll(skuDetails);
                lock.countDown();
            } 
        });

        try
        {
            lock.await();
        }
        catch (InterruptedException e)
        {
            e.printStackTrace();
            // Restores the interrupt flag so callers further up can see it, and reports the
            // interruption as a null result.
            Thread.currentThread().interrupt();
            return null;
        }

        // An empty result is returned as null, so callers check for null rather than for size
        // zero.
        if (skuDetailsResponse.size() == 0)
            return  null;

        return skuDetailsResponse;
    }

    public SkuDetails getSkuDetailsSync(String productId)
    {
        List<String> product_ids = new ArrayList<>();
        product_ids.add(productId);

        List<SkuDetails> details = getSkuDetailsSync(product_ids);
        // Returns null when nothing was found; otherwise returns the single entry that was asked
        // for.
        if (details==null || details.size()==0)
            return  null;

        return details.get(0);
    }

    public BillingResult launchBillingFlow(final Activity activity, SkuDetails skuDetails)
    {
        Log.d(_tag, "Purchase started for product "+(skuDetails!=null?skuDetails.getSku():""));
        // The returned BillingResult only says whether the flow started; the purchase outcome
        // arrives later in onPurchasesUpdated.
        BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                .setSkuDetails(skuDetails)
                .build();
        return _billingClient.launchBillingFlow(activity, flowParams);
    }

    public void refreshInventory(final RefreshInventoryResponseListener listener)
    {
        // Results are gathered in a separate Inventory, so _inventory changes only once, after
        // both the in-app and subscription queries have finished.
        final Inventory inventory = new Inventory();
        _queryPurchases(inventory, new CallbackResponseListener()
        {
            @Override
            public void onCallbackCompleted(BillingResult billingResult)
            {
                // Merging adds and overwrites entries but never removes them, so a purchase the
                // store no longer returns stays in _inventory. The merge also runs when a query
                // failed, using whatever had arrived.
                _inventory.merge(inventory);
                listener.onRefreshCompleted();
            }
        });
    }

    public void resetPurchases()
    {
        if (!_connected)
        {
            Log.d(_tag, "BillingClient not connected");
            return;
        }

        // Consumes every cached purchase in PURCHASED state. Entries stay in _inventory, and the
        // result of each consume is only logged.
        for (final Purchase purchase : _inventory.getAllPurchases())
        {
            if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED)
                continue;

            ConsumeParams params = ConsumeParams.newBuilder()
                    .setPurchaseToken(purchase.getPurchaseToken())
                    .build();
            _billingClient.consumeAsync(params, new ConsumeResponseListener()
            {
                @Override
                public void onConsumeResponse(BillingResult billingResult, String purchaseToken)
                {
                    Log.d(_tag, "Purchase reset " + purchase.toString());
                }
            });
        }
    }

    /**
     * Returns the first non-empty currency code among the cached details, in HashMap order; it
     * gives an empty string until some details have been cached.
     */
    public String getStoreCurrencyCode()
    {
        return _inventory.getCurrencyCode();
    }
    
    protected BillingClient _createBillingClient(Context context)
    {
        // Registering this class as the listener sends launchBillingFlow results to
        // onPurchasesUpdated. enablePendingPurchases lets PENDING purchases be delivered, which
        // _handlePurchase only logs.
        return BillingClient.newBuilder(context)
                .setListener(this)
                .enablePendingPurchases()
                .build();
    }
    
    
    public static PublicKey _generatePublicKey(String encodedPublicKey)
    {
        try
        {
            // Expects the Base64 form of an X.509-encoded RSA public key. A malformed key becomes
            // an IllegalArgumentException, which _verifyPurchase does not catch.
            byte[] decodedKey = Base64.decode(encodedPublicKey, Base64.DEFAULT);
            KeyFactory keyFactory = KeyFactory.getInstance(KEY_FACTORY_ALGORITHM);
            return keyFactory.generatePublic(new X509EncodedKeySpec(decodedKey));
        }
        catch (NoSuchAlgorithmException e)
        {
            // "RSA" is guaranteed to be available.
            throw new RuntimeException(e);
        }
        catch (InvalidKeySpecException e)
        {
            Log.e(_tag, "Invalid key specification.");
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * Returns true only when the signature over the exact original JSON verifies against the
     * configured key. Bad signature encoding and crypto errors give false, but a bad public key
     * throws from _generatePublicKey.
     */
    protected boolean _verifyPurchase(Purchase purchase)
    {
        String signedData = purchase.getOriginalJson();
        String signature = purchase.getSignature();

        PublicKey key = _generatePublicKey(_publicKeyBase64);


        byte[] signatureBytes;
        try
        {
            // Android's Base64 throws IllegalArgumentException on malformed input, so a garbled
            // signature fails verification instead of propagating.
            signatureBytes = Base64.decode(signature, Base64.DEFAULT);
        }
        catch (IllegalArgumentException e)
        {
            Log.e(_tag, "Base64 decoding failed.");
            return false;
        }

        Signature signatureAlgorithm;
        boolean result;
        try
        {
            signatureAlgorithm = Signature.getInstance(SIGNATURE_ALGORITHM);
            signatureAlgorithm.initVerify(key);
            // The signed bytes are the unmodified getOriginalJson string, encoded with the
            // platform default charset; any change to that text makes verification fail.
            signatureAlgorithm.update(signedData.getBytes());
            result = signatureAlgorithm.verify(signatureBytes);
            if (!result)
            {
                Log.e(_tag, "Signature verification failed.");
                return false;
            }
            return true;
        }
        catch (NoSuchAlgorithmException e)
        {
            Log.e(_tag, "NoSuchAlgorithmException.");
        }
        catch (InvalidKeyException e)
        {
            Log.e(_tag, "Invalid key specification.");
        }
        catch (SignatureException e)
        {
            Log.e(_tag, "Signature exception.");
        }
        return false;
    }

    void _acknowledgePurchase(final Purchase purchase, final CallbackResponseListener listener)
    {
        // Only PURCHASED purchases can be acknowledged; a pending or unknown one gets a made-up
        // ERROR result.
        if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED)
        {
            if (listener != null)
            {
                listener.onCallbackCompleted(BillingResult.newBuilder()
                        .setResponseCode(BillingClient.BillingResponseCode.ERROR)
                        .setDebugMessage("Purchase is not completed")
                        .build());
            }

            return;
        }

        // An already acknowledged purchase gets a made-up OK result synchronously, so a non-null
        // listener is called exactly once on each of the three paths.
        if (!purchase.isAcknowledged())
        {
            AcknowledgePurchaseParams acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder()
                    .setPurchaseToken(purchase.getPurchaseToken())
                    .build();
            _billingClient.acknowledgePurchase(acknowledgePurchaseParams, new AcknowledgePurchaseResponseListener()
            {
                @Override
                public void onAcknowledgePurchaseResponse(BillingResult billingResult)
                {
                    Log.d(_tag, "Acknowledge purchase result: " + billingResult.getResponseCode() + ", " + billingResult.getDebugMessage());
                    if (listener != null)
                        listener.onCallbackCompleted(billingResult);
                }
            });
        }
        else
        {
            if (listener != null)
            {
                listener.onCallbackCompleted(BillingResult.newBuilder()
                        .setResponseCode(BillingClient.BillingResponseCode.OK)
                        .build());
            }
        }
    }

    void _handlePurchase(BillingResult billingResult, Purchase purchase)
    {
        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED)
        {
            // The acknowledgement is not awaited, so the listener is notified before it completes
            // and whatever its outcome.
            _acknowledgePurchase(purchase, null); 
			if (_purchaseUpdateListener != null)
				_purchaseUpdateListener.onPurchaseUpdatedListener(billingResult, purchase);
        }
        else if (purchase.getPurchaseState() == Purchase.PurchaseState.PENDING)
        {
            // Pending purchases are neither acknowledged nor reported. Once the store shows one as
            // PURCHASED, refreshInventory acknowledges it.
            Log.d(_tag, "Purchase pending");
        }
        else
        {
            Log.d(_tag, "Purchase unspecified state");
        }
    }

    void _queryPurchases(final Inventory inventory, final String skuType, final CallbackResponseListener listener)
    {
        // The count starts at zero because the number of purchases is known only inside the
        // callback, where setPending sets it.
        final CallbackResponseMultiListener multiListener = new CallbackResponseMultiListener(0, listener);
        _billingClient.queryPurchasesAsync(skuType, new PurchasesResponseListener()
        {
            @Override
            public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases)
            {
                Log.d(_tag, "onQueryPurchasesResponse: code=" + billingResult.getResponseCode() + " message=" + billingResult.getDebugMessage() + " purchases=" + (purchases==null ? "null" : purchases.size()));
                // Error and empty results go straight to the caller's listener and bypass
                // multiListener, because its count was never set and it would never reach zero.
                if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK)
                {
                    if (listener!=null)
                        listener.onCallbackCompleted(billingResult);
                    return;
                }

                if (purchases == null || purchases.size()==0)
                {
                    if (listener!=null)
                        listener.onCallbackCompleted(billingResult);
                    return;
                }


                // Each purchase must produce exactly one completion on multiListener. It comes
                // directly when the purchase fails verification or has no SKUs, and otherwise
                // through a nested listener once all of that purchase's SKU detail queries return.
                // Example: with two purchases, the first covering x and y, pending is 2. The x and
                // y replies bring the nested count to 0, which completes once (pending 1), and the
                // second purchase completes once more (pending 0), which notifies the caller.
                multiListener.setPending(purchases.size());
                for (Purchase purchase : purchases)
                {
                    Log.d(_tag, "onQueryPurchasesResponse: purchase=" + purchase.toString());

                    if (!_verifyPurchase(purchase))
                    {
                        multiListener.onCallbackCompleted(billingResult);
                        continue;
                    }

                    // The purchase is stored before its details are fetched. Acknowledgement is
                    // not awaited and is skipped inside _acknowledgePurchase unless the purchase
                    // is PURCHASED.
                    inventory.addPurchase(purchase);
                    _acknowledgePurchase(purchase, null); 
                    
                    if(purchase.getSkus().size()>0)
                    {
                        // Details are queried with the same product type the purchase was listed
                        // under.
                        CallbackResponseMultiListener listener = new CallbackResponseMultiListener(purchase.getSkus().size(), multiListener);
                        for(String sku : purchase.getSkus())
                            _queryDetails(inventory, sku, skuType, listener);
                    }
                    else
                    {
                        multiListener.onCallbackCompleted(billingResult);
                    }
                }
            }
        });
    }

    void _queryPurchases(final Inventory inventory, final CallbackResponseListener listener)
    {
        // Each product type completes once; the caller is notified after both have finished, and
        // gets the BillingResult of whichever finished last.
        final CallbackResponseMultiListener multiListener = new CallbackResponseMultiListener(2, listener);
        _queryPurchases(inventory, BillingClient.SkuType.INAPP, multiListener);
        _queryPurchases(inventory, BillingClient.SkuType.SUBS, multiListener);
    }

    void _queryDetails(final Inventory inventory, String productId,String skuType, final CallbackResponseListener listener)
    {
        List<String>skus = new ArrayList<>();
        skus.add(productId);

        SkuDetailsParams params = SkuDetailsParams.newBuilder()
                .setSkusList(skus)
                .setType(skuType)
                .build();

        _billingClient.querySkuDetailsAsync(params, new SkuDetailsResponseListener()
        {
            @Override
            public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList)
            {
                // An error is passed on without adding any details to the inventory.
                if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK)
                {
                    if (listener!=null)
                        listener.onCallbackCompleted(billingResult);
                    return;
                }

                for (SkuDetails details : skuDetailsList)
                    inventory.addSkuDetails(details);

                if (listener!=null)
                    listener.onCallbackCompleted(billingResult);
            }
        });
    }

    void _queryDetails(final Inventory inventory, List<String> productIds,String skuType, final CallbackResponseListener listener)
    {
        // An empty list completes at once with OK, because a multi-listener with a count of zero
        // would never fire. The listener here is used without a null check.
        if (productIds.size() == 0)
        {
            listener.onCallbackCompleted(BillingResult.newBuilder()
                    .setResponseCode(BillingClient.BillingResponseCode.OK)
                    .build());
            return;
        }

        final CallbackResponseMultiListener multiListener = new CallbackResponseMultiListener(productIds.size(), listener);

        for (String productId : productIds)
            _queryDetails(inventory, productId, skuType, multiListener);
    }
    
    void _queryDetails(final Inventory inventory, List<String> productIds, final CallbackResponseListener listener)
    {
        // The caller does not say which type each ID is, so every ID is queried on its own as both
        // INAPP and SUBS. For example, 3 IDs send 6 requests, and the listener fires once after
        // all 6 return.
        final CallbackResponseMultiListener multiListener = new CallbackResponseMultiListener(2, listener);
        _queryDetails(inventory, productIds, BillingClient.SkuType.INAPP, multiListener);
        _queryDetails(inventory, productIds, BillingClient.SkuType.SUBS, multiListener);
    }
    

    public interface InitializeResponseListener
    {
        void onInitializeCompleted(boolean result);
    }

    public interface RefreshInventoryResponseListener
    {
        void onRefreshCompleted();
    }

    public interface GetSkuDetailsResponseListener
    {
        void onGetSkuDetailsCompleted(List<SkuDetails> skuDetailsList);
    }

    public interface CallbackResponseListener
    {
        void onCallbackCompleted(BillingResult billingResult);
    }

    /**
     * A countdown join that calls the wrapped listener when the count reaches zero, passing on the
     * result of the final callback; earlier results, including errors, are not passed on. Extra
     * calls push the count below zero, and it never fires again. The methods are synchronized so
     * that concurrent completions decrement the count consistently.
     */
    public static class CallbackResponseMultiListener implements CallbackResponseListener
    {
        private int _pending;
        private final CallbackResponseListener _listener;

        CallbackResponseMultiListener(int pending, CallbackResponseListener listener)
        {
            this._pending = pending;
            this._listener = listener;
        }

        /**
         * For counts not known at construction; it has to be called before any completion arrives,
         * or the early completions are counted against the old value.
         */
        public synchronized void setPending(int pending)
        {
            this._pending = pending;
        }

        @Override
        public synchronized void onCallbackCompleted(BillingResult billingResult)
        {
            this._pending--;

            if (this._pending == 0)
            {
                if (this._listener != null)
                    this._listener.onCallbackCompleted(billingResult);
            }
        }
    }
    
    /**
     * Called with a null purchase for failed or cancelled flows, and with the purchase for each
     * verified one in PURCHASED state.
     */
    public interface PurchaseUpdatedListener
    {
        void onPurchaseUpdatedListener(BillingResult billingResult, Purchase purchase);
    }
}
