/*
 * Drives one host session in order and prints each result instead of asserting it, so one run's
 * output shows the channel's whole surface. After every call that answers later, idle drains the
 * main looper so that the printed callback lands before the next step.
 */
package com.brineria.channel_googleplay;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.Process;
import android.view.KeyEvent;

import com.brineria.gameworks_payment_java.ChannelStoreManager;
import com.brineria.gameworks_payment_java.IPaymentCallback;
import com.brineria.gameworks_payment_java.payment.BasePaymentController;
import com.brineria.gameworks_payment_java.utility.Utility;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowProcess;

import java.util.Arrays;

/**
 * The host's part, as a game's payment framework plays it: loads the channel and makes each
 * of its calls once. Run it with `mvn -q test -Dtest=ChannelExample`; the billing stand-in is left unpaid.
 */
@RunWith(RobolectricTestRunner.class)
public class ChannelExample {
    /**
     * Runs every queued main-looper task; callbacks posted there appear only after this call.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void run() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ChannelSDK_googleplay channel = new ChannelSDK_googleplay();
        channel.Initalize(new ChannelStoreManager(activity, true));
        channel.SetEnvironment();
        // SetEnvironment must have started an activity for result here, or the lookup returns null
        // and the run stops. The printed data is the store page it opened.
        System.out.println("update flow started: " + shadowOf(activity).getNextStartedActivityForResult().intent.getDataString());
        BasePaymentController payment = channel.getPaymentController();
        // Each callback prints its event, so the output shows which of the six the channel used
        // for each request.
        payment.Initalize(new IPaymentCallback() {
            public void OnPriceGetCallback(String json) { System.out.println("price table: " + json); }
            public void OnPurchaseFailedCallback(String id, String code) { System.out.println("purchase failed: " + id + " " + code); }
            public void OnRestoreCallback(String json) { System.out.println("restore table: " + json); }
            public void OnMissingOrderCallback(String[] ids, String[] orders) { System.out.println("missing orders: " + Arrays.toString(ids) + " " + Arrays.toString(orders)); }
            public void OnRequestPurchaseCallback(String token, String id, String price, String channelName) { System.out.println("purchase paid: " + id + " " + price); }
            public void OnProcessPurchaseCallback(String id, String code, String tradeNo) { System.out.println("purchase processed: " + id + " " + code + " " + tradeNo); }
        });
        idle();
        System.out.println("channel " + channel.getChannelName() + " " + channel.getChannelVersion() + ", sandbox " + channel.isSandboxEnabled() + ", device CRC " + payment.GetFakeDeviceCRC());

        payment.GetPriceTable();
        idle();
        // With no paid state set, the purchase ends in OnPurchaseFailedCallback; in ChannelSDKTest
        // the same case gives code 4000.
        payment.PurchaseItem("gems_100", "100 gems", "", false);
        idle();
        payment.RestorePurchase();
        idle();
        payment.GetSubscriptionDetails((code, list) -> System.out.println("subscriptions (" + code + "): " + Utility.JsonSerialize(list, false)));
        idle();
        payment.RequestMissingOrders();
        idle();

        channel.openHPLink("market://details?id=com.brineria.demo");
        System.out.println("link opened: " + shadowOf(activity).getNextStartedActivity().getDataString());
        // No store app is installed, so the review falls back to the rate dialog, and the negative
        // button below answers false.
        channel.doAppReview(activity, rated -> System.out.println("review answered: " + rated), null);
        idle();
        System.out.println("rate dialog shown: " + (ShadowAlertDialog.getLatestAlertDialog() != null));
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.app.AlertDialog.BUTTON_NEGATIVE).performClick();

        channel.onResume();
        idle();
        // The first back press only arms the quit, and the second, within a second, kills the
        // process, so the two prints show false and then true.
        channel.onKeyDown(KeyEvent.KEYCODE_BACK, null);
        System.out.println("after one back press, quit: " + ShadowProcess.wasKilled(Process.myPid()));
        channel.onKeyDown(KeyEvent.KEYCODE_BACK, null);
        System.out.println("after two back presses, quit: " + ShadowProcess.wasKilled(Process.myPid()));
        channel.onDestroy();
        System.out.println("destroyed");
    }
}
