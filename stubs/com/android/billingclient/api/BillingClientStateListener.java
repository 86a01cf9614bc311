package com.android.billingclient.api;

/** Play Billing Library stand-in: answer to startConnection. */
public interface BillingClientStateListener {
    void onBillingSetupFinished(BillingResult billingResult);

    void onBillingServiceDisconnected();
}
