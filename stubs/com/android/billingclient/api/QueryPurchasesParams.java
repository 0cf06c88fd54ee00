/*
 * Stand-in for Google Play Billing and its Kotlin extensions (not served here): it connects at
 * once, answers product details for the ids asked, holds no purchase unless a test's own call
 * (BillingClient.addPurchase) adds one, and answers a purchase flow as not paid.
 */
package com.android.billingclient.api;

public final class QueryPurchasesParams {
    final String productType;

    private QueryPurchasesParams(String productType) {
        this.productType = productType;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder {
        private String productType;

        public Builder setProductType(String productType) {
            this.productType = productType;
            return this;
        }

        public QueryPurchasesParams build() {
            return new QueryPurchasesParams(productType);
        }
    }
}
