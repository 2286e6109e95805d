// Stand-in for the in-app billing helper's Inventory (com.evronex.inappbilling.util; the store's
// billing service is not rebuilt): the purchases owned, by sku.
package com.evronex.inappbilling.util;

import java.util.HashMap;
import java.util.Map;

public class Inventory {
    private final Map<String, Purchase> purchases;

    Inventory(Map<String, Purchase> purchases) {
        this.purchases = new HashMap<>(purchases);
    }

    public Purchase getPurchase(String sku) {
        return purchases.get(sku);
    }
}
