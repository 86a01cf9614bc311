/*
 * Connects Unity to a third-party billing helper (GoogleBillingUtil) and a purchase-verification
 * helper (VerifyPurchaseUtil). InitYifants must run first: it stores the context and SKU list,
 * builds the verifier with its result listener, then builds the billing helper with in-app SKUs,
 * an empty subscription list and a set of listeners. Pay records the product id in strSku, so the
 * error and failure callbacks can name the product, and then starts the purchase. On success each
 * purchase is reported to Unity and the whole list is passed to the verifier, whose outcome is
 * sent to Unity as well. Every Unity message targets the object ObnoVexSDKMgr.
 */
package com.unity3d.player;

import android.app.Activity;
import android.content.Context;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.yifants.sdk.purchase.GoogleBillingUtil;
import com.yifants.sdk.purchase.GooglePurchase;
import com.yifants.sdk.purchase.VerifyPurchaseUtil;

import java.util.List;

public class YifantsPurchase {
    /**
     * Private, so Instance is the only object; the log line runs once when the class initializes.
     */
    private YifantsPurchase()
    {
        System.out.println("YifantsPurchase::CSharpPurchase(): Initialize");
    }

    public static YifantsPurchase Instance = new YifantsPurchase();

    GoogleBillingUtil googleBillingUtil = null;
    VerifyPurchaseUtil verifyPurchaseUtil = null;
    /**
     * Left empty, so no subscription products are registered with the billing helper.
     */
    String[] subsSKUS = new String[0];
    String[] inAppSKUS = new String[0];

    /**
     * The product id of the latest Pay call. Error and failure callbacks report it because they
     * get no product, so after overlapping Pay calls they name the most recent id.
     */
    String strSku = "";

    Context parent = null;

    public static void TestFun() {
        System.out.println("YifantsPurchase::TestFun()");
    }

    /**
     * Must be called before Pay or QueryUnConsumeOrders, which dereference googleBillingUtil and
     * parent set here. bIsDebug both prints the SKU list and is passed to the helper's debug
     * setting.
     */
    public void InitYifants(Context context, String[] sku, boolean bIsDebug)
    {
        System.out.println("YifantsPurchase::InitYifants():");
        if(bIsDebug)
        {
            for(int i = 0; i < sku.length; ++i)
            {
                System.out.println("YifantsPurchase::InitYifants():     " + sku[i]);
            }
        }

        parent = context;

        inAppSKUS = sku;

        // The verifier is built before the billing helper, so verifyPurchaseUtil is set before any
        // purchase success the helper reports can call it.
        verifyPurchaseUtil = VerifyPurchaseUtil.getInstance()
                .setMaxVerifyTime(15)
                .setOnVerifyPurchaseListener(new VerifyPurchaseUtil.OnVerifyPurchaseListener() {
                    @Override
                    public void onVerifyFinish(GooglePurchase purchase) {
                        System.out.println("YifantsPurchase::VerifyFinish()");
                        // Both verification outcomes send only the product id; the error code in
                        // onVerifyError is logged nowhere and not forwarded.
                        UnityPlayer.UnitySendMessage("ObnoVexSDKMgr", "VerifyFinishCallBack", purchase.getProductId());
                    }

                    @Override
                    public void onVerifyError(int code, GooglePurchase purchase) {
                        System.out.println("YifantsPurchase::onVerifyError()");
                        UnityPlayer.UnitySendMessage("ObnoVexSDKMgr", "VerifyFailCallBack", purchase.getProductId());
                    }
                })
                .build(context);
        // Auto consume is set to true; the consume, setup, query and history listeners here only
        // log, so Unity hears only purchase and verification results.
        googleBillingUtil = GoogleBillingUtil.getInstance()
                .setDebugAble(bIsDebug)
                .setInAppSKUS(inAppSKUS)
                .setSubsSKUS(subsSKUS)
                .setAutoConsumeAsync(true)
                .setOnStartSetupFinishedListener(new GoogleBillingUtil.OnStartSetupFinishedListener() {
                    @Override
                    public void onSetupError() {
                        System.out.println("YifantsPurchase::onSetupError()");
                    }

                    @Override
                    public void onSetupFail(int code) {
                        System.out.println("YifantsPurchase::onSetupFail()");
                    }

                    @Override
                    public void onSetupSuccess() {
                        System.out.println("YifantsPurchase::onSetupSuccess()");
                    }
                })
                .setOnQueryFinishedListener(new GoogleBillingUtil.OnQueryFinishedListener() {
                    @Override
                    public void onQueryError() {
                        System.out.println("YifantsPurchase::onQueryError()");
                    }

                    @Override
                    public void onQueryFail(int code, String errMsg, List<SkuDetails> skuDetails) {
                        System.out.println("YifantsPurchase::onQueryFail()");
                    }

                    @Override
                    public void onQuerySuccess(String productType, List<SkuDetails> skuDetailsList) {
                        System.out.println("YifantsPurchase::onQuerySuccess() start");
                        for (SkuDetails record : skuDetailsList) {
                            System.out.println("    " + record.toString());
                        }
                        System.out.println("YifantsPurchase::onQuerySuccess() end");
                    }
                })
                .setOnQueryUnConsumeOrderListener(new GoogleBillingUtil.OnQueryUnConsumeOrderListener() {
                    @Override
                    public void onQueryUnConsumeFail(int code, String errMsg) {
                        System.out.println("YifantsPurchase::onQueryUnConsumeFail()");
                    }
                    @Override
                    public void onQueryUnConsumeSuccess(int code, List<GooglePurchase> unConsumeOrders) {
                        System.out.println("YifantsPurchase::onQueryUnConsumeSuccess() start");
                        for (GooglePurchase record : unConsumeOrders) {
                            System.out.println("    [productID:" + record.getProductId() + "|purchaseToken:" + record.getPurchaseToken()+ "|purchaseTime:" + record.getPurchaseTime() + "]");
                        }
                        System.out.println("YifantsPurchase::onQueryUnConsumeSuccess() end");
                    }
                })
                .setOnPurchaseFinishedListener(new GoogleBillingUtil.OnPurchaseFinishedListener() {
                    @Override
                    public void onPurchaseError() {
                        System.out.println("YifantsPurchase::onPurchaseError()");
                        // No purchase data is available here, so the product from the last Pay
                        // call is reported.
                        UnityPlayer.UnitySendMessage("ObnoVexSDKMgr", "PayErrorCallback", strSku);
                    }

                    @Override
                    public void onPurchaseFail(int code, List<Purchase> purchases) {
                        System.out.println("YifantsPurchase::onPurchaseFail(): " + code);
                        // The failure code is printed but only strSku goes to Unity.
                        UnityPlayer.UnitySendMessage("ObnoVexSDKMgr", "PayFailureCallBack", strSku);
                    }

                    @Override
                    public void onPurchaseSuccess(int code, List<Purchase> purchases) {
                        System.out.println("YifantsPurchase::onPurchaseSuccess()");
                        // One PaySuccessCallBack per purchase, each carrying "sku<TAB>orderId".
                        for (Purchase record : purchases) {
                            UnityPlayer.UnitySendMessage("ObnoVexSDKMgr", "PaySuccessCallBack", record.getSku() + "\t" + record.getOrderId());
                        }

                        // Verification starts after Unity has been told of the payment; its result
                        // arrives later through the verifier listener.
                        verifyPurchaseUtil.verifyPurchase(code, purchases);
                    }
                })
                .setOnConsumeFinishedListener(new GoogleBillingUtil.OnConsumeFinishedListener() {
                    @Override
                    public void onConsumeFail(int code, String token) {
                        System.out.println("YifantsPurchase::onConsumeFail()");
                    }

                    @Override
                    public void onConsumeSuccess(String token) {
                        System.out.println("YifantsPurchase::onConsumeSuccess()");
                    }
                })
                .setOnQueryHistoryQurchaseListener(new GoogleBillingUtil.OnQueryHistoryQurchaseListener() {
                    @Override
                    public void onPurchaseHistoryResponse(String productType, int code, List<Purchase> purchaseHistoryRecordList) {
                        System.out.println("YifantsPurchase::onPurchaseHistoryResponse()");
                    }
                })
        .build(context);
    }

    public void Pay(String product_id)
    {
        System.out.println("YifantsPurchase::Pay(): " + product_id);
        strSku = product_id;
        // parent must be an Activity or the cast throws ClassCastException; the result arrives
        // through the purchase listener set in InitYifants.
        googleBillingUtil.purchaseInApp((Activity) parent, product_id);
    }

    public void QueryUnConsumeOrders() {
        // Starts two queries whose listeners only log, then reads owned in-app purchases directly
        // and logs just their count, printing " is empty!" for a null or empty list.
        googleBillingUtil.queryUnConsumeOrders(parent);
        googleBillingUtil.queryHistoryInApp();
        List<Purchase> purchaseList = googleBillingUtil.queryPurchasesInApp();
        System.out.println("YifantsPurchase::QueryUnConsumeOrders(): " + (purchaseList == null || purchaseList.isEmpty() ? " is empty!" : purchaseList.size()));
    }
}
