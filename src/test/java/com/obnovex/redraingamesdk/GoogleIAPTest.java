/*
 * Checks GoogleIAP by the ordered messages it sends through UnityPlayer and by what the billing
 * store still holds. setUp clears the static store and message list, installs a fresh GoogleIAP as
 * the shared Instance and initialises it with gem_10 and gem_50. Every case therefore starts with
 * the country report as message 0 and reads its own messages from index 1.
 */
package com.obnovex.redraingamesdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.TestStore;
import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GoogleIAPTest {
    /**
     * JUnit builds a new test object for each test, so each case gets its own GoogleIAP.
     */
    private final GoogleIAP iap = new GoogleIAP();

    @Before
    public void setUp() {
        // The store and message list are static and outlive each case, so they are cleared before
        // InitIAP sends the country message.
        TestStore.reset();
        UnityPlayer.messages.clear();
        GoogleIAP.Instance = iap;
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        GoogleIAP.Instance.InitIAP(activity, new String[]{"gem_10", "gem_50"}, true);
        idle();
    }

    @Test
    @Config(qualifiers = "fr-rFR")
    public void initSendsTheActivitysCountryAndLoadsTheCatalogue() {
        // The fr-rFR qualifier makes the activity's country FR; the other cases run in
        // Robolectric's default locale and expect US.
        assertEquals(List.of("GoogleIAP JavaCallGetCountry FR"), UnityPlayer.messages);
        assertEquals("gem_50", iap.vecSkuDetails.get(1).getSku());
    }

    @Test
    public void payUnpaidIsCanceledAndPayOfAnUnknownSkuFails() {
        // The store is not paying, so gem_10 comes back canceled; gem_99 is not in the catalogue,
        // and the store answers a flow without details as unavailable.
        GoogleIAP.Instance.Pay("gem_10");
        GoogleIAP.Instance.Pay("gem_99");
        idle();
        assertEquals(List.of("GoogleIAP JavaCallGetCountry US", "GoogleIAP JavaCallPayCanceled User canceled",
                "GoogleIAP JavaCallPayFailed Item unavailable"), UnityPlayer.messages);
    }

    @Test
    public void paidPaySucceedsThenConsumes() throws Exception {
        TestStore.payFromNowOn();
        GoogleIAP.Instance.Pay("gem_50");
        idle();
        // Strips the prefix and splits at the tab: paid[0] is the order id and paid[1] the
        // purchase JSON, and the two must agree.
        String[] paid = UnityPlayer.messages.get(1).substring("GoogleIAP JavaCallPaySuccess ".length()).split("\t");
        assertEquals("gem_50", new JSONObject(paid[1]).getString("productId"));
        assertEquals(paid[0], new JSONObject(paid[1]).getString("orderId"));
        assertEquals("GoogleIAP JavaCallConsumePurchase gem_50\t" + paid[0], UnityPlayer.messages.get(2));
        assertTrue(held().isEmpty());
    }

    @Test
    public void queryPurchasesConsumesEachHeldPurchase() throws Exception {
        GoogleIAP.Instance.QueryPurchases();
        idle();
        assertEquals(1, UnityPlayer.messages.size());
        TestStore.hold("gem_10", "t1", Purchase.PurchaseState.PURCHASED);
        TestStore.hold("gem_50", "t2", Purchase.PurchaseState.PURCHASED);
        GoogleIAP.Instance.QueryPurchases();
        idle();
        assertEquals(List.of("GoogleIAP JavaCallGetCountry US", "GoogleIAP JavaCallConsumePurchase gem_10\tGPA.t1",
                "GoogleIAP JavaCallConsumePurchase gem_50\tGPA.t2"), UnityPlayer.messages);
        assertTrue(held().isEmpty());
    }

    @Test
    public void cShareCallQueryPurchasesConsumesOnlyThePurchaseWithThatToken() throws Exception {
        TestStore.hold("gem_10", "t1", Purchase.PurchaseState.PURCHASED);
        TestStore.hold("gem_50", "t2", Purchase.PurchaseState.PURCHASED);
        // The unknown token matches no held purchase and sends nothing, so only t2's consume
        // message follows the country report and t1 stays held.
        GoogleIAP.Instance.CShareCallQueryPurchases("unknown");
        GoogleIAP.Instance.CShareCallQueryPurchases("t2");
        idle();
        assertEquals("GoogleIAP JavaCallConsumePurchase gem_50\tGPA.t2", UnityPlayer.messages.get(1));
        assertEquals(2, UnityPlayer.messages.size());
        assertEquals(1, held().size());
    }

    @Test
    public void handlePurchaseAcknowledgesAPurchasedOneAndLeavesAPendingOne() throws Exception {
        Purchase purchased = TestStore.hold("gem_10", "t1", Purchase.PurchaseState.PURCHASED);
        Purchase pending = TestStore.hold("gem_50", "t2", Purchase.PurchaseState.PENDING);
        // The store marks the held object itself, so the returned purchases show whether each one
        // was acknowledged.
        GoogleIAP.Instance.handlePurchase(purchased);
        GoogleIAP.Instance.handlePurchase(pending);
        idle();
        assertTrue(purchased.isAcknowledged());
        assertFalse(pending.isAcknowledged());
    }

    @Test
    public void verifityPurchaseSendsSkuTokenAndPayload() throws Exception {
        // No idle() is needed, so the message goes out synchronously; its fields are sku, token
        // and the payload set by TestStore.hold, separated by tabs.
        GoogleIAP.Instance.VerifityPurchase(TestStore.hold("gem_10", "t1", Purchase.PurchaseState.PURCHASED));
        assertEquals("GoogleIAP JavaCallVerifityPurchase gem_10\tt1\tpayload", UnityPlayer.messages.get(1));
    }

    @Test
    public void showToastShowsTheTextAndTellsUnity() {
        assertTrue(GoogleIAP.Instance.showToast("hi"));
        assertEquals("hi", ShadowToast.getTextOfLatestToast());
        assertEquals("RedRainSDK FromAndroid hello unity i'm android", UnityPlayer.messages.get(1));
    }

    private List<Purchase> held() {
        // Asks the store through GoogleIAP's own client; the list is a copy of what is still
        // unconsumed.
        return iap.billingClient.queryPurchases(BillingClient.SkuType.INAPP).getPurchasesList();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
