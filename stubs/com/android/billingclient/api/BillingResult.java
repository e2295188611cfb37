// Stand-in for the Play Billing Library (billing service not reachable here): the result code and debug message of a billing call.
package com.android.billingclient.api;

public final class BillingResult {
    private int responseCode;
    private String debugMessage = "";

    public int getResponseCode() {
        return responseCode;
    }

    public String getDebugMessage() {
        return debugMessage;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    static BillingResult of(int responseCode) {
        return newBuilder().setResponseCode(responseCode).build();
    }

    public static final class Builder {
        private final BillingResult r = new BillingResult();

        public Builder setResponseCode(int responseCode) {
            r.responseCode = responseCode;
            return this;
        }

        public Builder setDebugMessage(String debugMessage) {
            r.debugMessage = debugMessage;
            return this;
        }

        public BillingResult build() {
            return r;
        }
    }
}
