/*
 * Drives the plug-in end to end under Robolectric as a script with no assertions. A listener
 * prints every callback, and the calls keep a fixed order: the product query first, then
 * purchases, the owned-item queries, history, consumption of owned in-app items, and last the
 * subscription switch.
 */
package com.brirorio.singham.running.skate.board.run;

import android.app.Activity;

import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.veldatro.plugins.iap.BillingUpdatesListener;
import com.veldatro.plugins.iap.RGIAPPlugin;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * The game's part, and no more: through RGIAPPlugin alone it does each job once on the in-app ids
 * in -Dinapp and the subscription ids in -Dsubs (comma-separated), upgrading the first subscription
 * to the second with the replacement mode in -Dmode, and prints every answer. Run as the README says.
 */
@RunWith(RobolectricTestRunner.class)
public class RGIAPExample {
    @Test
    public void run() {
        List<String> inAppIds = ids("inapp");
        List<String> subsIds = ids("subs");
        // In-app ids come first, so each loop below handles them before the subscriptions.
        List<String> allIds = new ArrayList<>(inAppIds);
        allIds.addAll(subsIds);

        RGIAPPlugin.init(Robolectric.buildActivity(Activity.class).setup().get(), new BillingUpdatesListener() {
            @Override
            public void onSkuQueryComplete(List<ProductDetails> productDetailsList, int responseCode) {
                print("onSkuQueryComplete: code " + responseCode);
                for (ProductDetails details : productDetailsList) {
                    print("  " + details.getProductId() + " (" + details.getProductType() + ")");
                }
            }

            @Override
            public void onPurchaseUpdated(List<Purchase> purchases, int responseCode, String productId) {
                print("onPurchaseUpdated: " + productId + ", code " + responseCode + ", " + describe(purchases));
            }

            @Override
            public void onConsumeComplete(String productId, String purchaseToken, int responseCode) {
                print("onConsumeComplete: " + productId + ", token " + purchaseToken + ", code " + responseCode);
            }

            @Override
            public void onPurchaseHistoryResponse(List<Purchase> purchases, int responseCode) {
                print("onPurchaseHistoryResponse: code " + responseCode + ", " + describe(purchases));
            }
        });

        // Runs before the loop so that getSkuType and purchaseIAP find the products in the
        // plug-in's cache. The tests show an id that was never queried answering UNKNOWN and
        // false.
        RGIAPPlugin.querySKUDetails(inAppIds, subsIds);
        for (String productId : allIds) {
            print("getSkuType " + productId + ": " + RGIAPPlugin.getSkuType(productId)
                    + ", isSkuExistInGlobalList: " + RGIAPPlugin.isSkuExistInGlobalList(productId));
            print("purchaseIAP " + productId);
            RGIAPPlugin.purchaseIAP(productId);
        }

        // Runs before the synchronous lookups because the tests show this call filling the owned
        // cache that isItemAlreadyOwned and getAlreadyOwnedItems read.
        RGIAPPlugin.getAlreadyOwnedItemsAsync(purchases -> print("getAlreadyOwnedItemsAsync: " + describe(purchases)));
        print("getAlreadyOwnedItems inapp: " + describe(RGIAPPlugin.getAlreadyOwnedItems("inapp")));
        print("getAlreadyOwnedItems subs: " + describe(RGIAPPlugin.getAlreadyOwnedItems("subs")));
        for (String productId : allIds) {
            Purchase owned = RGIAPPlugin.isItemAlreadyOwned(productId);
            // Null means not owned and prints "no". A found purchase is wrapped in a one-element
            // list so that describe can format it.
            print("isItemAlreadyOwned " + productId + ": " + (owned == null ? "no" : describe(List.of(owned))));
        }

        for (String productType : List.of("inapp", "subs")) {
            print("getPurchaseHistory " + productType);
            RGIAPPlugin.getPurchaseHistory(productType);
        }

        // Consumes every owned in-app purchase under the first product id it lists. Subscriptions
        // are never consumed here.
        for (Purchase purchase : RGIAPPlugin.getAlreadyOwnedItems("inapp")) {
            RGIAPPlugin.consumeItem(purchase.getProducts().get(0), purchase.getPurchaseToken());
        }

        // Needs at least two subscription ids, otherwise the switch is skipped. The mode is passed
        // as read, which is null when -Dmode is unset.
        if (subsIds.size() > 1) {
            print("upgradeOrDowngradeSubscription " + subsIds.get(0) + " -> " + subsIds.get(1));
            RGIAPPlugin.upgradeOrDowngradeSubscription(subsIds.get(1), subsIds.get(0), System.getProperty("mode"));
        }
    }

    /**
     * An unset or empty property gives an empty list. There is no trimming, so "a, b" gives "a"
     * and " b" with its space, and "a," gives only "a" because split drops trailing empty strings.
     */
    private static List<String> ids(String property) {
        String value = System.getProperty(property, "");
        return value.isEmpty() ? List.of() : List.of(value.split(","));
    }

    /**
     * Null gives "no purchases". Otherwise each purchase becomes its product list, its token and
     * an acknowledged marker, for example "[[coins] token t1 acknowledged]". An empty list gives
     * "[]".
     */
    private static String describe(List<Purchase> purchases) {
        if (purchases == null) {
            return "no purchases";
        }
        List<String> described = new ArrayList<>();
        for (Purchase purchase : purchases) {
            described.add(purchase.getProducts() + " token " + purchase.getPurchaseToken()
                    + (purchase.isAcknowledged() ? " acknowledged" : ""));
        }
        return described.toString();
    }

    /**
     * The prefix marks the game's own lines in the test output.
     */
    private static void print(String line) {
        System.out.println("[game] " + line);
    }
}
