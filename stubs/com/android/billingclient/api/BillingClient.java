// Stand-in for the Play Billing Library (billing service not reachable here): the client; answers from the local StoreAccount, all async answers posted on the main looper.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BillingClient {
    private final String packageName;
    private final PurchasesUpdatedListener updatedListener;
    private boolean ready;

    BillingClient(String packageName, PurchasesUpdatedListener listener) {
        this.packageName = packageName;
        this.updatedListener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder(context);
    }

    public void startConnection(BillingClientStateListener listener) {
        ready = true;
        post(() -> listener.onBillingSetupFinished(BillingResult.of(BillingResponseCode.OK)));
    }

    public boolean isReady() {
        return ready;
    }

    public void endConnection() {
        ready = false;
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener listener) {
        List<ProductDetails> found = new ArrayList<>();
        for (QueryProductDetailsParams.Product product : params.productList) {
            ProductDetails details = StoreAccount.details(product.productId, product.productType);
            if (details != null) {
                found.add(details);
            }
        }
        post(() -> listener.onProductDetailsResponse(BillingResult.of(BillingResponseCode.OK), found));
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!ready) {
            return BillingResult.of(BillingResponseCode.SERVICE_DISCONNECTED);
        }
        List<BillingFlowParams.ProductDetailsParams> list = params.productDetailsParamsList;
        ProductDetails product = list.isEmpty() ? null : list.get(0).productDetails;
        if (product == null || StoreAccount.details(product.getProductId(), product.getProductType()) == null) {
            return BillingResult.of(BillingResponseCode.ITEM_UNAVAILABLE);
        }
        int code;
        List<Purchase> purchases = null;
        if (StoreAccount.owns(product.getProductId())) {
            code = BillingResponseCode.ITEM_ALREADY_OWNED;
        } else if (StoreAccount.nextPurchaseState() == Purchase.PurchaseState.UNSPECIFIED_STATE) {
            code = BillingResponseCode.USER_CANCELED;
        } else {
            code = BillingResponseCode.OK;
            purchases = Collections.singletonList(StoreAccount.buy(packageName, product.getProductId()));
        }
        List<Purchase> answer = purchases;
        if (updatedListener != null) {
            post(() -> updatedListener.onPurchasesUpdated(BillingResult.of(code), answer));
        }
        return BillingResult.of(BillingResponseCode.OK);
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener listener) {
        String token = params.purchaseToken;
        int code = StoreAccount.consume(token) ? BillingResponseCode.OK : BillingResponseCode.ITEM_NOT_OWNED;
        post(() -> listener.onConsumeResponse(BillingResult.of(code), token));
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener listener) {
        int code = StoreAccount.acknowledge(params.purchaseToken)
                ? BillingResponseCode.OK : BillingResponseCode.ITEM_NOT_OWNED;
        post(() -> listener.onAcknowledgePurchaseResponse(BillingResult.of(code)));
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener listener) {
        List<Purchase> purchases = StoreAccount.purchases(params.productType);
        post(() -> listener.onQueryPurchasesResponse(BillingResult.of(BillingResponseCode.OK), purchases));
    }

    public BillingResult showInAppMessages(Activity activity, InAppMessageParams params,
            InAppMessageResponseListener listener) {
        listener.onInAppMessageResponse(
                new InAppMessageResult(InAppMessageResult.InAppMessageResponseCode.NO_ACTION_NEEDED, null));
        return BillingResult.of(BillingResponseCode.OK);
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    public static final class Builder {
        private final Context context;
        private PurchasesUpdatedListener listener;

        private Builder(Context context) {
            this.context = context;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        public BillingClient build() {
            return new BillingClient(context.getPackageName(), listener);
        }
    }

    public @interface BillingResponseCode {
        int SERVICE_TIMEOUT = -3;
        int FEATURE_NOT_SUPPORTED = -2;
        int SERVICE_DISCONNECTED = -1;
        int OK = 0;
        int USER_CANCELED = 1;
        int SERVICE_UNAVAILABLE = 2;
        int BILLING_UNAVAILABLE = 3;
        int ITEM_UNAVAILABLE = 4;
        int DEVELOPER_ERROR = 5;
        int ERROR = 6;
        int ITEM_ALREADY_OWNED = 7;
        int ITEM_NOT_OWNED = 8;
        int NETWORK_ERROR = 12;
    }

    public @interface ProductType {
        String INAPP = "inapp";
        String SUBS = "subs";
    }
}
