package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

/**
 * Stand-in for the Play Billing Library (3.x API) and the Play store behind it, which are not to be had here.
 * One store per device, shared by every client; it answers on the main thread, and the user does not pay.
 */
public class BillingClient {
    public interface BillingResponseCode {
        int OK = 0;
        int USER_CANCELED = 1;
        int ITEM_UNAVAILABLE = 4;
        int ITEM_NOT_OWNED = 8;
    }

    public interface SkuType {
        String INAPP = "inapp";
        String SUBS = "subs";
    }

    /** Off: the user never pays. Only a helper among the tests turns it on. */
    static boolean paid = false;
    /** Purchases not yet consumed. */
    static final List<Purchase> held = new ArrayList<>();
    /** Every purchase recorded, consumed ones too. */
    static final List<Purchase> history = new ArrayList<>();

    private static final BillingResult OK = new BillingResult(BillingResponseCode.OK, "");
    private static final BillingResult NOT_OWNED = new BillingResult(BillingResponseCode.ITEM_NOT_OWNED, "Item not owned");

    private final Handler main = new Handler(Looper.getMainLooper());
    private final PurchasesUpdatedListener listener;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        /**
         * Checks nothing: the library's build() throws when no listener was set or pending
         * purchases were not enabled.
         */
        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    /**
     * Always reports OK and never disconnects, unlike the library, whose connection can fail or
     * drop.
     */
    public void startConnection(BillingClientStateListener stateListener) {
        main.post(() -> stateListener.onBillingSetupFinished(OK));
    }

    /**
     * Makes details for every SKU asked, with only productId and type; the library returns only
     * known products, with prices.
     */
    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener detailsListener) {
        List<SkuDetails> details = new ArrayList<>();
        try {
            for (String sku : params.skus) {
                details.add(new SkuDetails(new JSONObject().put("productId", sku).put("type", params.type).toString()));
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        main.post(() -> detailsListener.onSkuDetailsResponse(OK, details));
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        SkuDetails details = params.skuDetails;
        if (details == null) {
            BillingResult unavailable = new BillingResult(BillingResponseCode.ITEM_UNAVAILABLE, "Item unavailable");
            main.post(() -> listener.onPurchasesUpdated(unavailable, null));
            return unavailable;
        }
        if (!paid) {
            BillingResult canceled = new BillingResult(BillingResponseCode.USER_CANCELED, "User canceled");
            main.post(() -> listener.onPurchasesUpdated(canceled, null));
            return OK;
        }
        Purchase purchase;
        try {
            purchase = new Purchase(new JSONObject()
                    .put("orderId", "GPA." + UUID.randomUUID())
                    .put("productId", details.getSku())
                    .put("purchaseTime", System.currentTimeMillis())
                    .put("purchaseState", Purchase.PurchaseState.PURCHASED)
                    .put("purchaseToken", UUID.randomUUID().toString())
                    .put("acknowledged", false)
                    .toString(), "");
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        held.add(purchase);
        history.add(purchase);
        main.post(() -> listener.onPurchasesUpdated(OK, Collections.singletonList(purchase)));
        return OK;
    }

    /**
     * Ignores skuType, so subscriptions get the in-app purchases too; the library answers per
     * type.
     */
    public Purchase.PurchasesResult queryPurchases(String skuType) {
        return new Purchase.PurchasesResult(OK, new ArrayList<>(held));
    }

    public void queryPurchaseHistoryAsync(String skuType, PurchaseHistoryResponseListener historyListener) {
        List<Purchase> purchases = new ArrayList<>(history);
        main.post(() -> historyListener.onPurchaseHistoryResponse(OK, purchases));
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener consumeListener) {
        BillingResult result = held.remove(find(params.purchaseToken)) ? OK : NOT_OWNED;
        main.post(() -> consumeListener.onConsumeResponse(result, params.purchaseToken));
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener ackListener) {
        Purchase purchase = find(params.purchaseToken);
        if (purchase != null) {
            // Marks the held object itself; the library's Purchase objects do not change after an
            // acknowledgement.
            purchase.acknowledged = true;
        }
        main.post(() -> ackListener.onAcknowledgePurchaseResponse(purchase != null ? OK : NOT_OWNED));
    }

    private static Purchase find(String purchaseToken) {
        for (Purchase purchase : held) {
            if (purchase.getPurchaseToken().equals(purchaseToken)) {
                return purchase;
            }
        }
        return null;
    }
}
