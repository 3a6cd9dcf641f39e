// Stand-in for outside code that can't be had here (README, "Stand-ins").
package com.android.billingclient.api;

import java.util.List;

/** Stand-in for Play Billing's BillingFlowParams, built by a(). */
public class BillingFlowParams {

    private BillingFlowParams() {
    }

    public static Builder a() {
        return new Builder();
    }

    public static class Builder {

        /**
         * The list is ignored here, unlike Play Billing, whose builder keeps it for the purchase
         * flow.
         */
        public Builder setProductDetailsParamsList(List<ProductDetailsParams> productDetailsParamsList) {
            return this;
        }

        public BillingFlowParams a() {
            return new BillingFlowParams();
        }
    }

    /** Stand-in for BillingFlowParams.ProductDetailsParams, built by a(). */
    public static class ProductDetailsParams {

        private ProductDetailsParams() {
        }

        public static ProductDetailsParamsBuilder a() {
            return new ProductDetailsParamsBuilder();
        }
    }

    public static class ProductDetailsParamsBuilder {

        public ProductDetailsParamsBuilder setProductDetails(ProductDetails productDetails) {
            return this;
        }

        public ProductDetailsParams a() {
            return new ProductDetailsParams();
        }
    }
}
