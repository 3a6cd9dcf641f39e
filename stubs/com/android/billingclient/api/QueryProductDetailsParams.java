// Stand-in for outside code that can't be had here (README, "Stand-ins").
package com.android.billingclient.api;

import java.util.List;

/** Stand-in for Play Billing's QueryProductDetailsParams, built by a(). */
public class QueryProductDetailsParams {

    private QueryProductDetailsParams() {
    }

    public static Builder a() {
        return new Builder();
    }

    public static class Builder {

        public Builder setProductList(List<Product> productList) {
            return this;
        }

        public QueryProductDetailsParams a() {
            return new QueryProductDetailsParams();
        }
    }

    /** Stand-in for QueryProductDetailsParams.Product: a() a builder, b() product id, c() type. */
    public static class Product {

        private Product() {
        }

        public static ProductBuilder a() {
            return new ProductBuilder();
        }
    }

    public static class ProductBuilder {

        /**
         * Id and type (c) are ignored here, unlike Play Billing, whose product keeps them for the
         * query.
         */
        public ProductBuilder b(String productId) {
            return this;
        }

        public ProductBuilder c(String productType) {
            return this;
        }

        public Product a() {
            return new Product();
        }
    }
}
