/*
 * Stand-in for Google Play Billing and its Kotlin extensions (not served here): it connects at
 * once, answers product details for the ids asked, holds no purchase unless a test's own call
 * (BillingClient.addPurchase) adds one, and answers a purchase flow as not paid.
 */
package com.android.billingclient.api;

public final class ConsumeParams {
    final String purchaseToken;

    private ConsumeParams(String purchaseToken) {
        this.purchaseToken = purchaseToken;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder {
        private String purchaseToken;

        public Builder setPurchaseToken(String purchaseToken) {
            this.purchaseToken = purchaseToken;
            return this;
        }

        public ConsumeParams build() {
            return new ConsumeParams(purchaseToken);
        }
    }
}
