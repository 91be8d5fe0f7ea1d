package com.veldatro.plugins.iap;

import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;

import java.util.List;

/**
 * Implemented by the game and handed to RGIAPPlugin.init; every result of the plug-in arrives here.
 */
public interface BillingUpdatesListener {
    void onSkuQueryComplete(List<ProductDetails> productDetailsList, int responseCode);

    void onPurchaseUpdated(List<Purchase> purchases, int responseCode, String productId);

    void onConsumeComplete(String productId, String purchaseToken, int responseCode);

    void onPurchaseHistoryResponse(List<Purchase> purchases, int responseCode);
}
