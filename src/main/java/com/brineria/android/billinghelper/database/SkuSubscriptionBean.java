/*
 * Holds one subscription's stored state as IapCheckout writes it: state 1 when paid, 2 when
 * pending, and 0 once the store stops returning it, with expiry kept at 0. convertTo copies it
 * into the payment framework's SubscriptionDetail.
 */
package com.brineria.android.billinghelper.database;

import com.brineria.gameworks_payment_java.payment.SubscriptionDetail;

/**
 * One row of the subscriptions table.
 */
public class SkuSubscriptionBean {
    private final String sku;
    private final String token;
    private final int state;
    private final long expiryTime;
    private final long purchaseTime;
    private final boolean autoRenewing;

    public SkuSubscriptionBean(String sku, String token, int state, long expiryTime, long purchaseTime, boolean autoRenewing) {
        this.sku = sku;
        this.token = token;
        this.state = state;
        this.expiryTime = expiryTime;
        this.purchaseTime = purchaseTime;
        this.autoRenewing = autoRenewing;
    }

    public String getSku() {
        return sku;
    }

    public String getToken() {
        return token;
    }

    /**
     * The row knows only its SKU, so the caller supplies the product id that the detail reports.
     */
    public SubscriptionDetail convertTo(String productID) {
        SubscriptionDetail detail = new SubscriptionDetail();
        detail.ProductID = productID;
        detail.SKU = sku;
        detail.Token = token;
        detail.State = state;
        detail.ExpiryTime = expiryTime;
        detail.PurchaseTime = purchaseTime;
        detail.AutoRenewing = autoRenewing;
        return detail;
    }
}
