/*
 * Checks YifantsPurchase by what it prints to System.out and by the messages it sends through
 * UnityPlayer. setUp clears the static store and message list, points System.out at a buffer, and
 * runs InitYifants on the shared Instance with gem_10 and gem_50. It then idles so the setup and
 * catalogue answers arrive; tearDown restores the console so later classes print normally.
 */
package com.unity3d.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.TestStore;
import com.obnovex.redraingamesdk.GoogleIAP;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class YifantsPurchaseTest {
    /**
     * Captured before setUp swaps the stream, so tearDown can put it back.
     */
    private final PrintStream console = System.out;
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();

    @Before
    public void setUp() {
        TestStore.reset();
        UnityPlayer.messages.clear();
        System.setOut(new PrintStream(out, true));
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        YifantsPurchase.Instance.InitYifants(activity, new String[]{"gem_10", "gem_50"}, true);
        idle();
    }

    @After
    public void tearDown() {
        System.setOut(console);
    }

    @Test
    public void initPrintsTheSkusTheSetupAndEachLoadedDetail() {
        String printed = out.toString();
        assertTrue(printed.contains("YifantsPurchase::InitYifants():     gem_50"));
        assertTrue(printed.contains("YifantsPurchase::onSetupSuccess()"));
        assertTrue(printed.contains("    SkuDetails: {\"productId\":\"gem_50\",\"type\":\"inapp\"}"));
    }

    @Test
    public void payUnpaidFailsAndPayOfAnUnloadedSkuIsAnError() {
        // gem_10 is loaded but the store is not paying, so it fails after idle(); gem_99 was never
        // loaded, and its error message is already there with no idle().
        YifantsPurchase.Instance.Pay("gem_10");
        idle();
        YifantsPurchase.Instance.Pay("gem_99");
        assertEquals(List.of("ObnoVexSDKMgr PayFailureCallBack gem_10", "ObnoVexSDKMgr PayErrorCallback gem_99"),
                UnityPlayer.messages);
    }

    @Test
    public void paidPaySucceedsIsVerifiedAndConsumed() {
        TestStore.payFromNowOn();
        YifantsPurchase.Instance.Pay("gem_10");
        idle();
        // Success carries the SKU, a tab and the order id; verification and the consume answer
        // both arrive within the same idle().
        assertTrue(UnityPlayer.messages.get(0).startsWith("ObnoVexSDKMgr PaySuccessCallBack gem_10\tGPA."));
        assertEquals("ObnoVexSDKMgr VerifyFinishCallBack gem_10", UnityPlayer.messages.get(1));
        assertTrue(out.toString().contains("YifantsPurchase::onConsumeSuccess()"));
        assertTrue(YifantsPurchase.Instance.googleBillingUtil.queryPurchasesInApp().isEmpty());
    }

    @Test
    public void queryUnConsumeOrdersPrintsEachHeldOrderAndTheCount() throws Exception {
        YifantsPurchase.Instance.QueryUnConsumeOrders();
        // There is no idle() before this check, so the empty report is printed synchronously.
        assertTrue(out.toString().contains("YifantsPurchase::QueryUnConsumeOrders():  is empty!"));
        TestStore.hold("gem_10", "t1", Purchase.PurchaseState.PURCHASED);
        YifantsPurchase.Instance.QueryUnConsumeOrders();
        // Idled for the history answer the store posts; purchases placed by TestStore.hold are
        // held but not in history.
        idle();
        String printed = out.toString();
        assertTrue(printed.contains("    [productID:gem_10|purchaseToken:t1|purchaseTime:1700000000000]"));
        assertTrue(printed.contains("YifantsPurchase::QueryUnConsumeOrders(): 1"));
        assertTrue(printed.contains("YifantsPurchase::onPurchaseHistoryResponse()"));
    }

    @Test
    public void testFunOfBothClassesPrintsItsLine() {
        // Drops setUp's output so only the two lines remain; %n gives the same line separator
        // println writes.
        out.reset();
        GoogleIAP.TestFun();
        YifantsPurchase.TestFun();
        assertEquals(String.format("GoogleIAP::TestFun()%nYifantsPurchase::TestFun()%n"), out.toString());
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
