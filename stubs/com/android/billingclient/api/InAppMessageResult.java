// Stand-in for the Play Billing Library (billing service not reachable here): the outcome of showing in-app messages.
package com.android.billingclient.api;

public final class InAppMessageResult {
    private final int responseCode;
    private final String purchaseToken;

    public InAppMessageResult(int responseCode, String purchaseToken) {
        this.responseCode = responseCode;
        this.purchaseToken = purchaseToken;
    }

    public int getResponseCode() {
        return responseCode;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public @interface InAppMessageResponseCode {
        int NO_ACTION_NEEDED = 0;
        int SUBSCRIPTION_STATUS_UPDATED = 1;
    }
}
