/*
 * Holds the results of one inventory query. queryInventory adds verified purchases and product
 * details here, and the app reads them back by SKU.
 */
package com.obravan.android.billing;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Products and owned purchases from an inventory query, keyed by SKU in the order they came.
 */
public class Inventory {
    private final Map<String, SkuDetails> mSkuMap = new LinkedHashMap<String, SkuDetails>();
    private final Map<String, Purchase> mPurchaseMap = new LinkedHashMap<String, Purchase>();

    public SkuDetails getSkuDetails(String sku) {
        return mSkuMap.get(sku);
    }

    public boolean hasPurchase(String sku) {
        return mPurchaseMap.containsKey(sku);
    }

    public Purchase getPurchase(String sku) {
        return mPurchaseMap.get(sku);
    }

    /** SKUs that have product details. */
    public List<String> getAllSkus() {
        // Returns a copy, so callers can change the list without touching the map.
        return new ArrayList<String>(mSkuMap.keySet());
    }

    public List<String> getAllOwnedSkus() {
        return new ArrayList<String>(mPurchaseMap.keySet());
    }

    public void addPurchase(Purchase p) {
        // A second purchase with the same SKU replaces the first and keeps the first one's
        // position in the order.
        mPurchaseMap.put(p.getSku(), p);
    }

    void addSkuDetails(SkuDetails d) {
        mSkuMap.put(d.getSku(), d);
    }
}
