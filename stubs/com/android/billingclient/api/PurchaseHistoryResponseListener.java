package com.android.billingclient.api;

import java.util.List;

/** Play Billing Library stand-in: answer to queryPurchaseHistoryAsync, with the recorded purchases themselves. */
public interface PurchaseHistoryResponseListener {
    /**
     * The library passes PurchaseHistoryRecord objects instead.
     */
    void onPurchaseHistoryResponse(BillingResult billingResult, List<Purchase> purchases);
}
