/*
 * Static entry point for the game: init stores one RGIAPManager built from the Activity and
 * listener, and every other method hands its arguments to that manager, so init must run before
 * any of them. Results of the asynchronous jobs reach the listener given to init, not the caller.
 * getAlreadyOwnedItems, getAlreadyOwnedItemsAsync and isItemAlreadyOwned go to static methods of
 * RGIAPManager instead, the first two passing the stored manager along.
 */
package com.veldatro.plugins.iap;

import android.app.Activity;

import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;

import java.util.List;

/**
 * What the game calls: init once from its Activity, then one static method for each job, each
 * forwarding to the one RGIAPManager.
 */
public final class RGIAPPlugin {
    /**
     * Null until init runs. A second init replaces it, and later calls then answer to the new
     * listener.
     */
    private static RGIAPManager billingManagerObj;

    private RGIAPPlugin() {
    }

    public static void init(Activity activity, BillingUpdatesListener updatesListener) {
        billingManagerObj = new RGIAPManager(activity, updatesListener);
    }

    public static void querySKUDetails(List<String> iapItemSkus, List<String> subsItemSKUs) {
        billingManagerObj.querySKUDetails(iapItemSkus, subsItemSKUs);
    }

    public static void purchaseIAP(String productId) {
        billingManagerObj.purchaseIAP(productId);
    }

    public static void consumeItem(String productId, String purchaseToken) {
        billingManagerObj.consumeItem(productId, purchaseToken);
    }

    public static List<Purchase> getAlreadyOwnedItems(String productType) {
        return RGIAPManager.getAlreadyOwnedItems(billingManagerObj, productType);
    }

    public static void getAlreadyOwnedItemsAsync(AlreadyOwnedItemsQueryListener listener) {
        RGIAPManager.getAlreadyOwnedItemsAsync(billingManagerObj, listener);
    }

    /**
     * Passes no manager, so it does not read billingManagerObj. The tests expect it to answer only
     * after getAlreadyOwnedItemsAsync has filled the owned cache.
     */
    public static Purchase isItemAlreadyOwned(String productId) {
        return RGIAPManager.isItemAlreadyOwned(productId);
    }

    public static ProductDetails getSku(String productId) {
        return billingManagerObj.getSku(productId);
    }

    public static String getSkuType(String productId) {
        return billingManagerObj.getSkuType(productId);
    }

    public static boolean isSkuExistInGlobalList(String productId) {
        return billingManagerObj.isSkuExistInGlobalList(productId);
    }

    public static void getPurchaseHistory(String productType) {
        billingManagerObj.getPurchaseHistory(productType);
    }

    public static void upgradeOrDowngradeSubscription(String newProductId, String oldProductId, String prorationMode) {
        billingManagerObj.upgradeOrDowngradeSubscription(newProductId, oldProductId, prorationMode);
    }
}
