/*
 * Exercises each plug-in job through RGIAPPlugin under Robolectric, with a Game listener that
 * records the last answer of each kind. The shared store is set to paid only inside buy and is
 * reset after every test. Each test re-inits the plug-in and queries its own products first, since
 * buying and the type lookups depend on them. Assertions read Game's fields straight after each
 * call, which relies on the billing client finishing its callbacks before the call returns.
 */
package com.veldatro.plugins.iap;

import static com.android.billingclient.api.BillingClient.BillingResponseCode.BILLING_UNAVAILABLE;
import static com.android.billingclient.api.BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED;
import static com.android.billingclient.api.BillingClient.BillingResponseCode.ITEM_NOT_OWNED;
import static com.android.billingclient.api.BillingClient.BillingResponseCode.OK;
import static com.android.billingclient.api.BillingClient.BillingResponseCode.USER_CANCELED;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PermissionInfo;

import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.StoreSwitch;
import com.brirorio.singham.running.skate.board.run.Manifest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

/**
 * The jobs through RGIAPPlugin as the game calls it. The plug-in's caches and the store are
 * static, so each test uses product ids of its own.
 */
@RunWith(RobolectricTestRunner.class)
public class RGIAPPluginTest {
    /**
     * JUnit builds a new test instance for each test method, so every test starts with a fresh
     * Game whose codes are -1.
     */
    private final Game game = new Game();

    @Before
    public void init() {
        // RGIAPPlugin keeps one static manager, so re-initialising before each test points every
        // callback at this test's Game.
        RGIAPPlugin.init(Robolectric.buildActivity(Activity.class).setup().get(), game);
    }

    @After
    public void unpaid() {
        // The paid flag is static and buy never clears it. Without this reset, a paid store would
        // leak into the next test's purchases.
        StoreSwitch.setPaid(false);
    }

    /**
     * The first restore runs before any query and is expected to give null. querySKUDetails then
     * connects, and the second restore gives a list, so restored holds null and then a non-null
     * list.
     */
    @Test
    public void startConnectsOnTheFirstRequest() {
        List<List<Purchase>> restored = new ArrayList<>();
        RGIAPPlugin.getAlreadyOwnedItemsAsync(restored::add);
        RGIAPPlugin.querySKUDetails(List.of("start_coins"), null);
        RGIAPPlugin.getAlreadyOwnedItemsAsync(restored::add);

        assertNull(restored.get(0));
        assertEquals(OK, game.skuCode);
        assertNotNull(restored.get(1));
    }

    /**
     * Checks that both product types come back and that the cache answers getSku and getSkuType.
     * An id never queried gives "UNKNOWN" and false.
     */
    @Test
    public void productDetailsAnswerFromTheCache() {
        RGIAPPlugin.querySKUDetails(List.of("details_coins"), List.of("details_vip"));

        assertEquals(OK, game.skuCode);
        assertTrue(game.details.stream().map(ProductDetails::getProductId).collect(Collectors.toList())
                .containsAll(List.of("details_coins", "details_vip")));
        assertEquals("details_coins", RGIAPPlugin.getSku("details_coins").getProductId());
        assertEquals("inapp", RGIAPPlugin.getSkuType("details_coins"));
        assertEquals("subs", RGIAPPlugin.getSkuType("details_vip"));
        assertTrue(RGIAPPlugin.isSkuExistInGlobalList("details_vip"));
        assertEquals("UNKNOWN", RGIAPPlugin.getSkuType("details_never"));
        assertFalse(RGIAPPlugin.isSkuExistInGlobalList("details_never"));
    }

    /**
     * The store records new purchases unacknowledged, so isAcknowledged being true shows that the
     * plug-in acknowledged both the in-app purchase and the subscription.
     */
    @Test
    public void buyAcknowledgesAndReportsThePurchase() {
        RGIAPPlugin.querySKUDetails(List.of("buy_coins"), List.of("buy_vip"));

        for (String productId : List.of("buy_coins", "buy_vip")) {
            Purchase purchase = buy(productId);
            assertEquals(List.of(productId), purchase.getProducts());
            assertTrue(purchase.isAcknowledged());
        }
    }

    /**
     * Covers three cases in order. Unpaid, the purchase ends USER_CANCELED with a null list but
     * still reports the product id. After a paid buy, a second purchase gives ITEM_ALREADY_OWNED
     * with the owned Purchase itself as element 0. An id that was never queried gives
     * BILLING_UNAVAILABLE.
     */
    @Test
    public void buyFailures() {
        RGIAPPlugin.querySKUDetails(List.of("fail_coins"), null);

        RGIAPPlugin.purchaseIAP("fail_coins");
        assertEquals(USER_CANCELED, game.purchaseCode);
        assertEquals("fail_coins", game.purchaseProductId);
        assertNull(game.purchases);

        Purchase owned = buy("fail_coins");
        // The store is still paid after buy, so this code comes from the ownership check and not
        // from the payment.
        RGIAPPlugin.purchaseIAP("fail_coins");
        assertEquals(ITEM_ALREADY_OWNED, game.purchaseCode);
        assertSame(owned, game.purchases.get(0));

        RGIAPPlugin.purchaseIAP("fail_never");
        assertEquals(BILLING_UNAVAILABLE, game.purchaseCode);
    }

    /**
     * The first consume echoes the id and token with OK and removes the token from the store. The
     * same token a second time therefore gives ITEM_NOT_OWNED.
     */
    @Test
    public void consumeReleasesThePurchaseOnce() {
        RGIAPPlugin.querySKUDetails(List.of("consume_coins"), null);
        String token = buy("consume_coins").getPurchaseToken();

        RGIAPPlugin.consumeItem("consume_coins", token);
        assertEquals(OK, game.consumeCode);
        assertEquals("consume_coins", game.consumedProductId);
        assertEquals(token, game.consumedToken);

        RGIAPPlugin.consumeItem("consume_coins", token);
        assertEquals(ITEM_NOT_OWNED, game.consumeCode);
    }

    @Test
    public void restoreFillsTheOwnedCache() {
        RGIAPPlugin.querySKUDetails(List.of("restore_coins"), List.of("restore_vip"));
        Purchase coins = buy("restore_coins");
        Purchase vip = buy("restore_vip");
        // Buying alone leaves the owned cache empty; only the restore below fills it.
        assertNull(RGIAPPlugin.isItemAlreadyOwned("restore_coins"));

        List<List<Purchase>> restored = new ArrayList<>();
        RGIAPPlugin.getAlreadyOwnedItemsAsync(restored::add);

        // The restore callback lists the subscription but not the in-app purchase. The in-app
        // purchase still reaches the cache, as the next assertions show.
        assertTrue(restored.get(0).contains(vip));
        assertFalse(restored.get(0).contains(coins));
        assertSame(coins, RGIAPPlugin.isItemAlreadyOwned("restore_coins"));
        assertTrue(RGIAPPlugin.getAlreadyOwnedItems("inapp").contains(coins));
        assertFalse(RGIAPPlugin.getAlreadyOwnedItems("inapp").contains(vip));
        assertTrue(RGIAPPlugin.getAlreadyOwnedItems("subs").contains(vip));
    }

    /**
     * Each history call replaces game.history with purchases of the requested type only, so the
     * second call no longer holds the in-app purchase.
     */
    @Test
    public void historyAnswersTheGivenType() {
        RGIAPPlugin.querySKUDetails(List.of("history_coins"), List.of("history_vip"));
        Purchase coins = buy("history_coins");
        Purchase vip = buy("history_vip");

        RGIAPPlugin.getPurchaseHistory("inapp");
        assertEquals(OK, game.historyCode);
        assertTrue(game.history.contains(coins));
        assertFalse(game.history.contains(vip));

        RGIAPPlugin.getPurchaseHistory("subs");
        assertTrue(game.history.contains(vip));
        assertFalse(game.history.contains(coins));
    }

    @Test
    public void upgradeReplacesTheOldSubscription() {
        RGIAPPlugin.querySKUDetails(List.of(), List.of("upgrade_month", "upgrade_year"));
        Purchase month = buy("upgrade_month");

        RGIAPPlugin.upgradeOrDowngradeSubscription("upgrade_year", "upgrade_month", "IMMEDIATE_WITH_TIME_PRORATION");
        assertEquals(OK, game.purchaseCode);
        assertEquals("upgrade_year", game.purchaseProductId);
        // The new subscription purchase is taken from the update callback, because the switch
        // reports through onPurchaseUpdated.
        Purchase year = game.purchases.get(0);

        RGIAPPlugin.getPurchaseHistory("subs");
        assertTrue(game.history.contains(year));
        // The store drops the purchase under the old token when the new one is bought, so only the
        // yearly subscription remains in the history.
        assertFalse(game.history.contains(month));
    }

    /**
     * Nothing was bought, so there is no purchase to replace and the switch is expected to give
     * ITEM_NOT_OWNED. Switching to an id that was never queried gives BILLING_UNAVAILABLE.
     */
    @Test
    public void upgradeFailures() {
        RGIAPPlugin.querySKUDetails(List.of(), List.of("downgrade_month", "downgrade_year"));

        RGIAPPlugin.upgradeOrDowngradeSubscription("downgrade_year", "downgrade_month", "DEFERRED");
        assertEquals(ITEM_NOT_OWNED, game.purchaseCode);

        RGIAPPlugin.upgradeOrDowngradeSubscription("downgrade_never", "downgrade_month", "DEFERRED");
        assertEquals(BILLING_UNAVAILABLE, game.purchaseCode);
    }

    /**
     * Checks that the application runs under the game's package and declares the C2D_MESSAGE
     * permission with signature protection. getPermissionInfo throws when the permission is
     * absent, hence the throws clause.
     */
    @Test
    public void manifestDeclaresC2dMessage() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        assertEquals("com.brirorio.singham.running.skate.board.run", context.getPackageName());

        PermissionInfo permission = context.getPackageManager().getPermissionInfo(Manifest.permission.C2D_MESSAGE, 0);
        assertEquals(PermissionInfo.PROTECTION_SIGNATURE, permission.getProtection());
    }

    /** Buys with the store set to paid and returns the purchase reported OK. */
    private Purchase buy(String productId) {
        // Leaves the store paid after buying; unpaid resets it when the test ends.
        StoreSwitch.setPaid(true);
        RGIAPPlugin.purchaseIAP(productId);
        assertEquals(OK, game.purchaseCode);
        assertEquals(productId, game.purchaseProductId);
        return game.purchases.get(0);
    }

    /** The game's listener, keeping the last answer of each kind. */
    private static final class Game implements BillingUpdatesListener {
        /**
         * Every field holds the last callback's values and each code starts at -1, so a test
         * checks them right after the call that answers.
         */
        List<ProductDetails> details;
        int skuCode = -1;
        List<Purchase> purchases;
        int purchaseCode = -1;
        String purchaseProductId;
        String consumedProductId;
        String consumedToken;
        int consumeCode = -1;
        List<Purchase> history;
        int historyCode = -1;

        @Override
        public void onSkuQueryComplete(List<ProductDetails> productDetailsList, int responseCode) {
            details = productDetailsList;
            skuCode = responseCode;
        }

        @Override
        public void onPurchaseUpdated(List<Purchase> purchases, int responseCode, String productId) {
            this.purchases = purchases;
            purchaseCode = responseCode;
            purchaseProductId = productId;
        }

        @Override
        public void onConsumeComplete(String productId, String purchaseToken, int responseCode) {
            consumedProductId = productId;
            consumedToken = purchaseToken;
            consumeCode = responseCode;
        }

        @Override
        public void onPurchaseHistoryResponse(List<Purchase> purchases, int responseCode) {
            history = purchases;
            historyCode = responseCode;
        }
    }
}
