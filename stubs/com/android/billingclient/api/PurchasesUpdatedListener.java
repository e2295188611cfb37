// Stand-in for the Play Billing Library (billing service not reachable here): receives the outcome of a billing flow.
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesUpdatedListener {
    void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases);
}
