/*
 * Package-private callback given a single Purchase when a query completes.
 */
package com.veldatro.plugins.iap;

import com.android.billingclient.api.Purchase;

interface AlreadyOwnedItemQueryListener {
    void onComplete(Purchase purchase);
}
