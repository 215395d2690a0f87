/* Part of the billing stand-in (see IabHelper): a completed purchase as the store's JSON. */
package com.privavo.brandmoji.billing;

public class Purchase {
    private final String originalJson;

    Purchase(String originalJson) {
        this.originalJson = originalJson;
    }

    public String getOriginalJson() {
        return originalJson;
    }
}
