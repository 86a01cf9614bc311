package com.android.billingclient.api;

/** Play Billing Library stand-in: answer to consumeAsync. */
public interface ConsumeResponseListener {
    void onConsumeResponse(BillingResult billingResult, String purchaseToken);
}
