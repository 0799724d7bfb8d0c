package com.quaravex.mmplaylistapp.subscriptions.google;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The owned purchases and the product details that a query returned.
 */
public class Inventory {
    Map<String, SkuDetails> mSkuMap = new HashMap<>();
    Map<String, Purchase> mPurchaseMap = new HashMap<>();

    public SkuDetails getSkuDetails(String sku) {
        return mSkuMap.get(sku);
    }

    /**
     * The owned purchases of the given item type ("inapp" or "subs").
     */
    public List<Purchase> getAllPurchases(String itemType) {
        // A new list on each call; its order follows the HashMap and is not fixed.
        List<Purchase> result = new ArrayList<>();
        for (Purchase purchase : mPurchaseMap.values()) {
            if (purchase.getItemType().equals(itemType)) {
                result.add(purchase);
            }
        }
        return result;
    }

    void addSkuDetails(SkuDetails details) {
        // Keyed by SKU: a second entry for the same SKU replaces the first.
        mSkuMap.put(details.getSku(), details);
    }

    void addPurchase(Purchase purchase) {
        // Keyed by SKU: a second purchase of the same SKU replaces the first.
        mPurchaseMap.put(purchase.getSku(), purchase);
    }
}
