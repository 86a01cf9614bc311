/*
 * Sells Google Play in-app products through the Play Billing client and reports each outcome to
 * Unity by calling UnityPlayer.UnitySendMessage through reflection. InitIAP must run first: it
 * stores the context, builds the client with a purchase listener and connects. Once connected, it
 * loads product details into vecSkuDetails, which Pay searches by product id. Successful
 * purchases, and purchases found by the two query methods, all go through ConsumePurchase. That
 * method parks each purchase in vecWaitConsumePurchase until the consume callback matches it by
 * token, reports its sku and order id to Unity, and drops it. All state lives on the shared
 * Instance.
 */
package com.obnovex.redraingamesdk;

import android.app.Activity;
import android.content.Context;
import android.widget.Toast;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

public class GoogleIAP {
    /**
     * The shared instance; the listeners created in InitIAP read and write this object's fields,
     * so callers work through this instance.
     */
    public static GoogleIAP Instance = new GoogleIAP();
    BillingClient billingClient;
    /**
     * Holds whatever list the product-details callback last received, replacing the previous one;
     * Pay reads it, so it stays empty until that asynchronous query completes.
     */
    List<SkuDetails> vecSkuDetails = new LinkedList<>();
    /**
     * Purchases with a consume request in flight: an entry is added just before consumeAsync and
     * removed when an OK consume response carrying its token arrives.
     */
    List<Purchase> vecWaitConsumePurchase = new LinkedList<Purchase>();
    /**
     * Set by InitIAP; Pay casts it to Activity to launch the billing flow, and GetCountry and
     * showToast read resources and show toasts through it.
     */
    Context parent;

    public static void TestFun() {
        System.out.println("GoogleIAP::TestFun()");
    }

    // 初始化
    public void InitIAP(Context context, String[] sku, boolean bIsDebug) {
        // Must run before every other instance method, because billingClient and parent are only
        // assigned here.
        parent = context;
        m_bIsDebug = false;
        // The listener receives the result of every billing flow started by Pay: OK with a list
        // consumes each purchase and sends "orderId<TAB>originalJson" to JavaCallPaySuccess;
        // USER_CANCELED goes to JavaCallPayCanceled; any other code goes to JavaCallPayFailed with
        // the debug message, and so does OK with a null list, since neither earlier branch matches
        // it.
        billingClient = BillingClient.newBuilder(context)
                .setListener(new PurchasesUpdatedListener() {
                    @Override
                    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
                        if (m_bIsDebug) {
                            System.out.println("GoogleIAP::onPurchasesUpdated(): 购买返回结果:" + billingResult.getResponseCode());
                        }
                        //内购流程成功
                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
                            for (Purchase purchase : purchases) {
                                ConsumePurchase(purchase);
                                // Consumption is asynchronous, so Unity hears JavaCallPaySuccess
                                // first; JavaCallConsumePurchase for the same purchase comes later
                                // from the consume listener.
                                CallUnity("GoogleIAP", "JavaCallPaySuccess", purchase.getOrderId() + "\t" + purchase.getOriginalJson());
                            }
                            //表示用户取消内购
                        } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
                            if (m_bIsDebug) {
                                System.out.println("GoogleIAP::onPurchasesUpdated(): 用户取消内购");
                            }
                            CallUnity("GoogleIAP", "JavaCallPayCanceled", billingResult.getDebugMessage());
                        } else {
                            //其他情况，发生错误
                            if (m_bIsDebug) {
                                System.out.println("GoogleIAP::onPurchasesUpdated(): 内购发生错误code=" + billingResult.getResponseCode());
                            }
                            CallUnity("GoogleIAP", "JavaCallPayFailed", billingResult.getDebugMessage());
                        }
                    }
                })
                .enablePendingPurchases()
                .build();
        // Connecting is asynchronous and the product query is issued only from the setup callback,
        // so a Pay call before that query answers finds no matching entry in vecSkuDetails.
        billingClient.startConnection(new BillingClientStateListener() {

            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                if (m_bIsDebug) {
                    System.out.println("GoogleIAP::onBillingSetupFinished(): code:" + billingResult.getResponseCode() + " msg:" + billingResult.getDebugMessage());
                }
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    // The BillingClient is ready. You can query purchases here.
                    SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
                    // Every id in sku is queried as a one-time in-app product; Arrays.asList wraps
                    // the given array rather than copying it.
                    params.setSkusList(Arrays.asList(sku)).setType(BillingClient.SkuType.INAPP);
                    billingClient.querySkuDetailsAsync(params.build(), new SkuDetailsResponseListener() {
                        @Override
                        public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
                            // Assigned before the result code is checked, so the list from a
                            // failed query also replaces any earlier details.
                            vecSkuDetails = skuDetailsList;
                            if (m_bIsDebug) {
                                System.out.println("GoogleIAP::onSkuDetailsResponse(): code:" + billingResult.getResponseCode() + " msg:" + billingResult.getDebugMessage());
                            }

                            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && skuDetailsList != null) {
                                for (SkuDetails skuDetails : skuDetailsList) {
                                    if (m_bIsDebug) {
                                        System.out.println("GoogleIAP::onSkuDetailsResponse():  originalJson:" + skuDetails.getOriginalJson());
                                    }
                                }
                            }
                        }
                    });
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                // Only logs; this listener starts no new connection, so later calls use the client
                // as it stands.
                if (m_bIsDebug) {
                    System.out.println("GoogleIAP::onBillingServiceDisconnected()");
                }
            }
        });
        // Sent at once, without waiting for the billing connection, because the country comes from
        // the context's configuration and not from the billing client.
        CallUnity("GoogleIAP", "JavaCallGetCountry", GetCountry());
    }

    // 处理购买
    void handlePurchase(Purchase purchase) {
        // Acknowledges a PURCHASED purchase only if it is not already acknowledged; a PENDING
        // purchase leaves this method without any action.
        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
            if (!purchase.isAcknowledged()) {
                AcknowledgePurchaseParams acknowledgePurchaseParams =
                        AcknowledgePurchaseParams.newBuilder()
                                .setPurchaseToken(purchase.getPurchaseToken())
                                .build();
                AcknowledgePurchaseResponseListener acknowledgePurchaseResponseListener = new AcknowledgePurchaseResponseListener() {
                    @Override
                    public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                        if (m_bIsDebug) {
                            System.out.println("GoogleIAP::onAcknowledgePurchaseResponse(): code:" + billingResult.getResponseCode() + " msg:" + billingResult.getDebugMessage());
                        }
                    }
                };
                // The acknowledge result is only logged, and nothing is reported to Unity.
                billingClient.acknowledgePurchase(acknowledgePurchaseParams, acknowledgePurchaseResponseListener);
            }
        } else if (purchase.getPurchaseState() == Purchase.PurchaseState.PENDING) {
            // Here you can confirm to the user that they've started the pending
            // purchase, and to complete it, they should follow instructions that
            // are given to them. You can also choose to remind the user in the
            // future to complete the purchase if you detect that it is still
            // pending.
        }
    }

    // 外部调用支付接口（异步）
    void Pay(String product_id) {

        // Returns without launching a flow when the details callback delivered null; an empty list
        // instead reaches the loop and finds no match.
        if (vecSkuDetails == null) {
            return;
        }

        SkuDetails skuDetails = null;

        // Linear search by product id; the first entry whose sku equals product_id is used.
        for (int i = 0; i < vecSkuDetails.size(); ++i) {
            if (vecSkuDetails.get(i).getSku().equals(product_id)) {
                skuDetails = vecSkuDetails.get(i);
                break;
            }
        }

        BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                .setSkuDetails(skuDetails)
                .build();
        // The cast needs parent to be an Activity, or it throws ClassCastException. The returned
        // result only says whether the flow launched; the purchase outcome arrives later in the
        // listener built in InitIAP.
        BillingResult billingResult = billingClient.launchBillingFlow((Activity) parent, flowParams);

        if (m_bIsDebug) {
            System.out.println("GoogleIAP::Pay(): code:" + billingResult.getResponseCode() + " msg:" + billingResult.getDebugMessage());
        }

    }

    //查询玩家的所有库存（同步接口）
    void QueryPurchases() {
        // Synchronous read of owned in-app purchases. Each one is consumed whatever its purchase
        // state, and each successful consume is reported to Unity through ConsumePurchase.
        Purchase.PurchasesResult queryPurchases = billingClient.queryPurchases(BillingClient.SkuType.INAPP);

        if (m_bIsDebug) {
            // Process the result.
            System.out.println("GoogleIAP::QueryPurchases(): purchasesCode:" + queryPurchases.getResponseCode() + " code:" + queryPurchases.getBillingResult().getResponseCode() + " msg:" + queryPurchases.getBillingResult().getDebugMessage());
        }
        List<Purchase> purchases = queryPurchases.getPurchasesList();
        for (Purchase purchase : purchases) {
            if (m_bIsDebug) {
                System.out.println("GoogleIAP::QueryPurchases(): sku:" + purchase.getSku() + " state:" + purchase.getPurchaseState());
            }

            ConsumePurchase(purchase);
        }
    }

    //查询玩家的所有库存（同步接口）
    void CShareCallQueryPurchases(String verrifityToken) {
        // Runs the same query as QueryPurchases but consumes only the purchase whose token equals
        // verrifityToken, returning at the first match; with no match nothing is consumed.
        Purchase.PurchasesResult queryPurchases = billingClient.queryPurchases(BillingClient.SkuType.INAPP);

        if (m_bIsDebug) {
            // Process the result.
            System.out.println("GoogleIAP::CShareCallQueryPurchases(): purchasesCode:" + queryPurchases.getResponseCode() + " code:" + queryPurchases.getBillingResult().getResponseCode() + " msg:" + queryPurchases.getBillingResult().getDebugMessage() + " verrifityToken:" + verrifityToken);
        }
        List<Purchase> purchases = queryPurchases.getPurchasesList();
        for (Purchase purchase : purchases) {
            if (m_bIsDebug) {
                System.out.println("GoogleIAP::CShareCallQueryPurchases(): sku:" + purchase.getSku() + " state:" + purchase.getPurchaseState());
            }

            if (purchase.getPurchaseToken().equals(verrifityToken)) {
                ConsumePurchase(purchase);
                return;
            }
        }
    }

    //消耗品发货（异步接口）
    void ConsumePurchase(Purchase purchase) {
        // The consume request is keyed only by the purchase token, which the response hands back
        // as outToken so the listener can find the matching parked purchase.
        ConsumeParams consumeParams =
                ConsumeParams.newBuilder()
                        .setPurchaseToken(purchase.getPurchaseToken())
                        .build();

        ConsumeResponseListener listener = new ConsumeResponseListener() {
            @Override
            public void onConsumeResponse(
                    BillingResult billingResult, String outToken) {
                if (m_bIsDebug) {
                    System.out.println("GoogleIAP::onConsumeResponse(): code:" + billingResult.getResponseCode() + " msg:" + billingResult.getDebugMessage());
                }

                // Only an OK response delivers the item; on any other code the purchase stays in
                // vecWaitConsumePurchase.
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    System.out.println("GoogleIAP::onConsumeResponse(): 发货:" + outToken);
                    // i is declared outside the loop because the loop breaks at the token match
                    // and leaves i on that index, which the report and the remove below reuse.
                    int i = 0;
                    for (; i < vecWaitConsumePurchase.size(); ++i) {
                        if (vecWaitConsumePurchase.get(i).getPurchaseToken().equals(outToken)) {
                            if (m_bIsDebug) {
                                System.out.println("GoogleIAP::onConsumeResponse(): 发货:" + vecWaitConsumePurchase.get(i).getSku());
                            }
                            break;
                        }
                    }
                    // Handle the success of the consume operation.
                    CallUnity("GoogleIAP", "JavaCallConsumePurchase", vecWaitConsumePurchase.get(i).getSku() + "\t" + vecWaitConsumePurchase.get(i).getOrderId());

                    vecWaitConsumePurchase.remove(i);
                }
            }
        };
        // Added before consumeAsync so the entry is already present when the response arrives.
        vecWaitConsumePurchase.add(purchase);
        billingClient.consumeAsync(consumeParams, listener);
    }

    // 票据校验完毕
    void VerifityPurchase(Purchase purchase) {
        // Forwards sku, purchase token and developer payload to Unity as one tab-separated string.
        CallUnity("GoogleIAP", "JavaCallVerifityPurchase", purchase.getSku() + "\t" + purchase.getPurchaseToken() + "\t" + purchase.getDeveloperPayload());
    }

    //Unity回调函数
    void CallUnity(String gameobject, String method, String param) {
        // 反射调用 UnityPlayer.UnitySendMessage
        try {
            // Reflection lets this class compile and load without Unity's classes. Each failure is
            // caught and only logged, so a missing Unity player never reaches the caller.
            // UnitySendMessage is static, so the receiver passed to invoke is ignored.
            Class<?> clz = Class.forName("com.unity3d.player.UnityPlayer");
            Method unitySendMessage = clz.getMethod("UnitySendMessage", String.class, String.class, String.class);
            unitySendMessage.invoke(clz, gameobject, method, param);
        } catch (IllegalAccessException e) {
            System.out.println("GoogleIAP::CallUnity(): illegal method not found");
        } catch (InvocationTargetException e) {
            System.out.println("GoogleIAP::CallUnity(): invoke method not found");
        } catch (NoSuchMethodException e) {
            System.out.println("GoogleIAP::CallUnity(): unitysendmessage method not found");
        } catch (ClassNotFoundException e) {
            System.out.println("GoogleIAP::CallUnity(): unityplayer class not found");
        }
    }

    //测试用
    public boolean showToast(final String toast) {
        // Shows the text as a short toast through parent and also sends a fixed message to
        // RedRainSDK.FromAndroid to check that calls reach Unity.
        Toast.makeText(parent, toast, Toast.LENGTH_SHORT).show();
        CallUnity("RedRainSDK", "FromAndroid", "hello unity i'm android");
        return true;
    }

    // 获取地区代码
    public String GetCountry() {
        // Two-letter region from the current configuration locale, for example "US";
        // Locale.getCountry returns an empty string when the locale has no region.
        return parent.getResources().getConfiguration().locale.getCountry();
    }

    /**
     * Gates every diagnostic println above; InitIAP sets it to false.
     */
    boolean m_bIsDebug = false;
}
