/*
 * Stand-in for Google Play Billing and its Kotlin extensions (not served here): it connects at
 * once, answers product details for the ids asked, holds no purchase unless a test's own call
 * (BillingClient.addPurchase) adds one, and answers a purchase flow as not paid.
 */
package com.android.billingclient.api;

import java.util.Collections;
import java.util.List;

/** An in-app product at 0.99 USD, or a subscription with one base plan at 2.99 USD. */
public final class ProductDetails {
    private final String productId;
    private final String productType;

    ProductDetails(String productId, String productType) {
        this.productId = productId;
        this.productType = productType;
    }

    public String getProductId() {
        return productId;
    }

    public String getProductType() {
        return productType;
    }

    public String getTitle() {
        return productId;
    }

    public String getName() {
        return productId;
    }

    public String getDescription() {
        return "";
    }

    public OneTimePurchaseOfferDetails getOneTimePurchaseOfferDetails() {
        return productType.equals(BillingClient.ProductType.INAPP) ? new OneTimePurchaseOfferDetails() : null;
    }

    public List<SubscriptionOfferDetails> getSubscriptionOfferDetails() {
        return productType.equals(BillingClient.ProductType.SUBS)
                ? Collections.singletonList(new SubscriptionOfferDetails(productId)) : null;
    }

    public static final class OneTimePurchaseOfferDetails {
        public String getFormattedPrice() {
            return "$0.99";
        }

        public long getPriceAmountMicros() {
            return 990000;
        }

        public String getPriceCurrencyCode() {
            return "USD";
        }
    }

    public static final class SubscriptionOfferDetails {
        private final String productId;

        SubscriptionOfferDetails(String productId) {
            this.productId = productId;
        }

        public String getBasePlanId() {
            return "base";
        }

        public String getOfferId() {
            return null;
        }

        public List<String> getOfferTags() {
            return Collections.emptyList();
        }

        public String getOfferToken() {
            return productId + ":base";
        }

        public PricingPhases getPricingPhases() {
            return new PricingPhases();
        }
    }

    public static final class PricingPhases {
        public List<PricingPhase> getPricingPhaseList() {
            return Collections.singletonList(new PricingPhase());
        }
    }

    public static final class PricingPhase {
        public String getFormattedPrice() {
            return "$2.99";
        }

        public long getPriceAmountMicros() {
            return 2990000;
        }

        public String getPriceCurrencyCode() {
            return "USD";
        }
    }
}
