/*
 * Holds the purchases found by a query, keyed by product id so each product appears at most once.
 * InAppPurchase fills it while paging through owned items, then reads every purchase back.
 */
package com.dorrenix.minifc.inapppurchase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Inventory {
    Map<String, Purchase> mPurchaseMap = new HashMap<String, Purchase>();

    Inventory() { }
    
    public Purchase getPurchase(String sku) {
        return mPurchaseMap.get(sku);
    }

    public boolean hasPurchase(String sku) {
        return mPurchaseMap.containsKey(sku);
    }
    
    /**
     * Removing a product that is absent does nothing.
     */
    public void erasePurchase(String sku) {
        if (mPurchaseMap.containsKey(sku)) {
            mPurchaseMap.remove(sku);
        }
    }
    
    /**
     * Both getters return new lists, so changing a returned list leaves the map untouched.
     */
    List<String> getAllOwnedSkus() {
        return new ArrayList<String>(mPurchaseMap.keySet());
    }

    List<Purchase> getAllPurchases() {
        return new ArrayList<Purchase>(mPurchaseMap.values());
    }

    void addPurchase(Purchase p) {
        mPurchaseMap.put(p.productId, p);
    }
}
