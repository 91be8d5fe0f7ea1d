/*
 * Wraps the Google Play Billing client for a plugin. It loads product details into a static cache,
 * launches purchases and subscription replacements, acknowledges and consumes purchases, queries
 * owned items, and reports every outcome to a BillingUpdatesListener. Most requests go through
 * executeServiceRequest, which connects first when needed. The product type of an id is read from
 * the details cache, so querySKUDetails should run before buying or filtering owned items by type.
 * One in-progress product id links a launched flow to its result callback and is cleared after
 * each purchase report.
 */
package com.veldatro.plugins.iap;

import android.app.Activity;
import android.content.Context;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryProductDetailsResult;
import com.android.billingclient.api.QueryPurchasesParams;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;

/**
 * Registered as the client's purchases listener, so every result of launchBillingFlow arrives in
 * onPurchasesUpdated on this instance.
 */
public final class RGIAPManager implements PurchasesUpdatedListener{
    /**
     * Owned purchases keyed by product id, shared by all instances. It is filled by
     * getAlreadyOwnedItems and read by the static isItemAlreadyOwned and getAlreadyOwnedItemsSync.
     */
    private static final Hashtable<String, Purchase> alreadyOwnedItemsCache = new Hashtable<>();
    /**
     * Negative custom codes, distinct from every library code listed in parseBillingResponse, so
     * listeners can tell them apart from Play results.
     */
    private static final int RESPONSE_SKU_LIST_EMPTY = -2000;
    private static final int RESPONSE_BILLING_NOT_INITIALIZE = -2001;

    /**
     * Set by purchaseIAP before the flow starts, passed to every onPurchaseUpdated call, then
     * cleared by callPurchaseCompleteListener. A second purchase started before the first reports
     * overwrites it.
     */
    private String productIdPurchaseInProgress;
    /**
     * True only after setup finished with OK, and reset on disconnect. While false,
     * executeServiceRequest starts a new connection.
     */
    private boolean isServiceConnected = false;
    /**
     * Caches product details by product id across calls.
     */
    private static HashMap<String, ProductDetails> productDetailsCache = new HashMap<>();

    private final BillingClient billingClient;
    private final Context context;
    private final BillingUpdatesListener billingUpdatesListener;

    /**
     * The client accepts pending one-time purchases and reconnects automatically. The connection
     * itself is opened lazily by the first executeServiceRequest.
     */
    RGIAPManager(Context context, BillingUpdatesListener updatesListener) {
        IAPUtil.printLog("Initializing RGIAPManager");

        this.context = context;
        billingUpdatesListener = updatesListener;
        billingClient = BillingClient.newBuilder(context)
                .setListener(this)
                .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
                .enableAutoServiceReconnection()
                .build();
    }

    /**
     * Reports the whole details cache, not only the products of the last query, because the cache
     * accumulates across calls. A null result is reported as BILLING_UNAVAILABLE.
     */
    private void CallSKUQueryCompleteCallback(BillingResult billingResult) {
        if (billingResult != null) {
            IAPUtil.printLog("querySKUDetails, onSkuDetailsResponse, Response Code:" + parseBillingResponse(billingResult.getResponseCode()));
        }

        if (billingUpdatesListener != null) {
            int responseCode = (billingResult != null) ? billingResult.getResponseCode() : BillingClient.BillingResponseCode.BILLING_UNAVAILABLE;
            // The values are copied into a new list, so the listener gets a snapshot. HashMap
            // order is unspecified.
            ArrayList<ProductDetails> detailsList = (productDetailsCache != null) ? new ArrayList<>(productDetailsCache.values()) : null;
            billingUpdatesListener.onSkuQueryComplete(detailsList, responseCode);
        } else {
            IAPUtil.printLog("querySKUDetails, listener is null");
        }
    }

    /**
     * Returns true only when the purchase is already acknowledged. Otherwise it schedules the
     * acknowledgement and returns false at once, and the outcome is reported later through the
     * callback when isImmediateNeeded is set. A null purchase returns false and does nothing.
     */
    private boolean acknowledgePurchase(Purchase purchase, boolean isImmediateNeeded) {
        if (purchase != null) {
            if (purchase.isAcknowledged()) {
                return true;
            }

            executeServiceRequest(() -> {
                if (billingClient.isReady()) {
                    AcknowledgePurchaseParams params = AcknowledgePurchaseParams.newBuilder()
                            .setPurchaseToken(purchase.getPurchaseToken())
                            .build();


                    billingClient.acknowledgePurchase(params, billingResult -> {
                        IAPUtil.printLog("acknowledgePurchase: result: " + parseBillingResponse(billingResult.getResponseCode()));
                        if (isImmediateNeeded) {
                            callPurchaseCompleteListener(Collections.singletonList(purchase), billingResult.getResponseCode());
                        }
                    });

                } else {
                    // This branch reports regardless of isImmediateNeeded, so the listener still
                    // hears when the client is not ready.
                    callPurchaseCompleteListener(Collections.singletonList(purchase), RESPONSE_BILLING_NOT_INITIALIZE);
                }
            });
        }

        return false;
    }

    /**
     * An empty list becomes null, so listeners see null for both "no purchases" and "none
     * supplied".
     */
    private void callPurchaseCompleteListener(List<Purchase> purchases, int responseCode) {
        if (billingUpdatesListener != null) {
            if (purchases != null && purchases.isEmpty()) {
                purchases = null;
            }

            billingUpdatesListener.onPurchaseUpdated(purchases, responseCode, productIdPurchaseInProgress);
        } else {
            IAPUtil.printLog("purchaseCompleteListener is Null");
        }

        productIdPurchaseInProgress = null; //Setting the value to NULL to ensure that if it's set before, it won't be used again.
    }



    /**
     * Execute the service request. First check if service is already connected, then reconnect
     *
     * @param runnable operation to perform once the connection is
     *                 established with Google Play
     */
    private void executeServiceRequest(Runnable runnable) {
        // When the flag is false, the runnable runs after setup finishes even if setup failed.
        // That is why each runnable passed here checks billingClient.isReady() itself.
        if (isServiceConnected) {
            runnable.run();
        } else {
            // call to start connection
            startServiceConnection(runnable);
        }
    }

    /**
     * Reads only the local owned-items cache and does not query Play.
     */
    static List<Purchase> getAlreadyOwnedItems(RGIAPManager billingManagerObj, String productType) {
        return billingManagerObj.getAlreadyOwnedItemsSync(productType);//return list of OWNED items only; filter items using productType
    }

    /**
     * Falls back to onComplete(null) when no manager exists.
     */
    static void getAlreadyOwnedItemsAsync(RGIAPManager billingManagerObj, AlreadyOwnedItemsQueryListener listener) {
        //fetches both inapp and sub already purchased items
        if (billingManagerObj != null) {
            billingManagerObj.getAlreadyOwnedItems(listener);
        } else {
            listener.onComplete(null);
        }
    }

    /**
     * Keeps a purchase when any of its products has the requested type in the details cache.
     * Products without cached details get "UNKNOWN" and never match "inapp" or "subs". The set
     * drops a purchase that would otherwise be added once per matching product.
     */
    private List<Purchase> getAlreadyOwnedItemsSync(String productType) { //inapp or subs
        Set<Purchase> purchaseSet = new HashSet<>();

        for (Purchase purchase : alreadyOwnedItemsCache.values()) {
            for (String productItem : purchase.getProducts()) {
                if (getSkuType(productItem).equalsIgnoreCase(productType)) {
                    purchaseSet.add(purchase);
                }
            }
        }
        return new ArrayList<>(purchaseSet);
    }

    /**
     * Returns the first non-null, non-empty product id, or null. Multi-product purchases are
     * therefore identified by their first product only.
     */
    public static String getProductIdFromPurchase(Purchase purchase) {
        if (purchase != null) {
            for (String productId : purchase.getProducts()) {
                if (productId != null && !productId.isEmpty()) {
                    return productId;
                }
            }
        }
        return null;
    }

    /**
     * Matching ignores case. For example, "deferred" becomes "DEFERRED" and maps to
     * ReplacementMode.DEFERRED, while any unlisted string gives UNKNOWN_REPLACEMENT_MODE.
     */
    private static int getProrationMode(String prorationMode) {
        switch (prorationMode.toUpperCase()) {
            case "IMMEDIATE_WITH_TIME_PRORATION":
                return BillingFlowParams.SubscriptionUpdateParams.ReplacementMode.WITH_TIME_PRORATION;
            case "IMMEDIATE_AND_CHARGE_PRORATED_PRICE":
                return BillingFlowParams.SubscriptionUpdateParams.ReplacementMode.CHARGE_PRORATED_PRICE;
            case "IMMEDIATE_WITHOUT_PRORATION":
                return BillingFlowParams.SubscriptionUpdateParams.ReplacementMode.WITHOUT_PRORATION;
            case "DEFERRED":
                return BillingFlowParams.SubscriptionUpdateParams.ReplacementMode.DEFERRED;
        }

        return BillingFlowParams.SubscriptionUpdateParams.ReplacementMode.UNKNOWN_REPLACEMENT_MODE;
    }

    /**
     * Returns the first non-null purchase whose product list contains productId, compared ignoring
     * case. It returns null for a null list or no match.
     */
    private static Purchase getPurchasedItem(List<Purchase> purchases, String productId) {
        if (purchases != null) { //Return the purchase that contains the product, if any
            for (Purchase purchase : purchases) {
                if (purchase == null) {
                    continue;
                }

                // check all products in the purchase
                for (String product : purchase.getProducts()) {
                    if (product.equalsIgnoreCase(productId)) {
                        return purchase;
                    }
                }
            }
        }

        return null;
    }

    /**
     * Synchronous lookup in the local cache only. It finds a purchase only under the id it was
     * cached with, which is the first product id of that purchase.
     */
    static Purchase isItemAlreadyOwned(String productId) {
        if (alreadyOwnedItemsCache.containsKey(productId)) {
            return alreadyOwnedItemsCache.get(productId);
        }

        return null;
    }

    /**
     * Asks Play for current purchases of the product's cached type and hands the listener the
     * matching purchase or null. It does not connect, and reports null when the client is not
     * ready or the request throws.
     */
    private void isItemAlreadyOwned(String productId, AlreadyOwnedItemQueryListener listener) {
        try {
            if (billingClient != null && billingClient.isReady()) {
                QueryPurchasesParams.Builder params = QueryPurchasesParams.newBuilder();
                params.setProductType(getSkuType(productId));

                billingClient.queryPurchasesAsync(params.build(), (billingResult, list) -> {
                    Purchase purchase = getPurchasedItem(list, productId);
                    listener.onComplete(purchase);
                });
            } else {
                IAPUtil.printLog("isItemAlreadyOwned, billing is not ready");
                listener.onComplete(null);
            }
        } catch (Exception e) {
            e.printStackTrace();
            listener.onComplete(null);
        }
    }

    /**
     * Used for logging. For example, -2001 prints "BILLING_NOT_INITIALIZE", and any code not
     * listed, such as SERVICE_TIMEOUT, prints "UNKNOWN".
     */
    static String parseBillingResponse(int code) {
        switch (code) {
            case BillingClient.BillingResponseCode.OK:
                return "OK";
            case BillingClient.BillingResponseCode.USER_CANCELED:
                return "USER_CANCELED";
            case BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE:
                return "SERVICE_UNAVAILABLE";
            case BillingClient.BillingResponseCode.SERVICE_DISCONNECTED:
                return "SERVICE_DISCONNECTED";
            case BillingClient.BillingResponseCode.BILLING_UNAVAILABLE:
                return "BILLING_UNAVAILABLE";
            case BillingClient.BillingResponseCode.ITEM_UNAVAILABLE:
                return "ITEM_UNAVAILABLE";
            case BillingClient.BillingResponseCode.DEVELOPER_ERROR:
                return "DEVELOPER_ERROR";
            case BillingClient.BillingResponseCode.ITEM_NOT_OWNED:
                return "ITEM_NOT_OWNED";
            case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:
                return "ITEM_ALREADY_OWNED";
            case BillingClient.BillingResponseCode.ERROR:
                return "ERROR";
            case BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED:
                return "FEATURE_NOT_SUPPORTED";
            case RESPONSE_SKU_LIST_EMPTY:
                return "SKU_LIST_EMPTY";
            case RESPONSE_BILLING_NOT_INITIALIZE:
                return "BILLING_NOT_INITIALIZE";
        }

        return "UNKNOWN";
    }

    /**
     * Sends all current purchases of the type through callPurchaseCompleteListener, which also
     * clears the in-progress product id.
     */
    private void queryAlreadyOwnedItems(String productType) {
        if (billingClient != null && billingClient.isReady()) {
            try {
                QueryPurchasesParams.Builder params = QueryPurchasesParams.newBuilder();
                params.setProductType(productType);
                billingClient.queryPurchasesAsync(params.build(), (billingResult, purchases) -> callPurchaseCompleteListener(purchases, billingResult.getResponseCode()));
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            if (billingUpdatesListener != null) {
                callPurchaseCompleteListener(null, RESPONSE_BILLING_NOT_INITIALIZE);
            }
        }
    }

    private void startServiceConnection(final Runnable executeOnConnected) {
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                IAPUtil.printLog("onBillingSetupFinished, ResultCode: " + billingResult.getResponseCode());
                // The runnable is run below whatever the result, so a failed setup still lets the
                // request report "not ready".
                isServiceConnected = billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK;
                if (executeOnConnected != null) {
                    executeOnConnected.run();
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                // Clearing the flag makes the next executeServiceRequest call startConnection
                // again.
                isServiceConnected = false;
            }
        });
    }

    /**
     * Save a set of Purchases in internal Hash Table, for later use.
     *
     * @param purchases List of {@link Purchase} objects
     */
    private void updateAlreadyPurchasedItemsCache(List<Purchase> purchases) {
        //Preserve the current state of already purchased items, keyed by product id
        if (purchases != null) {
            // Each purchase must carry a non-empty product id, because a Hashtable rejects null
            // keys. A later purchase for the same first id replaces the earlier one, and entries
            // are added or replaced here, never removed.
            for (Purchase purchase : purchases) {
                String productId = getProductIdFromPurchase(purchase);
                alreadyOwnedItemsCache.put(productId, purchase);
                IAPUtil.printLog("updateAlreadyPurchasedItemsCache->AddingItem:" + productId);
            }
        }
    }

    /**
     * Recreates the map if it is null. Details with the same product id replace the earlier entry.
     */
    public static void updateProductDetailsInCache(ProductDetails details) {
        if (productDetailsCache == null) {
            productDetailsCache = new HashMap<>();
        }

        productDetailsCache.put(details.getProductId(), details);
        IAPUtil.printLog(String.format("updateProductDetailsInCache, ProductId:%s, Type:%s", details.getProductId(), details.getProductType()));
    }

    public static void updateProductDetailsInCache(QueryProductDetailsResult result) {
        if (result != null) {
            // The logged total is the cache size before this batch is merged.
            IAPUtil.printLog(String.format(Locale.ENGLISH, "updateProductDetailsInCache, Updating Product Count:%d, Total Product in Cache:%d", result.getProductDetailsList().size(), productDetailsCache.size()));
            for (ProductDetails item : result.getProductDetailsList()) {
                updateProductDetailsInCache(item);
            }
        }
    }

    /**
     * Uses the token returned in the callback when reporting success. When the client is not
     * ready, it reports the original token with BILLING_UNAVAILABLE.
     */
    void consumeItem(String productId, String purchaseToken) {
        executeServiceRequest(() -> {
            if (billingClient.isReady()) {
                ConsumeParams consumeParams = ConsumeParams.newBuilder()
                        .setPurchaseToken(purchaseToken)
                        .build();

                billingClient.consumeAsync(consumeParams, (billingResult, ptoken) -> {
                    IAPUtil.printLog("onConsumeResponse, Result Code:" + parseBillingResponse(billingResult.getResponseCode()));

                    if (billingUpdatesListener != null) {
                        billingUpdatesListener.onConsumeComplete(productId, ptoken, billingResult.getResponseCode());
                    }
                });
            } else {
                billingUpdatesListener.onConsumeComplete(productId, purchaseToken, BillingClient.BillingResponseCode.BILLING_UNAVAILABLE);
            }
        });
    }

    /**
     * Chains two queries: INAPP first, then SUBS. Both update the owned-items cache, but the
     * listener receives only the subscription list and the in-app list is discarded.
     */
    public void getAlreadyOwnedItems(AlreadyOwnedItemsQueryListener listener) {//Fetches both inapp and sub already purchased items
        getAlreadyOwnedItems(BillingClient.ProductType.INAPP, inAppPurchases -> getAlreadyOwnedItems(BillingClient.ProductType.SUBS, listener));
    }

    /**
     * Does not go through executeServiceRequest, so it runs only on a ready client and otherwise
     * reports null. The cache is updated before the listener runs, so the listener can already
     * read the new entries.
     */
    public void getAlreadyOwnedItems(String productType, AlreadyOwnedItemsQueryListener listener) { //productType: inapp or subs
        try {
            if (billingClient != null && billingClient.isReady()) {
                QueryPurchasesParams.Builder params = QueryPurchasesParams.newBuilder();
                params.setProductType(productType);

                billingClient.queryPurchasesAsync(params.build(), (billingResult, list) -> {
                    updateAlreadyPurchasedItemsCache(list);
                    listener.onComplete(list);
                });
            } else {
                IAPUtil.printLog("getAlreadyOwnedItem, billing is not ready");
                listener.onComplete(null);
            }
        } catch (Exception e) {
            e.printStackTrace();
            listener.onComplete(null);
        }
    }

    /**
     * Queries current purchases of the given type and reports them to onPurchaseHistoryResponse,
     * not to the purchase listener. The in-progress id is left untouched.
     */
    public void getPurchaseHistory(String productType) {
        executeServiceRequest(() -> {
            if (billingClient.isReady()) {
                QueryPurchasesParams params = QueryPurchasesParams
                        .newBuilder()
                        .setProductType(productType)
                        .build();

                billingClient.queryPurchasesAsync(params, (billingResult, list) -> {
                    if (billingUpdatesListener != null) {
                        billingUpdatesListener.onPurchaseHistoryResponse(list, billingResult.getResponseCode());
                    }
                });
            } else {
                billingUpdatesListener.onPurchaseHistoryResponse(null, BillingClient.BillingResponseCode.BILLING_UNAVAILABLE);
            }
        });
    }

    /**
     * Returns null when querySKUDetails has not yet loaded this id.
     */
    ProductDetails getSku(String productId) {
        if (productDetailsCache != null && productDetailsCache.containsKey(productId)) {
            return productDetailsCache.get(productId);
        }

        return null;
    }

    /**
     * The "UNKNOWN" fallback never equals a Play product type, so purchase queries and type
     * filters built from it match nothing for uncached ids.
     */
    public String getSkuType(String productId) {
        if (productDetailsCache != null && productDetailsCache.containsKey(productId)) {
            return Objects.requireNonNull(productDetailsCache.get(productId)).getProductType();
        }

        return "UNKNOWN";
    }

    public boolean isSkuExistInGlobalList(String skuItem) {
        return productDetailsCache != null && productDetailsCache.containsKey(skuItem);
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        // Both this log line and the condition below dereference billingResult directly.
        IAPUtil.printLog("onPurchasesUpdated, Response Code:" + ((billingClient != null) ? parseBillingResponse(billingResult.getResponseCode()) : "Null"));
        IAPUtil.printLog("onPurchasesUpdated, productIdPurchaseInProgress: " + productIdPurchaseInProgress + ", PurchasesAreNull: " + (purchases == null));
        //Purchase succeeded; look up the owned purchase and acknowledge it
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
            try {
                // Acknowledges the purchase recorded for the flow. An already acknowledged
                // purchase is reported here as ITEM_ALREADY_OWNED. Otherwise acknowledgePurchase
                // reports through its own callback, because isImmediateNeeded is true.
                isItemAlreadyOwned(productIdPurchaseInProgress, purchase -> {
                    if (acknowledgePurchase(purchase, true)) {
                        callPurchaseCompleteListener(Collections.singletonList(purchase), BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED);
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();

                callPurchaseCompleteListener(null, billingResult.getResponseCode());
            }
        } else {
            callPurchaseCompleteListener(null, billingResult.getResponseCode());
        }
    }

    /**
     * Records the product id first, so that later reports and onPurchasesUpdated can name it. It
     * also checks with Play before launching, so an owned product is reported as
     * ITEM_ALREADY_OWNED and no billing screen opens.
     */
    void purchaseIAP(BillingFlowParams billingflowParams, String productIdToBuy) {
        productIdPurchaseInProgress = productIdToBuy;
        executeServiceRequest(() -> {
            if (billingClient.isReady()) {
                isItemAlreadyOwned(productIdToBuy, purchase -> {
                    if (purchase != null){
                        callPurchaseCompleteListener(Collections.singletonList(purchase), BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED);
                    } else {
                        // The context must be an Activity, or this cast throws. When the launch
                        // returns OK, the result arrives later in onPurchasesUpdated, so nothing
                        // is reported here.
                        BillingResult launchResult = billingClient.launchBillingFlow((Activity)context, billingflowParams);
                        IAPUtil.printLog("purchaseItem, Billing Flow Response Code:" + parseBillingResponse(launchResult.getResponseCode()));
                        if (launchResult.getResponseCode() == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED){
                            // Reports every current purchase of the product's type with the
                            // query's own response code, not the launch code.
                            queryAlreadyOwnedItems(getSkuType(productIdToBuy));
                        } else if (launchResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                            if (billingUpdatesListener != null) {
                                callPurchaseCompleteListener(null, launchResult.getResponseCode());
                            }
                        }
                    }
                });
            } else {
                if (billingUpdatesListener != null) {
                    callPurchaseCompleteListener(null, BillingClient.BillingResponseCode.BILLING_UNAVAILABLE);
                }
            }
        });
    }

    /**
     * Builds flow parameters from cached details. A subscription uses the first offer token in its
     * offer list. Without cached details, BILLING_UNAVAILABLE is reported and no flow starts.
     */
    void purchaseIAP(String productIdToBuy) {
        ProductDetails details = getSku(productIdToBuy);

        if(details != null) {
            BillingFlowParams.ProductDetailsParams.Builder builder = BillingFlowParams.ProductDetailsParams.newBuilder()
                    .setProductDetails(details);

            if (details.getProductType().equalsIgnoreCase(BillingClient.ProductType.SUBS)) {
                builder.setOfferToken(Objects.requireNonNull(details.getSubscriptionOfferDetails()).get(0).getOfferToken());
            }

            BillingFlowParams.ProductDetailsParams param = builder.build();

            BillingFlowParams billingflowParams = BillingFlowParams.newBuilder()
                    .setProductDetailsParamsList(List.of(param))
                    .build();

            purchaseIAP(billingflowParams, productIdToBuy);
        } else {
            callPurchaseCompleteListener(null, BillingClient.BillingResponseCode.BILLING_UNAVAILABLE);
        }
    }

    /**
     * iapItemSkus must not be null because its size is read. subsItemSKUs may be null or empty, in
     * which case only the in-app query runs. The two queries run one after another, and the
     * listener is called once, after the last one has merged its details into the cache.
     */
    void querySKUDetails(final List<String> iapItemSkus, final List<String> subsItemSKUs) {
        executeServiceRequest(() -> {
            if (billingClient.isReady()) {
                IAPUtil.printLog("querySKUDetails, Querying items: IAP Items Size: " + iapItemSkus.size());

                //Query INAPP Items and update the SKU details in the global HashMap
                ArrayList<QueryProductDetailsParams.Product> inAppProducts = new ArrayList<>();
                for (String iapItem : iapItemSkus) {
                    inAppProducts.add(QueryProductDetailsParams.Product.newBuilder().setProductId(iapItem)
                            .setProductType(BillingClient.ProductType.INAPP)
                            .build());
                }

                QueryProductDetailsParams params = QueryProductDetailsParams.newBuilder().setProductList(inAppProducts).build();
                billingClient.queryProductDetailsAsync(params, (inAppResult, inAppDetailsResult) -> {
                    // The final callback reports inAppResult, the in-app result code, even when
                    // a subscription query follows.
                    updateProductDetailsInCache(inAppDetailsResult);

                    if (subsItemSKUs != null && !subsItemSKUs.isEmpty()){//Query SUBS item and update the SKU details in the global HashMap

                        ArrayList<QueryProductDetailsParams.Product> subsProducts = new ArrayList<>();
                        for (String subsItem : subsItemSKUs) {
                            subsProducts.add(QueryProductDetailsParams.Product.newBuilder().setProductId(subsItem)
                                    .setProductType(BillingClient.ProductType.SUBS)
                                    .build());
                        }

                        QueryProductDetailsParams queryProductDetailsParams = QueryProductDetailsParams.newBuilder().setProductList(subsProducts).build();
                        billingClient.queryProductDetailsAsync(queryProductDetailsParams, (subsResult, subsDetailsResult) -> {
                            updateProductDetailsInCache(subsDetailsResult);

                            CallSKUQueryCompleteCallback(inAppResult);
                        });
                    } else {
                        CallSKUQueryCompleteCallback(inAppResult);
                    }
                });
            } else {
                // CallSKUQueryCompleteCallback reports a null result as BILLING_UNAVAILABLE.
                if (billingUpdatesListener != null) {
                    CallSKUQueryCompleteCallback(null);
                }
            }
        });
    }

    /**
     * Both products' details must be in the details cache, and the old product must be owned
     * according to Play.
     */
    public void upgradeOrDowngradeSubscription(String newProductId, String oldProductId, String prorationMode) {
        // Validates both ids against the details cache, confirms ownership of the old product with
        // Play, and then launches a replacement flow through purchaseIAP. That call sets the new
        // id as in progress and checks that the new product is not already owned.
        IAPUtil.printLog("upgradeOrDowngradeSubscription()->>New: " + newProductId + ", Old: " + oldProductId + ", Proration: " + prorationMode);
        ProductDetails oldProductDetails = getSku(oldProductId);
        ProductDetails newProductDetails = getSku(newProductId);

        if (newProductDetails == null) {
            IAPUtil.printLog("upgradeOrDowngradeSubscription->>SKUDetails not found  " + newProductId);
        }

        if (oldProductDetails != null && newProductDetails != null) {
            isItemAlreadyOwned(oldProductId, oldPurchaseDetails -> {
                if (oldPurchaseDetails != null) {

                    //Get Purchase Token
                    final BillingFlowParams.SubscriptionUpdateParams.Builder updateParams = BillingFlowParams.SubscriptionUpdateParams.newBuilder();
                    // The old purchase token ties the new subscription to the one it replaces.
                    updateParams.setOldPurchaseToken(oldPurchaseDetails.getPurchaseToken());

                    //Set proration Mode
                    updateParams.setSubscriptionReplacementMode(getProrationMode(prorationMode));

                    // The new product takes the first offer token of its subscription offers, the
                    // same choice purchaseIAP(String) makes.
                    BillingFlowParams param = BillingFlowParams.newBuilder()
                            .setProductDetailsParamsList(
                                    List.of(BillingFlowParams
                                            .ProductDetailsParams.newBuilder()
                                            .setProductDetails(newProductDetails)
                                            .setOfferToken(Objects.requireNonNull(newProductDetails.getSubscriptionOfferDetails()).get(0).getOfferToken())
                                            .build()))
                            .setSubscriptionUpdateParams(updateParams.build())
                            .build();

                    purchaseIAP(param, newProductId);
                } else {
                    IAPUtil.printLog("upgradeOrDowngradeSubscription->>product is not purchased before " + oldProductId);
                    // Reported with ITEM_NOT_OWNED when Play shows no purchase for the old
                    // product, including when the query failed or the client was not ready.
                    callPurchaseCompleteListener(null, BillingClient.BillingResponseCode.ITEM_NOT_OWNED);
                }
            });
        } else {
            IAPUtil.printLog("upgradeOrDowngradeSubscription->>skuDetails not found for " + oldProductId + "or " + newProductId);
            callPurchaseCompleteListener(null, BillingClient.BillingResponseCode.BILLING_UNAVAILABLE);
        }
    }
}
