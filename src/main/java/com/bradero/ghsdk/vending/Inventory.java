package com.bradero.ghsdk.vending;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Represents an inventory of SKU details and purchase details.
 */

public class Inventory
{
    /**
     * Both maps are keyed by SKU and are touched only inside synchronized methods.
     */
    Map<String, SkuDetails> mSkuMap = new HashMap<String, SkuDetails>();
    /**
     * A purchase is stored under each of its SKUs, so one purchase may occupy several keys.
     */
    Map<String, Purchase> mPurchaseMap = new HashMap<String, Purchase>();

    public Inventory(){}

    /**
     * Returns the listing details for an in-app product.  This method may also be used for retrieving the details for a subscription.
     * @param sku
     *     The SKU of the item.
     * @return The listing details for the requested product, or null if there is none.
     */
    public synchronized SkuDetails getSkuDetails(String sku)
    {
        return mSkuMap.get(sku);
    }

    /**
     * Returns purchase details for a given product.
     * @param sku The SKU of the item.
     * @return The purchase information for the requested product, or null if there is none.
     */
    public synchronized Purchase getPurchase(String sku)
    {
        return mPurchaseMap.get(sku);
    }
    
    /**
     * Returns whether or not there exists a purchase for the given product.
     * @param sku The SKU of the item.
     * @return true if a purchase for the requested product exists; otherwise, false.
     */
    public synchronized boolean hasPurchase(String sku)
    {
        return mPurchaseMap.containsKey(sku);
    }
    
    /** Returns whether or not details about the requested product are available.
     * @param sku The SKU of the item.
     * @return true if the details for the requested product are available; otherwise, false.
     */
    public synchronized boolean hasDetails(String sku)
    {
        return mSkuMap.containsKey(sku);
    }
    
    /**
     * Erase a purchase (locally) from the inventory, given its product ID. This just
     * modifies the Inventory object locally and has no effect on the server! This is
     * useful when you have an existing Inventory object which you know to be up to date,
     * and you have just consumed an item successfully, which means that erasing its
     * purchase data from the Inventory you already have is quicker than querying for
     * a new Inventory.
     *
     * @param sku The product ID (SKU) whose data will be erased from this Inventory.
     */
    public synchronized void erasePurchase(String sku)
    {
        // Only this SKU's key is removed; other SKUs of the same purchase stay.
        if (mPurchaseMap.containsKey(sku))
        {
            mPurchaseMap.remove(sku);
        }
    }
    
    /**
     * Returns a list of all owned product IDs.
     * @return A list with the SKUs of all owned in-app items.
     */
    public synchronized List<String> getAllOwnedSkus()
    {
        return new ArrayList<String>(mPurchaseMap.keySet());
    }

    /**
     * Returns a list of all purchases.
     * @return A list of all purchases.
     */
    public synchronized List<Purchase> getAllPurchases()
    {
        // A purchase with several SKUs appears once per SKU in this list.
        return new ArrayList<Purchase>(mPurchaseMap.values());
    }

    /**
     * Adds SKU product details to the inventory.
     * @param details The SKU details to add.
     */
    public synchronized void addSkuDetails(SkuDetails details)
    {
        mSkuMap.put(details.getSku(), details);
    }

    /**
     * Adding a SKU that is already present replaces its earlier purchase.
     */
    public synchronized void addPurchase(Purchase purchase)
    {
        for (String sku : purchase.getSkus())
            mPurchaseMap.put(sku, purchase);
    }

    /**
     * Only the maps are copied; the SkuDetails and Purchase objects are shared.
     */
    public synchronized Inventory copy()
    {
        Inventory inventory = new Inventory();
        inventory.mSkuMap = new HashMap<String, SkuDetails>(this.mSkuMap);
        inventory.mPurchaseMap = new HashMap<String, Purchase>(this.mPurchaseMap);
        return inventory;
    }

    public synchronized void merge(Inventory inventory)
    {
        // The copy is taken under the other inventory's lock, so changes to it cannot disturb the
        // putAll calls below.
        Inventory other = inventory.copy();
        // Entries from the other inventory win, and entries absent from it are kept.
        mSkuMap.putAll(other.mSkuMap);
        mPurchaseMap.putAll(other.mPurchaseMap);
    }

    /**
     * Returns the first non-empty currency code found. HashMap order is unspecified, so with mixed
     * currencies the choice is arbitrary. Returns "" when no details carry a code.
     */
    public synchronized String getCurrencyCode()
    {
        for (Map.Entry<String, SkuDetails> entry : mSkuMap.entrySet())
        {
            SkuDetails skuDetail = entry.getValue();
            if (skuDetail == null)
                continue;

            String currencyCode = skuDetail.getPriceCurrencyCode();
            if (currencyCode == null || currencyCode.isEmpty())
                continue;

            return currencyCode;
        }

        return  "";
    }
}
