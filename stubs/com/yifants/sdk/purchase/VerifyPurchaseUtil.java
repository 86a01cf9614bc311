package com.yifants.sdk.purchase;

import android.content.Context;

import com.android.billingclient.api.Purchase;

import java.util.List;

/**
 * Stand-in for the vendor billing SDK's purchase verification, whose server is not to be had here:
 * a purchase that is PURCHASED and has a token passes, any other fails.
 */
public class VerifyPurchaseUtil {
    private static final VerifyPurchaseUtil instance = new VerifyPurchaseUtil();
    private OnVerifyPurchaseListener listener;

    public interface OnVerifyPurchaseListener {
        void onVerifyFinish(GooglePurchase purchase);

        void onVerifyError(int code, GooglePurchase purchase);
    }

    public static VerifyPurchaseUtil getInstance() {
        return instance;
    }

    public VerifyPurchaseUtil setMaxVerifyTime(int maxVerifyTime) {
        return this;
    }

    public VerifyPurchaseUtil setOnVerifyPurchaseListener(OnVerifyPurchaseListener listener) {
        this.listener = listener;
        return this;
    }

    public VerifyPurchaseUtil build(Context context) {
        return this;
    }

    public void verifyPurchase(int code, List<Purchase> purchases) {
        for (Purchase purchase : purchases) {
            if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED && !purchase.getPurchaseToken().isEmpty()) {
                listener.onVerifyFinish(new GooglePurchase(purchase));
            } else {
                listener.onVerifyError(code, new GooglePurchase(purchase));
            }
        }
    }
}
