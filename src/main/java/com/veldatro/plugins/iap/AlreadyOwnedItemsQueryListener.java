/*
 * Callback given to getAlreadyOwnedItemsAsync; the tests expect a null list before connecting.
 */
package com.veldatro.plugins.iap;

import com.android.billingclient.api.Purchase;

import java.util.List;

public interface AlreadyOwnedItemsQueryListener {
    void onComplete(List<Purchase> purchases);
}
