// Stand-in for the Play Billing Library (billing service not reachable here): the products asked for in a product details query.
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;

public final class QueryProductDetailsParams {
    List<Product> productList = new ArrayList<>();

    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder {
        private final QueryProductDetailsParams p = new QueryProductDetailsParams();

        public Builder setProductList(List<Product> productList) {
            p.productList = new ArrayList<>(productList);
            return this;
        }

        public QueryProductDetailsParams build() {
            return p;
        }
    }

    public static final class Product {
        String productId;
        String productType;

        public static Builder newBuilder() {
            return new Builder();
        }

        public static final class Builder {
            private final Product p = new Product();

            public Builder setProductId(String productId) {
                p.productId = productId;
                return this;
            }

            public Builder setProductType(String productType) {
                p.productType = productType;
                return this;
            }

            public Product build() {
                return p;
            }
        }
    }
}
