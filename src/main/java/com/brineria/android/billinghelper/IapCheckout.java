/*
 * Wraps one BillingClient for the channel and keeps its results in a local InventoryDBOperator
 * store. queryInventoryDetails must run before purchaseSku: it fills the ProductDetails cache a
 * purchase needs, and without an entry the purchase answers ITEM_UNAVAILABLE. It also fills the
 * SkuProduct list that decides which SKUs are subscriptions. A purchase started by purchaseSku
 * ends in onPurchasesUpdated, which records each returned purchase and answers the saved listener;
 * finishPurchase then consumes or acknowledges it and marks the order finished. queryPurchases
 * re-reads the store into the same local tables, and the owned and missing order requests read
 * those tables only after that refresh.
 */
package com.brineria.android.billinghelper;

import android.app.Activity;
import android.util.Log;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingClient.ProductType;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.InAppMessageParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.brineria.android.billinghelper.database.InventoryDBOperator;
import com.brineria.android.billinghelper.database.SkuSubscriptionBean;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Google Play billing for the channel: product details, purchases and their completion, each
 * purchase kept in the local InventoryDBOperator store. Every call waits for the billing
 * connection through ConnectAsyncTask.
 */
public class IapCheckout implements PurchasesUpdatedListener {
    private static final String TAG = "IapCheckout";
    // Order states of the local store: paid but not finished, and consumed or acknowledged.
    private static final int ORDER_PAID = 1;
    private static final int ORDER_FINISHED = 3;

    private final Activity mActivity;
    private final BillingClient mClient;
    private final ConnectAsyncTask mConnectTask;
    private final InventoryDBOperator mInventory;
    /**
     * Maps product id to details. Every load adds to it and nothing clears it, so entries from an
     * earlier load stay usable after a later one.
     */
    private final Map<String, ProductDetails> mProductDetails = new HashMap<>();
    /**
     * Replaced by each load. isSubscription, the ended-subscription sweep and
     * requestSkuSubscriptions all walk it, so before any load no SKU counts as a subscription.
     */
    private final List<SkuProduct> mProducts = new ArrayList<>();
    /**
     * The SKU and listener of the purchase in flight, set just before the flow launches. A second
     * purchase started before the first is answered overwrites both, so only the latest listener
     * is told.
     */
    private String mPurchasingSku;
    private PurchaseRequestListener mPurchaseListener;

    public interface PurchaseRequestListener {
        void onResponse(int responseCode, String sku, String token);
    }

    public interface InventoryListener {
        void onLoaded(List<ProductDetails> details);
    }

    public interface SubscriptionRequestListener {
        void onResponse(List<SkuSubscriptionBean> skuList);
    }

    public interface OwnedOrdersRequestListener {
        void onResponse(String[] tokens);
    }

    public interface MissingOrdersRequestListener {
        void onResponse(String[] tokens);
    }

    public IapCheckout(Activity activity) {
        mActivity = activity;
        // enablePendingPurchases lets purchases still awaiting payment be delivered, with state
        // PENDING.
        mClient = BillingClient.newBuilder(activity).setListener(this).enablePendingPurchases().build();
        mConnectTask = ConnectAsyncTask.With(mClient);
        mInventory = new InventoryDBOperator(activity);
    }

    /**
     * Loads the details of the in-app products and subscriptions, one query per type, and calls
     * the listener once with all that came back.
     */
    public void queryInventoryDetails(List<SkuProduct> products, InventoryListener listener) {
        // The list is replaced before the connection wait, so isSubscription sees the new products
        // even when the connection then fails.
        mProducts.clear();
        mProducts.addAll(products);
        mConnectTask.whenReady(code -> {
            List<QueryProductDetailsParams> queries = new ArrayList<>();
            // On a failed connection no query is built, and the listener gets an empty list at
            // once.
            if (code == BillingResponseCode.OK) {
                addDetailsQuery(queries, products, false);
                addDetailsQuery(queries, products, true);
            }
            List<ProductDetails> loaded = new ArrayList<>();
            if (queries.isEmpty()) {
                listener.onLoaded(loaded);
                return;
            }
            // A one-slot array serves as a countdown the lambdas can change. With both in-app and
            // subscription products it starts at 2; the first callback takes it to 1, and the
            // second takes it to 0 and fires onLoaded. A query that returns null details still
            // counts down, so it cannot hold back the answer.
            int[] waiting = {queries.size()};
            for (QueryProductDetailsParams query : queries) {
                mClient.queryProductDetailsAsync(query, (result, details) -> {
                    if (details != null) {
                        for (ProductDetails detail : details) {
                            mProductDetails.put(detail.getProductId(), detail);
                            loaded.add(detail);
                        }
                    }
                    if (--waiting[0] == 0) listener.onLoaded(loaded);
                });
            }
        });
    }

    /**
     * Adds one query holding only the products whose subscription flag matches, typed SUBS or
     * INAPP. It adds none when no product matches, so the caller ends up with 0, 1 or 2 queries.
     */
    private static void addDetailsQuery(List<QueryProductDetailsParams> queries, List<SkuProduct> products, boolean subscription) {
        List<QueryProductDetailsParams.Product> list = new ArrayList<>();
        for (SkuProduct product : products) {
            if (product.subscription != subscription) continue;
            list.add(QueryProductDetailsParams.Product.newBuilder().setProductId(product.sku)
                    .setProductType(subscription ? ProductType.SUBS : ProductType.INAPP).build());
        }
        if (!list.isEmpty()) queries.add(QueryProductDetailsParams.newBuilder().setProductList(list).build());
    }

    /**
     * Starts the store's purchase flow; its result reaches the listener through onPurchasesUpdated.
     */
    public void purchaseSku(String sku, PurchaseRequestListener listener) {
        mConnectTask.whenReady(code -> {
            ProductDetails details = mProductDetails.get(sku);
            // A connected client with no cached details for the SKU answers ITEM_UNAVAILABLE; a
            // connection failure code passes through unchanged.
            int response = code == BillingResponseCode.OK && details == null ? BillingResponseCode.ITEM_UNAVAILABLE : code;
            if (response == BillingResponseCode.OK) {
                BillingFlowParams.ProductDetailsParams.Builder params = BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(details);
                // Only subscription details carry offer details, and the first offer's token is
                // used.
                if (details.getSubscriptionOfferDetails() != null) {
                    params.setOfferToken(details.getSubscriptionOfferDetails().get(0).getOfferToken());
                }
                mPurchasingSku = sku;
                mPurchaseListener = listener;
                response = mClient.launchBillingFlow(mActivity, BillingFlowParams.newBuilder()
                        .setProductDetailsParamsList(Collections.singletonList(params.build())).build()).getResponseCode();
            }
            // Covers a failed connection, an uncached SKU and a refused launch. The listener is
            // cleared so that no later update answers it a second time, and no token is given.
            if (response != BillingResponseCode.OK) {
                mPurchaseListener = null;
                listener.onResponse(response, sku, null);
            }
        });
    }

    @Override
    public void onPurchasesUpdated(BillingResult result, List<Purchase> purchases) {
        // The listener is read and cleared first, so each request is answered at most once.
        // Updates that arrive with no request pending are still recorded below but reported to
        // nobody.
        final PurchaseRequestListener listener = mPurchaseListener;
        final String sku = mPurchasingSku;
        final int code = result.getResponseCode();
        mPurchaseListener = null;
        if (code == BillingResponseCode.OK && purchases != null && !purchases.isEmpty()) {
            for (Purchase purchase : purchases) recordPurchase(purchase);
            // Every returned purchase is recorded, but only the first one's token is passed on.
            if (listener != null) listener.onResponse(code, sku, purchases.get(0).getPurchaseToken());
        } else if (listener != null && code == BillingResponseCode.ITEM_ALREADY_OWNED) {
            // For an owned item, the token of the last stored purchase for the SKU is passed on;
            // if none is stored, the store's purchases are re-read first. The code given to answer
            // is not used, so after a failed re-read the listener still gets ITEM_ALREADY_OWNED,
            // with a null token.
            IConnectListener answer = resp -> {
                List<Purchase> owned = mInventory.findPurchaseDetailBySku(sku);
                listener.onResponse(code, sku, owned.isEmpty() ? null : owned.get(owned.size() - 1).getPurchaseToken());
            };
            if (mInventory.findPurchaseDetailBySku(sku).isEmpty()) queryPurchases(answer);
            else answer.onResponse(BillingResponseCode.OK);
        } else if (listener != null) {
            listener.onResponse(code, sku, null);
        }
    }

    /**
     * Keeps the purchase; a paid one gets its order state, a pending one none until it is paid.
     */
    private void recordPurchase(Purchase purchase) {
        // The first product of the purchase is taken as its SKU.
        String sku = purchase.getProducts().get(0);
        boolean paid = purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED;
        mInventory.updatePurchaseResult(purchase);
        if (paid) {
            // An acknowledged purchase is stored as finished at once, so finishPurchase has
            // nothing left to do for it.
            mInventory.setOrderState(purchase.getPurchaseToken(), purchase.isAcknowledged() ? ORDER_FINISHED : ORDER_PAID, purchase.getPurchaseTime());
        }
        // Subscription rows are written only for SKUs that the last load marked as subscriptions,
        // with state 1 when paid and 2 otherwise.
        if (isSubscription(sku)) {
            // The client cannot know the expiry time, so it is stored as 0.
            mInventory.setSubscriptionState(sku, purchase.getPurchaseToken(), paid ? 1 : 2, 0, purchase.getPurchaseTime(), purchase.isAutoRenewing());
        }
    }

    private boolean isSubscription(String sku) {
        for (SkuProduct product : mProducts) {
            if (product.subscription && product.sku.equals(sku)) return true;
        }
        return false;
    }

    public Purchase getPurchaseDetail(String token) {
        return mInventory.findPurchaseDetailByToken(token);
    }

    /**
     * Consumes a consumable, acknowledges anything else not yet acknowledged; either way the
     * order is then finished.
     */
    public void finishPurchase(String token, boolean isConsumable) {
        // On a failed connection nothing is done, and the order keeps its paid state.
        mConnectTask.whenReady(code -> {
            if (code != BillingResponseCode.OK) return;
            if (isConsumable) {
                mClient.consumeAsync(ConsumeParams.newBuilder().setPurchaseToken(token).build(), (result, consumed) -> onFinished(result, token));
                return;
            }
            // A non-consumable with no stored purchase, or one already acknowledged, gets no call
            // here; recordPurchase has already stored an acknowledged one as finished.
            Purchase purchase = getPurchaseDetail(token);
            if (purchase != null && !purchase.isAcknowledged()) {
                mClient.acknowledgePurchase(AcknowledgePurchaseParams.newBuilder().setPurchaseToken(token).build(), result -> onFinished(result, token));
            }
        });
    }

    /**
     * Only an OK result marks the order finished, stamped with the current time. Any other result
     * leaves the stored state as it was.
     */
    private void onFinished(BillingResult result, String token) {
        if (result.getResponseCode() == BillingResponseCode.OK) {
            mInventory.setOrderState(token, ORDER_FINISHED, System.currentTimeMillis());
        }
    }

    public void queryPurchases() {
        queryPurchases(null);
    }

    /**
     * Reads the store's in-app and subscription purchases into the local store, then tells the
     * listener 0, or the connection's failure code.
     */
    public void queryPurchases(IConnectListener listener) {
        mConnectTask.whenReady(code -> {
            if (code != BillingResponseCode.OK) {
                if (listener != null) listener.onResponse(code);
                return;
            }
            // The subscription read is nested in the in-app callback, so the listener runs only
            // after both reads have been recorded.
            mClient.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType(ProductType.INAPP).build(), (result, inapp) -> {
                for (Purchase purchase : inapp) recordPurchase(purchase);
                mClient.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType(ProductType.SUBS).build(), (subsResult, subs) -> {
                    Set<String> active = new HashSet<>();
                    for (Purchase purchase : subs) {
                        recordPurchase(purchase);
                        active.add(purchase.getProducts().get(0));
                    }
                    // A stored subscription that the store no longer returns has ended.
                    for (SkuProduct product : mProducts) {
                        // Only subscription SKUs that the store did not return and that have a
                        // stored row are reset: state 0, zero times, auto-renew off, the old token
                        // kept. For example, a stored vip_monthly row with no matching store
                        // purchase becomes state 0.
                        SkuSubscriptionBean stored = product.subscription && !active.contains(product.sku)
                                ? mInventory.findSubscriptionDetailBySku(product.sku) : null;
                        if (stored != null) mInventory.setSubscriptionState(product.sku, stored.getToken(), 0, 0, 0, false);
                    }
                    if (listener != null) listener.onResponse(BillingResponseCode.OK);
                });
            });
        });
    }

    public void requestSkuSubscriptions(SubscriptionRequestListener listener) {
        // The connection code is not checked. The list is built from local rows alone, one for
        // each subscription SKU of the last load that has a row.
        mConnectTask.whenReady(code -> {
            List<SkuSubscriptionBean> list = new ArrayList<>();
            for (SkuProduct product : mProducts) {
                SkuSubscriptionBean bean = product.subscription ? mInventory.findSubscriptionDetailBySku(product.sku) : null;
                if (bean != null) list.add(bean);
            }
            listener.onResponse(list);
        });
    }

    /**
     * The store's purchases are read first, so that a restore works on a fresh install.
     */
    public void requestOwnedOrders(OwnedOrdersRequestListener listener) {
        // The local orders are returned whatever code the refresh gives, so a failed connection
        // still yields the rows stored before.
        queryPurchases(code -> listener.onResponse(orNone(mInventory.findOwnedOrders())));
    }

    public void requestMissingOrders(MissingOrdersRequestListener listener) {
        queryPurchases(code -> listener.onResponse(orNone(mInventory.findMissingOrders())));
    }

    /**
     * Turns a null lookup into an empty array, so listeners never get null.
     */
    private static String[] orNone(String[] tokens) {
        return tokens == null ? new String[0] : tokens;
    }

    /**
     * Only transactional messages are requested, and the result is only logged.
     */
    public void showInAppMessaging() {
        mConnectTask.whenReady(code -> {
            if (code != BillingResponseCode.OK) return;
            InAppMessageParams params = InAppMessageParams.newBuilder()
                    .addInAppMessageCategoryToShow(InAppMessageParams.InAppMessageCategoryId.TRANSACTIONAL).build();
            mClient.showInAppMessages(mActivity, params, result -> Log.d(TAG, "in-app messages: " + result.getResponseCode()));
        });
    }

    public void dispose() {
        mClient.endConnection();
        mInventory.close();
    }
}
