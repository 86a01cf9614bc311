package com.android.billingclient.api;

import java.util.List;

/** Play Billing Library stand-in: answer to launchBillingFlow. */
public interface PurchasesUpdatedListener {
    void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases);
}
