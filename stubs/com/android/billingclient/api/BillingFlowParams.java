// Stand-in for the Play Billing Library (billing service not reachable here): the product a billing flow is launched for.
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;

public final class BillingFlowParams {
    List<ProductDetailsParams> productDetailsParamsList = new ArrayList<>();

    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder {
        private final BillingFlowParams p = new BillingFlowParams();

        public Builder setProductDetailsParamsList(List<ProductDetailsParams> productDetailsParamsList) {
            p.productDetailsParamsList = new ArrayList<>(productDetailsParamsList);
            return this;
        }

        public BillingFlowParams build() {
            return p;
        }
    }

    public static final class ProductDetailsParams {
        ProductDetails productDetails;
        String offerToken;

        public static Builder newBuilder() {
            return new Builder();
        }

        public static final class Builder {
            private final ProductDetailsParams p = new ProductDetailsParams();

            public Builder setProductDetails(ProductDetails productDetails) {
                p.productDetails = productDetails;
                return this;
            }

            public Builder setOfferToken(String offerToken) {
                p.offerToken = offerToken;
                return this;
            }

            public ProductDetailsParams build() {
                return p;
            }
        }
    }
}
