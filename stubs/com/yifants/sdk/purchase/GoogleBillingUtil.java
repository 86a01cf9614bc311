/*
 * Wraps one billing client behind a single shared instance: the setters store product ids, options
 * and listeners, then build connects, and a successful setup queries in-app details and, if any
 * subscription ids were given, subscription details, storing each returned product by its id.
 * purchaseInApp starts a flow only for an id already stored, so it gives onPurchaseError until a
 * query has loaded that id; loaded details are emptied on each build and on each disconnection.
 * Purchase results come back through onPurchasesUpdated, which on success consumes every purchase
 * when auto-consume is on. Callbacks call their listeners without a null check, so each listener a
 * call reaches must be set before that call.
 */
package com.yifants.sdk.purchase;

import android.app.Activity;
import android.content.Context;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Replacement for the vendor billing SDK's GoogleBillingUtil: hands each call on to the billing client
 * and answers through the listeners it is given. Loaded details are cleared while not connected.
 */
public class GoogleBillingUtil {
    private static final GoogleBillingUtil instance = new GoogleBillingUtil();

    private boolean debugAble;
    private boolean autoConsumeAsync;
    private String[] inAppSKUS = new String[0];
    private String[] subsSKUS = new String[0];
    private final Map<String, SkuDetails> loadedDetails = new HashMap<>();
    private BillingClient billingClient;
    private OnStartSetupFinishedListener setupListener;
    private OnQueryFinishedListener queryListener;
    private OnQueryUnConsumeOrderListener unConsumeListener;
    private OnPurchaseFinishedListener purchaseListener;
    private OnConsumeFinishedListener consumeListener;
    private OnQueryHistoryQurchaseListener historyListener;

    public interface OnStartSetupFinishedListener {
        void onSetupError();
        void onSetupFail(int code);
        void onSetupSuccess();
    }

    public interface OnQueryFinishedListener {
        void onQueryError();
        void onQueryFail(int code, String errMsg, List<SkuDetails> skuDetails);
        void onQuerySuccess(String productType, List<SkuDetails> skuDetails);
    }

    public interface OnQueryUnConsumeOrderListener {
        void onQueryUnConsumeFail(int code, String errMsg);
        void onQueryUnConsumeSuccess(int code, List<GooglePurchase> unConsumeOrders);
    }

    public interface OnPurchaseFinishedListener {
        void onPurchaseError();
        void onPurchaseFail(int code, List<Purchase> purchases);
        void onPurchaseSuccess(int code, List<Purchase> purchases);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFail(int code, String token);
        void onConsumeSuccess(String token);
    }

    public interface OnQueryHistoryQurchaseListener {
        void onPurchaseHistoryResponse(String productType, int code, List<Purchase> purchases);
    }

    public static GoogleBillingUtil getInstance() {
        return instance;
    }

    public GoogleBillingUtil setDebugAble(boolean debugAble) {
        this.debugAble = debugAble;
        return this;
    }

    public GoogleBillingUtil setInAppSKUS(String[] inAppSKUS) {
        this.inAppSKUS = inAppSKUS;
        return this;
    }

    public GoogleBillingUtil setSubsSKUS(String[] subsSKUS) {
        this.subsSKUS = subsSKUS;
        return this;
    }

    public GoogleBillingUtil setAutoConsumeAsync(boolean autoConsumeAsync) {
        this.autoConsumeAsync = autoConsumeAsync;
        return this;
    }

    public GoogleBillingUtil setOnStartSetupFinishedListener(OnStartSetupFinishedListener listener) {
        setupListener = listener;
        return this;
    }

    public GoogleBillingUtil setOnQueryFinishedListener(OnQueryFinishedListener listener) {
        queryListener = listener;
        return this;
    }

    public GoogleBillingUtil setOnQueryUnConsumeOrderListener(OnQueryUnConsumeOrderListener listener) {
        unConsumeListener = listener;
        return this;
    }

    public GoogleBillingUtil setOnPurchaseFinishedListener(OnPurchaseFinishedListener listener) {
        purchaseListener = listener;
        return this;
    }

    public GoogleBillingUtil setOnConsumeFinishedListener(OnConsumeFinishedListener listener) {
        consumeListener = listener;
        return this;
    }

    public GoogleBillingUtil setOnQueryHistoryQurchaseListener(OnQueryHistoryQurchaseListener listener) {
        historyListener = listener;
        return this;
    }

    public GoogleBillingUtil build(Context context) {
        loadedDetails.clear();
        billingClient = BillingClient.newBuilder(context).setListener(this::onPurchasesUpdated).enablePendingPurchases().build();
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                log("setup", billingResult);
                if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                    setupListener.onSetupFail(billingResult.getResponseCode());
                    return;
                }
                setupListener.onSetupSuccess();
                querySkuDetails(BillingClient.SkuType.INAPP, inAppSKUS);
                if (subsSKUS.length > 0) {
                    querySkuDetails(BillingClient.SkuType.SUBS, subsSKUS);
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                loadedDetails.clear();
                setupListener.onSetupError();
            }
        });
        return this;
    }

    private void querySkuDetails(String skuType, String[] skus) {
        SkuDetailsParams params = SkuDetailsParams.newBuilder().setSkusList(Arrays.asList(skus)).setType(skuType).build();
        billingClient.querySkuDetailsAsync(params, (billingResult, skuDetailsList) -> {
            log("query " + skuType, billingResult);
            if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                queryListener.onQueryFail(billingResult.getResponseCode(), billingResult.getDebugMessage(), skuDetailsList);
                return;
            }
            for (SkuDetails skuDetails : skuDetailsList) {
                loadedDetails.put(skuDetails.getSku(), skuDetails);
            }
            queryListener.onQuerySuccess(skuType, skuDetailsList);
        });
    }

    public void purchaseInApp(Activity activity, String sku) {
        SkuDetails skuDetails = loadedDetails.get(sku);
        if (skuDetails == null) {
            purchaseListener.onPurchaseError();
            return;
        }
        billingClient.launchBillingFlow(activity, BillingFlowParams.newBuilder().setSkuDetails(skuDetails).build());
    }

    private void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        log("purchase", billingResult);
        int code = billingResult.getResponseCode();
        if (code != BillingClient.BillingResponseCode.OK) {
            purchaseListener.onPurchaseFail(code, purchases);
            return;
        }
        purchaseListener.onPurchaseSuccess(code, purchases);
        if (autoConsumeAsync) {
            for (Purchase purchase : purchases) {
                ConsumeParams params = ConsumeParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build();
                billingClient.consumeAsync(params, (consumeResult, token) -> {
                    log("consume", consumeResult);
                    if (consumeResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        consumeListener.onConsumeSuccess(token);
                    } else {
                        consumeListener.onConsumeFail(consumeResult.getResponseCode(), token);
                    }
                });
            }
        }
    }

    public void queryUnConsumeOrders(Context context) {
        Purchase.PurchasesResult result = billingClient.queryPurchases(BillingClient.SkuType.INAPP);
        log("unconsumed orders", result.getBillingResult());
        if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
            unConsumeListener.onQueryUnConsumeFail(result.getResponseCode(), result.getBillingResult().getDebugMessage());
            return;
        }
        List<GooglePurchase> orders = new ArrayList<>();
        for (Purchase purchase : result.getPurchasesList()) {
            orders.add(new GooglePurchase(purchase));
        }
        unConsumeListener.onQueryUnConsumeSuccess(result.getResponseCode(), orders);
    }

    public void queryHistoryInApp() {
        billingClient.queryPurchaseHistoryAsync(BillingClient.SkuType.INAPP, (billingResult, purchases) -> {
            log("history", billingResult);
            historyListener.onPurchaseHistoryResponse(BillingClient.SkuType.INAPP, billingResult.getResponseCode(), purchases);
        });
    }

    public List<Purchase> queryPurchasesInApp() {
        return billingClient.queryPurchases(BillingClient.SkuType.INAPP).getPurchasesList();
    }

    private void log(String call, BillingResult billingResult) {
        if (debugAble) {
            System.out.println("GoogleBillingUtil: " + call + " code:" + billingResult.getResponseCode() + " msg:" + billingResult.getDebugMessage());
        }
    }
}
