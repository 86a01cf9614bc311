package com.android.billingclient.api;

import java.util.List;

/** Play Billing Library stand-in: answer to querySkuDetailsAsync. */
public interface SkuDetailsResponseListener {
    void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList);
}
