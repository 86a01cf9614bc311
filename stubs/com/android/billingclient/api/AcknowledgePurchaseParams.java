package com.android.billingclient.api;

/** Play Billing Library stand-in: names the purchase to acknowledge. */
public class AcknowledgePurchaseParams {
    String purchaseToken;

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        private final AcknowledgePurchaseParams params = new AcknowledgePurchaseParams();

        public Builder setPurchaseToken(String purchaseToken) {
            params.purchaseToken = purchaseToken;
            return this;
        }

        /**
         * No check; the library throws without a purchase token.
         */
        public AcknowledgePurchaseParams build() {
            return params;
        }
    }
}
