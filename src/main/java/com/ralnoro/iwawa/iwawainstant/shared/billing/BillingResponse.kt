/*
 * Wraps a Play Billing response code without an object on the heap. A code that is in none of the
 * five checks, for example one returned by a newer library, makes every property false.
 */
package com.ralnoro.iwawa.iwawainstant.shared.billing

import com.android.billingclient.api.BillingClient.BillingResponseCode

/** What a billing response code means for a call: done, worth retrying, or final. */
@JvmInline
value class BillingResponse(val code: Int) {
    val isOk: Boolean
        get() = code == BillingResponseCode.OK
    val isAlreadyOwned: Boolean
        get() = code == BillingResponseCode.ITEM_ALREADY_OWNED
    /**
     * Builds a new set on each read and tests membership. For example, SERVICE_DISCONNECTED gives
     * true here and false for every other group.
     */
    val isRecoverableError: Boolean
        get() = code in setOf(BillingResponseCode.ERROR, BillingResponseCode.SERVICE_DISCONNECTED)
    val isNonrecoverableError: Boolean
        get() = code in setOf(
            BillingResponseCode.SERVICE_UNAVAILABLE,
            BillingResponseCode.BILLING_UNAVAILABLE,
            BillingResponseCode.NETWORK_ERROR,
        )
    val isTerminalError: Boolean
        get() = code in setOf(
            BillingResponseCode.USER_CANCELED,
            BillingResponseCode.ITEM_UNAVAILABLE,
            BillingResponseCode.ITEM_NOT_OWNED,
            BillingResponseCode.DEVELOPER_ERROR,
            BillingResponseCode.FEATURE_NOT_SUPPORTED,
        )
}
