/* Stand-in for the billing helper's inventory: the purchases and SKU details the store reported. */
package com.brideno.core.inappbilling.util;

import java.util.HashMap;
import java.util.Map;

public class Inventory {
    Map<String, SkuDetails> skuMap = new HashMap<String, SkuDetails>();
    Map<String, Purchase> purchaseMap = new HashMap<String, Purchase>();

    public SkuDetails getSkuDetails(String sku) { return skuMap.get(sku); }
    public Purchase getPurchase(String sku) { return purchaseMap.get(sku); }

    void addPurchase(Purchase p) { purchaseMap.put(p.getSku(), p); }
    void addSkuDetails(String sku, SkuDetails d) { skuMap.put(sku, d); }
}
