/*
 * Runs the game's billing calls on GoogleIAP and then YifantsPurchase against the billing store in
 * this build, as a Unity host would. The store posts its answers to the main looper, so idle()
 * after each call delivers them before the next call starts; without it, later calls would run
 * before the earlier answers arrive.
 */
package com.obnovex.redraingamesdk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.unity3d.player.YifantsPurchase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The Unity host's part under Robolectric: the game's calls in turn, letting the store answer after each. */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {
    @Test
    public void run() {
        // System properties pick the run: by default skus is gem_10,gem_50 and pay is the first
        // SKU, gem_10.
        String[] skus = System.getProperty("skus", "gem_10,gem_50").split(",");
        String product = System.getProperty("pay", skus[0]);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        GoogleIAP.TestFun();
        GoogleIAP.Instance.InitIAP(activity, skus, true);
        idle();
        GoogleIAP.Instance.Pay(product);
        idle();
        GoogleIAP.Instance.QueryPurchases();
        idle();
        GoogleIAP.Instance.CShareCallQueryPurchases(System.getProperty("token", "token-from-game"));
        idle();
        GoogleIAP.Instance.showToast("Hello from Unity");
        idle();

        YifantsPurchase.TestFun();
        YifantsPurchase.Instance.InitYifants(activity, skus, true);
        idle();
        YifantsPurchase.Instance.Pay(product);
        idle();
        YifantsPurchase.Instance.QueryUnConsumeOrders();
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
