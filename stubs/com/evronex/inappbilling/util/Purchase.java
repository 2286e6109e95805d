// Stand-in for the in-app billing helper's Purchase (com.evronex.inappbilling.util; the store's
// billing service is not rebuilt): a purchased item, its purchase data as JSON and its signature.
package com.evronex.inappbilling.util;

public class Purchase {
    private final String sku;
    private final String originalJson;
    private final String signature;

    /**
     * Unlike the real Purchase, nothing is read from the JSON; the sku is passed in separately.
     */
    Purchase(String sku, String originalJson, String signature) {
        this.sku = sku;
        this.originalJson = originalJson;
        this.signature = signature;
    }

    public String getSku() {
        return sku;
    }

    public String getOriginalJson() {
        return originalJson;
    }

    public String getSignature() {
        return signature;
    }
}
