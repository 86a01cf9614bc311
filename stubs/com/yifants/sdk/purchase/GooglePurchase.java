package com.yifants.sdk.purchase;

import com.android.billingclient.api.Purchase;

/** Stand-in for the vendor billing SDK, which is not to be had here: one purchase as the SDK reports it. */
public class GooglePurchase {
    private final String productId;
    private final String purchaseToken;
    private final long purchaseTime;

    public GooglePurchase(Purchase purchase) {
        productId = purchase.getSku();
        purchaseToken = purchase.getPurchaseToken();
        purchaseTime = purchase.getPurchaseTime();
    }

    public String getProductId() {
        return productId;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public long getPurchaseTime() {
        return purchaseTime;
    }
}
