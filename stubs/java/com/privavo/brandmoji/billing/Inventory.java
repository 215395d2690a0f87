/* Part of the billing stand-in (see IabHelper): the store's answer about prices and ownership. */
package com.privavo.brandmoji.billing;

import java.util.HashMap;
import java.util.Map;

public class Inventory {
    private final Map<String, SkuDetails> skuMap = new HashMap<>();

    void addSkuDetails(SkuDetails details) {
        skuMap.put(details.getSku(), details);
    }

    public SkuDetails getSkuDetails(String sku) {
        return skuMap.get(sku);
    }

    /** The stand-in owns nothing: every SKU is unpaid. */
    public Purchase getPurchase(String sku) {
        return null;
    }
}
