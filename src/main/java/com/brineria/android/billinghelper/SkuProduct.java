package com.brineria.android.billinghelper;

/**
 * A store product as the config names it: its SKU and whether it is consumed or subscribed.
 */
public class SkuProduct {
    public final String sku;
    public final boolean consumable;
    /**
     * Picks the query type, SUBS or INAPP, and marks the SKU for subscription sweeps.
     */
    public final boolean subscription;

    public SkuProduct(String sku, boolean consumable, boolean subscription) {
        this.sku = sku;
        this.consumable = consumable;
        this.subscription = subscription;
    }
}
