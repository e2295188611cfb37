// Stand-in for the Play Billing Library (billing service not reachable here): the product type to list purchases of.
package com.android.billingclient.api;

public final class QueryPurchasesParams {
    String productType;

    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder {
        private final QueryPurchasesParams p = new QueryPurchasesParams();

        public Builder setProductType(String productType) {
            p.productType = productType;
            return this;
        }

        public QueryPurchasesParams build() {
            return p;
        }
    }
}
