package com.android.billingclient.api;

/** Test code's switch that sets the billing stand-in's store to paid or back to unpaid. */
public final class StoreSwitch {
    public static void setPaid(boolean paid) {
        BillingClient.paid = paid;
    }
}
