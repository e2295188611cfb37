// Stand-in for the Play Billing Library (billing service not reachable here): receives the outcome of showing in-app messages.
package com.android.billingclient.api;

public interface InAppMessageResponseListener {
    void onInAppMessageResponse(InAppMessageResult inAppMessageResult);
}
