/*
 * Each test starts from a fresh activity and channel built by setUp, drives the payment controller
 * or channel as the payment framework would, drains the main looper with idle, and then checks the
 * events list. Every IPaymentCallback method appends one space-separated line that starts with a
 * short tag, so last() gives the newest answer and contains finds an earlier one. StoreAccount
 * decides whether the next purchase comes back paid or pending, and when pending ones complete.
 */
package com.brineria.channel_googleplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.os.Looper;
import android.os.Process;
import android.view.KeyEvent;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.StoreAccount;
import com.brineria.android.billinghelper.database.InventoryDBOperator;
import com.brineria.channel_googleplay.payment.PaymentController;
import com.brineria.gameworks_payment_java.ChannelStoreManager;
import com.brineria.gameworks_payment_java.IPaymentCallback;
import com.brineria.gameworks_payment_java.payment.SubscriptionDetail;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;

import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** Each call of the channel, made as the payment framework makes it. */
@RunWith(RobolectricTestRunner.class)
public class ChannelSDKTest {
    /** An activity whose app ships no gpc.bin. */
    public static class NoConfigActivity extends Activity {
        /**
         * Returning the system's asset manager hides the app's own assets, so the channel's config
         * read fails.
         */
        @Override
        public AssetManager getAssets() {
            return Resources.getSystem().getAssets();
        }
    }

    private final List<String> events = new ArrayList<>();
    private final IPaymentCallback callback = new IPaymentCallback() {
        public void OnPriceGetCallback(String json) { events.add("price " + json); }
        public void OnPurchaseFailedCallback(String id, String code) { events.add("failed " + id + " " + code); }
        public void OnRestoreCallback(String json) { events.add("restore " + json); }
        // Order tokens are joined with commas, so an empty result prints as the tag, the empty id
        // list and a trailing space.
        public void OnMissingOrderCallback(String[] ids, String[] orders) { events.add("missing " + Arrays.toString(ids) + " " + String.join(",", orders)); }
        public void OnRequestPurchaseCallback(String token, String id, String price, String channel) { events.add("request " + id + " " + price); }
        public void OnProcessPurchaseCallback(String id, String code, String tradeNo) { events.add("process " + id + " " + code + " " + tradeNo); }
    };
    private Activity activity;
    private ChannelSDK_googleplay channel;
    private PaymentController payment;

    @Before
    public void setUp() {
        // Called before the channel is built, so no purchase state set by an earlier test carries
        // over.
        StoreAccount.reset();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        channel = start(activity);
    }

    /**
     * Reassigns payment as well, so after a second start the test talks to the new controller;
     * idle lets initialization finish before any call.
     */
    private ChannelSDK_googleplay start(Activity host) {
        ChannelSDK_googleplay sdk = new ChannelSDK_googleplay();
        sdk.Initalize(new ChannelStoreManager(host, true));
        payment = (PaymentController) sdk.getPaymentController();
        payment.Initalize(callback);
        idle();
        return sdk;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String last() {
        return events.get(events.size() - 1);
    }

    private void buy(String productID) {
        payment.PurchaseItem(productID, productID, "", false);
        idle();
    }

    @Test
    public void startReadsShippedConfigAndMissingConfigLeavesBillingDown() {
        assertTrue(payment.isIAPAvailable());
        assertEquals(3, channel.getIapConfig().Items.size());

        // A channel whose config cannot be read leaves billing unavailable, and a purchase then
        // fails with 4000, the same code an unpaid purchase gets below.
        start(Robolectric.buildActivity(NoConfigActivity.class).setup().get());
        assertFalse(payment.isIAPAvailable());
        buy("gems_100");
        assertEquals("failed gems_100 4000", last());
    }

    @Test
    public void priceTableHoldsInAppAndSubscriptionPrices() {
        payment.GetPriceTable();
        idle();
        String json = last();
        // The JSON keeps the field order ProductID, LocalizedPrice, Price, CurrencyType, which
        // these whole-substring checks rely on.
        assertTrue(json, json.contains("\"ProductID\":\"gems_100\",\"LocalizedPrice\":\"$0.99\",\"Price\":\"0.99\",\"CurrencyType\":\"USD\""));
        assertTrue(json, json.contains("\"Price\":\"4.99\""));
        assertTrue(json, json.contains("\"ProductID\":\"vip_monthly\",\"LocalizedPrice\":\"$2.99\",\"Price\":\"2.99\""));
        assertTrue(json, json.contains("\"SubscriptionPeriod\":\"P1M\""));
    }

    /**
     * The mcc999 qualifier selects the resource set from which this test's report URL is read.
     */
    @Test
    @Config(qualifiers = "mcc999")
    public void paidPurchaseIsProcessedReportedAndConsumed() throws Exception {
        // The server listens on a fixed loopback port, so the report URL must name port 18089 and
        // the path /report.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 18089), 0);
        CountDownLatch reported = new CountDownLatch(1);
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        server.createContext("/report", exchange -> {
            body.write(exchange.getRequestBody().readAllBytes());
            // 204 with no body is a 2xx answer, so the report counts as sent.
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
            reported.countDown();
        });
        server.start();
        try {
            payment.GetPriceTable();
            idle();
            StoreAccount.setNextPurchaseState(Purchase.PurchaseState.PURCHASED);
            buy("gems_100");
            assertTrue(events.contains("request gems_100 0.99"));
            // The processed event carries 9000 and a 40-digit lowercase hex trade number.
            assertTrue(last(), last().matches("process gems_100 9000 [0-9a-f]{40}"));
            // The report is posted from a background thread that idle does not wait for, so the
            // test blocks on the latch for up to five seconds.
            assertTrue(reported.await(5, TimeUnit.SECONDS));
            String report = body.toString(StandardCharsets.UTF_8.name());
            assertTrue(report, report.contains("\"productId\":\"gems_100\"") && report.contains("\"sku\":\"com.brineria.demo.gems100\""));

            buy("gems_100"); // consumed, so it can be bought again
            assertTrue(last(), last().startsWith("process gems_100 9000"));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void unpaidOrUnknownPurchaseFails() {
        // No paid state is set here, so the purchase fails; an unknown product id fails with the
        // same 4000.
        buy("gems_100");
        assertEquals("failed gems_100 4000", last());
        buy("no_such_product");
        assertEquals("failed no_such_product 4000", last());
    }

    @Test
    public void restoreListsOwnedNonConsumablesOnly() {
        StoreAccount.setNextPurchaseState(Purchase.PurchaseState.PURCHASED);
        buy("remove_ads");
        buy("gems_100");
        payment.RestorePurchase();
        idle();
        // Only remove_ads appears, mapped to the string true, and the consumable gems_100 is left
        // out.
        assertEquals("restore {\"remove_ads\":\"true\"}", last());
    }

    @Test
    public void subscriptionDetailsHoldTheBoughtSubscription() {
        StoreAccount.setNextPurchaseState(Purchase.PurchaseState.PURCHASED);
        buy("vip_monthly");
        List<SubscriptionDetail> details = new ArrayList<>();
        payment.GetSubscriptionDetails((code, list) -> details.addAll(list));
        idle();
        assertEquals(1, details.size());
        assertEquals("vip_monthly", details.get(0).ProductID);
        // State 1 is the paid state, and the product id is mapped back from the SKU.
        assertEquals(1, details.get(0).State);
    }

    @Test
    public void missingOrderIsReportedUntilNotifiedComplete() {
        StoreAccount.setNextPurchaseState(Purchase.PurchaseState.PENDING);
        buy("remove_ads");
        // A pending purchase is reported as failed, yet it stays stored.
        assertEquals("failed remove_ads 4000", last());
        StoreAccount.completePendingPurchases();
        // Asking for missing orders re-reads the store first, so the now completed purchase is
        // found paid and listed with its order token.
        payment.RequestMissingOrders();
        idle();
        assertTrue(last(), last().startsWith("missing [remove_ads] "));
        String order = last().substring("missing [remove_ads] ".length());

        // Marking the order complete removes it, so the next request lists nothing.
        payment.NotifyMissingOrderComplete("remove_ads", order);
        idle();
        payment.RequestMissingOrders();
        idle();
        assertEquals("missing [] ", last());
    }

    @Test
    public void resumeRereadsStorePurchasesAndDestroyDisposes() {
        StoreAccount.setNextPurchaseState(Purchase.PurchaseState.PENDING);
        buy("remove_ads");
        // A second store object on the same activity reads the rows that IapCheckout wrote, keyed
        // by SKU rather than by product id.
        InventoryDBOperator local = new InventoryDBOperator(activity);
        String token = local.findPurchaseDetailBySku("com.brineria.demo.noads").get(0).getPurchaseToken();
        local.close();
        StoreAccount.completePendingPurchases();
        // Resume re-reads the store's purchases, turning the stored pending purchase into a paid
        // one.
        channel.onResume();
        idle();
        assertEquals(Purchase.PurchaseState.PURCHASED, channel.getBilling().getPurchaseDetail(token).getPurchaseState());
        channel.onDestroy();
        assertNull(channel.getBilling().getPurchaseDetail(token));
    }

    @Test
    public void offeredUpdateStartsStoreUpdateFlow() {
        channel.SetEnvironment();
        ShadowActivity.IntentForResult update = shadowOf(activity).getNextStartedActivityForResult();
        // The update flow opens the store page of this package with request code 72001.
        assertEquals("market://details?id=com.brineria.channel_googleplay", update.intent.getDataString());
        assertEquals(72001, update.requestCode);
    }

    @Test
    public void webAndMarketLinksOpenAndApkLinkOnlyLogs() {
        // An .apk link starts nothing, while web and market links each start an ACTION_VIEW
        // activity for the exact URL.
        channel.openHPLink("https://example.com/game.apk");
        assertNull(shadowOf(activity).getNextStartedActivity());
        channel.openHPLink("https://example.com/news");
        assertEquals("https://example.com/news", shadowOf(activity).getNextStartedActivity().getDataString());
        channel.openHPLink("market://details?id=com.example");
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("market://details?id=com.example", view.getDataString());
    }

    @Test
    public void reviewFallsBackToRateDialogOnceWithoutStoreApp() {
        List<Boolean> answers = new ArrayList<>();
        // With no store app installed, the first review shows the rate dialog; its positive button
        // opens an intent bound to the store package and answers true.
        channel.doAppReview(activity, answers::add, null);
        idle();
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("com.android.vending", shadowOf(activity).getNextStartedActivity().getPackage());

        // A second review shows the dialog again, and its negative button answers false.
        channel.doAppReview(activity, answers::add, null);
        idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertEquals(Arrays.asList(true, false), answers);

        PackageInfo store = new PackageInfo();
        store.packageName = "com.android.vending";
        // Once the store package is installed, the review answers true without a new dialog, so
        // the shown count stays at 2.
        shadowOf(activity.getPackageManager()).installPackage(store);
        channel.doAppReview(activity, answers::add, null);
        idle();
        assertEquals(Arrays.asList(true, false, true), answers);
        assertEquals(2, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void secondBackPressWithinOneSecondQuits() {
        // The first back press is consumed and only arms the quit; the second one quits the
        // process.
        assertTrue(channel.onKeyDown(KeyEvent.KEYCODE_BACK, null));
        assertFalse(ShadowProcess.wasKilled(Process.myPid()));
        channel.onKeyDown(KeyEvent.KEYCODE_BACK, null);
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }
}
