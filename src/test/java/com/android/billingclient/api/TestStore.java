/*
 * Lets tests reach BillingClient's package-private static store: clear it between cases, make
 * later billing flows succeed, and place an unconsumed purchase.
 */
package com.android.billingclient.api;

/** Test-only access to the billing stand-in's store: empties it, turns paying on, and holds a purchase. */
public class TestStore {
    public static void reset() {
        BillingClient.paid = false;
        BillingClient.held.clear();
        BillingClient.history.clear();
    }

    public static void payFromNowOn() {
        BillingClient.paid = true;
    }

    public static Purchase hold(String sku, String token, int state) throws Exception {
        // The order id is GPA. plus the token, so t1 gives GPA.t1; held purchases never enter
        // history.
        Purchase purchase = new Purchase("{\"orderId\":\"GPA." + token + "\",\"productId\":\"" + sku
                + "\",\"purchaseToken\":\"" + token + "\",\"purchaseTime\":1700000000000,\"purchaseState\":" + state
                + ",\"developerPayload\":\"payload\"}", "");
        BillingClient.held.add(purchase);
        return purchase;
    }
}
