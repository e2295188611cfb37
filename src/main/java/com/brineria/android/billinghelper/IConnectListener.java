package com.brineria.android.billinghelper;

/**
 * Told the result of waiting for the billing connection: 0 when connected, else the failure code.
 */
public interface IConnectListener {
    /**
     * A BillingClient response code; OK, meaning connected, is 0.
     */
    void onResponse(int responseCode);
}
