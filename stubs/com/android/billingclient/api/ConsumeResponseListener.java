// Stand-in for the Play Billing Library (billing service not reachable here): receives the answer to a consume request.
package com.android.billingclient.api;

public interface ConsumeResponseListener {
    void onConsumeResponse(BillingResult billingResult, String purchaseToken);
}
