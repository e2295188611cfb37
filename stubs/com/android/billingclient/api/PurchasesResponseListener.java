// Stand-in for the Play Billing Library (billing service not reachable here): receives the answer to a purchases query.
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesResponseListener {
    void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases);
}
