/*
 * Stand-in for Play's billing service, in the place of Play Billing Library 8.0.0 at the API that
 * the plug-in calls (see README). The game's build brings the real library.
 */
package com.android.billingclient.api;

import java.util.List;

public class Purchase {
    private final String productId;
    final String productType;
    private final String purchaseToken;
    boolean acknowledged;

    Purchase(String productId, String productType, String purchaseToken) {
        this.productId = productId;
        this.productType = productType;
        this.purchaseToken = purchaseToken;
    }

    public List<String> getProducts() {
        return List.of(productId);
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public boolean isAcknowledged() {
        return acknowledged;
    }
}
