/*
 * Each test builds its own objects on one Robolectric activity and checks one rule directly,
 * without a full channel. Connection answers are fed through the task's state listener, order
 * states go through a local store, SKU lookups use a hand-built config, and file errors come from
 * BinReader.
 */
package com.brineria.android.billinghelper;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.brineria.android.billinghelper.database.InventoryDBOperator;
import com.brineria.channel_googleplay.data.AppIapConfig;
import com.brineria.channel_googleplay.data.BinReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The rules that the channel rests on: connection, local store and config. */
@RunWith(RobolectricTestRunner.class)
public class BillingRulesTest {
    private static final long DAY = 24L * 60 * 60 * 1000;
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    /**
     * The listener is registered right after the task is made, so the list records every code it
     * is ever given.
     */
    private ConnectAsyncTask connectTask(List<Integer> codes) {
        ConnectAsyncTask task = ConnectAsyncTask.With(BillingClient.newBuilder(activity).setListener((result, purchases) -> { }).build());
        task.whenReady(codes::add);
        return task;
    }

    @Test
    public void connectListenersAreCalledOnce() {
        List<Integer> codes = new ArrayList<>();
        ConnectAsyncTask task = connectTask(codes);
        // Queued main-looper work runs before setup is finished by hand; the list then holding
        // exactly one 0 shows the waiter was called once.
        shadowOf(Looper.getMainLooper()).idle();
        task.stateListener.onBillingSetupFinished(BillingResult.newBuilder().setResponseCode(0).build());
        assertEquals(Collections.singletonList(0), codes);
    }

    @Test
    public void connectGivesUpWith12AfterTheReconnectLimit() {
        List<Integer> codes = new ArrayList<>();
        ConnectAsyncTask task = connectTask(codes);
        // Six disconnects stay within the reconnect limit and answer nobody; the seventh gives up
        // and answers 12.
        for (int i = 0; i < 6; i++) task.stateListener.onBillingServiceDisconnected();
        assertTrue(codes.isEmpty());
        task.stateListener.onBillingServiceDisconnected();
        assertEquals(Collections.singletonList(12), codes);
    }

    @Test
    public void orderStatesNeverGoDownAndMissingOrdersKeepThreeDays() {
        InventoryDBOperator store = new InventoryDBOperator(activity);
        long now = System.currentTimeMillis();
        store.setOrderState("finished", 3, now);
        // Writing 1 after 3 for the same token keeps 3, so that token counts as owned and not as
        // missing.
        store.setOrderState("finished", 1, now);
        // A paid order two days old is still missing, while one four days old is dropped, which
        // matches the three-day window.
        store.setOrderState("recent", 1, now - 2 * DAY);
        store.setOrderState("old", 1, now - 4 * DAY);
        assertArrayEquals(new String[]{"recent"}, store.findMissingOrders());
        assertArrayEquals(new String[]{"finished"}, store.findOwnedOrders());
        store.close();
    }

    @Test
    public void configMatchesSkusIgnoringCaseAndTreatsUnknownAsConsumable() {
        AppIapConfig config = new AppIapConfig();
        // The stored SKU has mixed case, and lookups in lower and upper case both find it.
        config.Items.put("remove_ads", config.new ProductType("remove_ads", "non-consumable", "com.Demo.NoAds"));
        assertEquals("remove_ads", config.findProductIDBySKU("com.demo.noads"));
        assertFalse(config.isSkuConsumable("COM.DEMO.NOADS"));
        // An unknown SKU counts as consumable while having no product id.
        assertTrue(config.isSkuConsumable("com.demo.unknown"));
        assertNull(config.findProductIDBySKU("com.demo.unknown"));
    }

    @Test
    public void brokenConfigFileThrows() {
        // Both a broken asset and one that does not exist surface from readBinary as IOException.
        assertThrows(IOException.class, () -> new BinReader().readBinary(activity, "broken.bin"));
        assertThrows(IOException.class, () -> new BinReader().readBinary(activity, "absent.bin"));
    }
}
