/*
 * Stand-in for Google Play Billing and its Kotlin extensions (not served here): it connects at
 * once, answers product details for the ids asked, holds no purchase unless a test's own call
 * (BillingClient.addPurchase) adds one, and answers a purchase flow as not paid.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class BillingClient {
    public static final class BillingResponseCode {
        public static final int SERVICE_TIMEOUT = -3;
        public static final int FEATURE_NOT_SUPPORTED = -2;
        public static final int SERVICE_DISCONNECTED = -1;
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int SERVICE_UNAVAILABLE = 2;
        public static final int BILLING_UNAVAILABLE = 3;
        public static final int ITEM_UNAVAILABLE = 4;
        public static final int DEVELOPER_ERROR = 5;
        public static final int ERROR = 6;
        public static final int ITEM_ALREADY_OWNED = 7;
        public static final int ITEM_NOT_OWNED = 8;
        public static final int NETWORK_ERROR = 12;
    }

    public static final class ConnectionState {
        public static final int DISCONNECTED = 0;
        public static final int CONNECTING = 1;
        public static final int CONNECTED = 2;
        public static final int CLOSED = 3;
    }

    public static final class FeatureType {
        public static final String PRODUCT_DETAILS = "fff";
    }

    public static final class ProductType {
        public static final String INAPP = "inapp";
        public static final String SUBS = "subs";
    }

    public static final class SkuType {
        public static final String INAPP = "inapp";
        public static final String SUBS = "subs";
    }

    /** The purchases the store holds for this user: product type and purchase. */
    private static List<Object[]> purchases;
    private final PurchasesUpdatedListener listener;
    private int connectionState = ConnectionState.DISCONNECTED;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    /**
     * The context is ignored here, while the real builder needs it to reach the Play Store
     * service.
     */
    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    /** The store records a purchase of the user's, as one made elsewhere. */
    public static synchronized void addPurchase(String productType, Purchase purchase) {
        owned().add(new Object[] {productType, purchase});
    }

    private static synchronized List<Object[]> owned() {
        if (purchases == null) {
            purchases = new ArrayList<>();
        }
        return purchases;
    }

    static BillingResult result(int code) {
        return BillingResult.newBuilder().setResponseCode(code).build();
    }

    public boolean isReady() {
        return connectionState == ConnectionState.CONNECTED;
    }

    public int getConnectionState() {
        return connectionState;
    }

    /**
     * The state turns CONNECTED and the listener hears OK before this returns, whereas the real
     * client connects asynchronously and reports later.
     */
    public void startConnection(BillingClientStateListener stateListener) {
        connectionState = ConnectionState.CONNECTED;
        stateListener.onBillingSetupFinished(result(BillingResponseCode.OK));
    }

    public void endConnection() {
        connectionState = ConnectionState.CLOSED;
    }

    /**
     * Every feature is reported as supported, unlike the real client, which answers for the
     * device.
     */
    public BillingResult isFeatureSupported(String feature) {
        return result(BillingResponseCode.OK);
    }

    /** The flow launches; the user does not pay. */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!isReady()) {
            return result(BillingResponseCode.SERVICE_DISCONNECTED);
        }
        // No purchase screen opens: the listener hears a user cancel with null purchases once the
        // main looper runs, so a flow never pays.
        new Handler(Looper.getMainLooper()).post(
                () -> listener.onPurchasesUpdated(result(BillingResponseCode.USER_CANCELED), null));
        return result(BillingResponseCode.OK);
    }

    synchronized List<Purchase> purchases(String productType) {
        List<Purchase> found = new ArrayList<>();
        for (Object[] purchase : owned()) {
            if (purchase[0].equals(productType)) {
                found.add((Purchase) purchase[1]);
            }
        }
        return found;
    }

    synchronized boolean consume(String purchaseToken) {
        return owned().removeIf(purchase -> ((Purchase) purchase[1]).getPurchaseToken().equals(purchaseToken));
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }
}
