// Stand-in for the Play Billing Library (billing service not reachable here): receives the answer to an acknowledge request.
package com.android.billingclient.api;

public interface AcknowledgePurchaseResponseListener {
    void onAcknowledgePurchaseResponse(BillingResult billingResult);
}
