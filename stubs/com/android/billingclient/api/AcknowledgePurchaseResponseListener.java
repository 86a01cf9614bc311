package com.android.billingclient.api;

/** Play Billing Library stand-in: answer to acknowledgePurchase. */
public interface AcknowledgePurchaseResponseListener {
    void onAcknowledgePurchaseResponse(BillingResult billingResult);
}
