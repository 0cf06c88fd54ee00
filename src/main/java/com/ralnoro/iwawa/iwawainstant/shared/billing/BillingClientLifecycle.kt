/*
 * Wraps one Google Play BillingClient so the app can list products, watch owned purchases, launch
 * purchase flows, and acknowledge or consume purchases. Purchase updates arrive through
 * onPurchasesUpdated, and the query methods return results that are published through three
 * StateFlows: purchases, product details and legacy SKU details. buildBillingParams reads those
 * flows, so details and purchases have to be loaded before it can build anything. Lifecycle
 * callbacks open the connection, refresh purchases on resume and end the connection on destroy. A
 * successful setup, first or retried, queries both products and purchases in background
 * coroutines.
 */
package com.ralnoro.iwawa.iwawainstant.shared.billing

import android.app.Activity
import android.content.Context
import android.util.Log

import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner

import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import com.android.billingclient.api.acknowledgePurchase
import com.android.billingclient.api.consumePurchase
import com.android.billingclient.api.queryProductDetails
import com.android.billingclient.api.queryPurchasesAsync
import com.android.billingclient.api.querySkuDetails

import kotlin.jvm.internal.Ref
import kotlin.math.pow

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import lifecycle.LifecycleListener

/**
 * Built only through getInstance, so the app shares one client and one set of flows. The default
 * scope pairs a SupervisorJob with Dispatchers.Default, so one failing query or acknowledge
 * coroutine does not cancel the others launched on it.
 */
class BillingClientLifecycle private constructor(
    applicationContext: Context,
    private val externalScope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
) : DefaultLifecycleObserver, LifecycleListener, PurchasesUpdatedListener {
    /**
     * Replaced as a whole by setupProducts and read by both detail queries; an empty set skips the
     * network call for that product type.
     */
    private val inappProductIds: MutableSet<String> = mutableSetOf()
    private val subscriptionProductIds: MutableSet<String> = mutableSetOf()

    /**
     * Purchases
     */
    private val purchasesMutable = MutableStateFlow(setOf<Purchase>())
    /**
     * Read-only view for observers; each update assigns a new set, so collectors see whole
     * snapshots rather than edits.
     */
    val purchasesFlow = purchasesMutable.asStateFlow()

    /**
     * Product details
     */
    private val productDetailsMutable = MutableStateFlow(mapOf<String, ProductDetails>())
    /**
     * Keyed by productId; buildBillingParams looks here first, before the SKU map.
     */
    val productDetailsFlow = productDetailsMutable.asStateFlow()

    private val skuDetailsMutable = MutableStateFlow(mapOf<String, SkuDetails>())
    /**
     * Keyed by sku and filled only when the device lacks product details support, because
     * queryProducts runs exactly one of the two queries.
     */
    val skuDetailsFlow = skuDetailsMutable.asStateFlow()

    /**
     * BillingClient
     */
    private val billingClient: BillingClient =
        BillingClient
            .newBuilder(applicationContext)
            .setListener(this)
            .enablePendingPurchases()
            .build()

    /** BILLING IMPLEMENTATION ========================================================= */
    /**
     * Launches the Google Play billing flow with the given [BillingFlowParams].
     * Starts the billing connection first if the client is not ready.
     *
     * @returns the immediate [BillingResult] object
     */
    fun launchBillingFlow(
        activity: Activity,
        params: BillingFlowParams
    ): BillingResult {
        // The same readiness check appears in queryPurchases, queryProductDetails and
        // querySkuDetails, and each of them starts a connection when the client is not ready.
        if (!billingClient.isReady) {
            Log.e(TAG, "launchBillingFlow: BillingClient is not ready")
            startBillingConnection()
        }
        // The returned result only reports whether the flow could be shown; the purchase outcome
        // itself comes later through onPurchasesUpdated.
        val billingResult = billingClient.launchBillingFlow(activity, params)
        val responseCode = billingResult.responseCode
        val debugMessage = billingResult.debugMessage
        Log.d(TAG, "launchBillingFlow: BillingResponse $responseCode $debugMessage")
        return billingResult
    }

    /**
     * Query Google Play Billing for existing in-app and subscription purchases.
     *
     * The purchased ones replace the current purchases, and those not yet
     * acknowledged are acknowledged.
     */
    suspend fun queryPurchases() {
        // Collects both product types so a single assignment can replace the whole published set.
        val purchaseList = mutableListOf<Purchase>()

        if (!billingClient.isReady) {
            Log.e(TAG, "queryPurchases: BillingClient is not ready")
            startBillingConnection()
        }
        // check Inapp purchases
        val responseInApps = withContext(Dispatchers.IO) {
            // The "inapp" and "subs" type strings must match the values the billing library uses
            // for its product types.
            val params = QueryPurchasesParams.newBuilder().setProductType("inapp").build()
            billingClient.queryPurchasesAsync(params)
        }
        // Failed or empty responses add nothing, so a failure in one type does not drop the
        // results of the other.
        if (responseInApps.billingResult.responseCode == BillingResponseCode.OK && responseInApps.purchasesList
                .isNotEmpty()
        ) {
            purchaseList.addAll(responseInApps.purchasesList)
        }

        // check Subs purchases
        val responseSubs = withContext(Dispatchers.IO) {
            val params = QueryPurchasesParams.newBuilder().setProductType("subs").build()
            billingClient.queryPurchasesAsync(params)
        }
        if (responseSubs.billingResult.responseCode == BillingResponseCode.OK && responseSubs.purchasesList
                .isNotEmpty()
        ) {
            purchaseList.addAll(responseSubs.purchasesList)
        }

        // When both queries return nothing, the previous set is kept as it was. When purchases
        // exist but none is in the PURCHASED state, the set ends up empty, because it is cleared
        // first and refilled only with valid purchases.
        if (purchaseList.isNotEmpty()) {
            purchasesMutable.value = emptySet()
            val validPurchases = processPurchases(purchaseList)
            if (validPurchases.isNotEmpty()) {
                purchasesMutable.value = validPurchases.toSet()
            }
        }
    }

    /**
     * Called by the billing library when purchases are updated.
     *
     * [billingResult] Result being sent from
     * Billing System.
     *
     * Purchases are processed only
     * on [BillingResponseCode.OK];
     * some other response codes are logged.
     */
    override fun onPurchasesUpdated(billingResult: BillingResult, result: List<Purchase>?) {
        // Codes not listed here, such as service errors, fall through without any log or state
        // change.
        when (billingResult.responseCode) {
            BillingResponseCode.OK -> {
                // A null list with OK leaves the state as it was. Unlike queryPurchases, valid
                // purchases are added to the current set rather than replacing it.
                result?.let {
                    val validPurchases = processPurchases(it)
                    if (validPurchases.isNotEmpty()) {
                        purchasesMutable.value = purchasesMutable.value
                            .plus(validPurchases)
                    }
                }
            }

            BillingResponseCode.USER_CANCELED -> {
                val msg = "onPurchasesUpdated: User canceled the purchase"
                val customMsg = msg
                Log.i(TAG, customMsg)
            }

            BillingResponseCode.ITEM_ALREADY_OWNED -> {
                val msg = "onPurchasesUpdated: The user already owns this item"
                val customMsg = msg
                Log.i(TAG, customMsg)
            }

            BillingResponseCode.DEVELOPER_ERROR -> {
                val msg =
                    "onPurchasesUpdated: Developer error means that Google Play " +
                            "does not recognize the configuration. If you are just getting started, " +
                            "make sure you have configured the application correctly in the " +
                            "Google Play Console. The product ID must match and the APK you " +
                            "are using must be signed with release keys."
                val customMsg = msg
                Log.e(TAG, customMsg)
            }
        }
    }

    /**
     * Returns the purchases that are in the purchased state and
     * acknowledges those that are not acknowledged yet.
     */
    private fun processPurchases(purchasesList: List<Purchase>): List<Purchase> {
        // Both callers check for emptiness before calling, so this branch only guards direct calls
        // with an empty list.
        if (purchasesList.isEmpty()) {
            Log.d(TAG, "processPurchases: Purchase list has not changed")
            return emptyList()
        }

        val validPurchases = mutableListOf<Purchase>()
        // Pending and unspecified purchases are left out and are not acknowledged; they can be
        // picked up by a later queryPurchases once they reach PURCHASED.
        purchasesList.forEach { purchase ->
            if (purchase.purchaseState == Purchase.PurchaseState.PURCHASED) {
                validPurchases.add(purchase)
                if (!purchase.isAcknowledged) {
                    // Fire-and-forget: the Boolean result of acknowledgePurchase is dropped, and
                    // the caller returns before acknowledgement finishes.
                    externalScope.launch(Dispatchers.IO) {
                        acknowledgePurchase(purchase.purchaseToken)
                    }
                }
            }
        }
        return validPurchases
    }

    /**
     * Consumes the purchase with the given token, retrying recoverable
     * errors with an exponential backoff.
     *
     * Returns the last [BillingResult].
     */
    // Consume the purchase token
    suspend fun consumePurchase(purchaseToken: String): BillingResult {
        // Unlike acknowledgement, consuming is started by the app itself and returns the
        // BillingResult to the caller.
        val consumeParams = ConsumeParams.newBuilder()
            .setPurchaseToken(purchaseToken)
            .build()
        // Holds the result of the latest try so it can be returned once the loop ends.
        var billingResult: BillingResult? = null
        var tries = 1
        // With MAX_TRIES = 3 the call is made up to three times. A code matching none of the
        // branches below moves on to the next try at once, without any delay.
        while (tries <= MAX_TRIES) {
            val result = withContext(Dispatchers.IO) {
                billingClient.consumePurchase(consumeParams)
            }
            // BillingResponse, defined elsewhere, sorts the code into the categories tested in
            // order by the when branches below.
            val response = BillingResponse(result.billingResult.responseCode)
            billingResult = result.billingResult
            when {
                response.isOk -> {
                    val message = "Acknowledge success - token: $purchaseToken"
                    Log.i(TAG, message)
                    return result.billingResult
                }

                response.isAlreadyOwned -> {
                    val message = "Token $purchaseToken is already owned."
                    Log.i(TAG, message)
                    return result.billingResult
                }

                response.isRecoverableError -> {
                    // Backoff doubles each try: tries 1, 2 and 3 wait 2 × 500 = 1000 ms, 4 × 500 =
                    // 2000 ms and 8 × 500 = 4000 ms. The delay also runs after the last try, so
                    // three recoverable failures take about 7 seconds before returning.
                    val waitTime = 2.0.pow(tries.toDouble()).toLong() * RETRY_MILLIS
                    delay(waitTime)
                    // The retry warning is skipped on the last try because no further call
                    // follows.
                    if (tries < MAX_TRIES) {
                        val message = "Retrying($tries) to " +
                                "acknowledge for token $purchaseToken " +
                                "- code: ${result.billingResult.responseCode}, " +
                                "message: ${result.billingResult.debugMessage}"
                        Log.w(TAG, message)
                    }
                }

                // These results end the loop at once without waiting, since retrying would not
                // change them.
                response.isNonrecoverableError || response.isTerminalError -> {
                    val message = "Failed to acknowledge for token $purchaseToken " +
                            "- code: ${result.billingResult.responseCode}, " +
                            "message: ${result.billingResult.debugMessage}"
                    Log.e(TAG, message)
                    return result.billingResult
                }
            }
            tries++
        }
        // Cannot be null here, because the loop body runs at least once (MAX_TRIES is 3) and
        // assigns billingResult before any branch.
        return billingResult!!
    }

    /**
     * Acknowledge a purchase to Google Play, retrying recoverable
     * errors with an exponential backoff.
     */
    private suspend fun acknowledgePurchase(purchaseToken: String): Boolean {
        // Follows the same try, backoff and classification scheme as consumePurchase but reduces
        // the outcome to a Boolean.
        val acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder()
            .setPurchaseToken(purchaseToken)
            .build()
        var tries = 1

        // Already owned counts as success along with OK. Only nonrecoverable or terminal codes, or
        // running out of tries, give false.
        while (tries <= MAX_TRIES) {
            val result = withContext(Dispatchers.IO) {
                billingClient.acknowledgePurchase(acknowledgePurchaseParams)
            }
            val response = BillingResponse(result.responseCode)
            when {
                response.isOk -> {
                    Log.i(TAG, "Acknowledge success - token: $purchaseToken")
                    return true
                }

                response.isAlreadyOwned -> {
                    Log.i(TAG, "Token $purchaseToken is already owned.")
                    return true
                }

                response.isRecoverableError -> {
                    // Same waits as consumePurchase: 1000, 2000 and 4000 ms for tries 1 to 3.
                    val waitTime = 2.0.pow(tries.toDouble()).toLong() * RETRY_MILLIS
                    delay(waitTime)  // Delay for the calculated wait time
                    if (tries < MAX_TRIES) {
                        val message = "Retrying($tries) to " +
                                "acknowledge for token $purchaseToken " +
                                "- code: ${result.responseCode}, " +
                                "message: ${result.debugMessage}"
                        Log.w(TAG, message)
                    }
                }

                response.isNonrecoverableError || response.isTerminalError -> {
                    val message = "Failed to acknowledge for token $purchaseToken " +
                            "- code: ${result.responseCode}, " +
                            "message: ${result.debugMessage}"
                    Log.e(TAG, message)
                    return false
                }
            }
            tries++
        }
        // Reached only when every try was recoverable or unclassified, after the last delay.
        return false
    }


    /**
     * Queries the product details of the in-app and subscription
     * product ids and publishes them by product id.
     */
    private suspend fun queryProductDetails() {
        // Gathers both types so the map is published in one assignment.
        val instantProductDetailsList = mutableListOf<ProductDetails>()

        if (!billingClient.isReady) {
            Log.e(TAG, "queryProductDetails: BillingClient is not ready")
            startBillingConnection()
        }

        // query INAPP product details
        if (inappProductIds.isNotEmpty()) {
            val inAppInstantProductDetails = withContext(Dispatchers.IO) {
                // Builds one query entry per product id; the whole set goes out in a single
                // request per type.
                val products = inappProductIds.map {
                    QueryProductDetailsParams.Product.newBuilder().setProductId(it).setProductType("inapp").build()
                }

                val queryProductDetailsParams = QueryProductDetailsParams.newBuilder()
                    .setProductList(products)
                    .build()

                billingClient.queryProductDetails(queryProductDetailsParams)
            }
            // A failed in-app query is logged, and the subscription query still runs.
            val inAppResponse = BillingResponse(inAppInstantProductDetails.billingResult.responseCode)
            when {
                inAppResponse.isOk -> {
                    val inAppProductDetails = inAppInstantProductDetails.productDetailsList
                    // An OK response with a null or empty list is logged and adds nothing.
                    if (inAppProductDetails.isNullOrEmpty()) {
                        Log.e(TAG, "queryProductDetails: found null inapp productDetails")
                    } else {
                        instantProductDetailsList.addAll(inAppProductDetails)
                    }
                }

                else -> {
                    Log.e(
                        TAG, "queryProductDetails: ${
                            inAppInstantProductDetails.billingResult.responseCode
                        }, ${inAppInstantProductDetails.billingResult.debugMessage}"
                    )
                }
            }
        }

        // query SUBS product details
        if (subscriptionProductIds.isNotEmpty()) {
            val subInstantProductDetails = withContext(Dispatchers.IO) {
                val products = subscriptionProductIds.map {
                    QueryProductDetailsParams.Product.newBuilder().setProductId(it).setProductType("subs").build()
                }

                val queryProductDetailsParams = QueryProductDetailsParams.newBuilder()
                    .setProductList(products)
                    .build()

                billingClient.queryProductDetails(queryProductDetailsParams)
            }
            val subResponse = BillingResponse(subInstantProductDetails.billingResult.responseCode)
            when {
                subResponse.isOk -> {
                    val subProductDetails = subInstantProductDetails.productDetailsList
                    if (subProductDetails.isNullOrEmpty()) {
                        Log.e(TAG, "queryProductDetails: found null subs productDetails")
                    } else {
                        instantProductDetailsList.addAll(subProductDetails)
                    }
                }

                else -> {
                    Log.e(
                        TAG, "queryProductDetails: ${
                            subInstantProductDetails.billingResult.responseCode
                        }, ${subInstantProductDetails.billingResult.debugMessage}"
                    )
                }
            }
        }

        if (instantProductDetailsList.isNotEmpty()) {
            // If ids repeat across both types, associateBy keeps the last entry, so the
            // subscription details win. When nothing was found, the previous map stays published.
            val flattenList = instantProductDetailsList.associateBy { it.productId }
            productDetailsMutable.value = flattenList
        }
    }

    /**
     * Queries the SKU details of the in-app and subscription
     * product ids and publishes them by SKU.
     *
     * Used when product details are not supported.
     */
    private suspend fun querySkuDetails() {
        // Same structure as queryProductDetails, using the older SKU API and its own flow.
        val skuDetailsList = mutableListOf<SkuDetails>()

        if (!billingClient.isReady) {
            Log.e(TAG, "querySkuDetails: BillingClient is not ready")
            startBillingConnection()
        }

        // query INAPP SkuDetails
        if (inappProductIds.isNotEmpty()) {

            val responseInapp = withContext(Dispatchers.IO) {
                // The SKU request takes a list, so the id set is copied into one.
                val params = SkuDetailsParams.newBuilder()
                    .setType("inapp")
                    .setSkusList(inappProductIds.toMutableList())
                    .build()
                billingClient.querySkuDetails(params)
            }

            val inappResponse = BillingResponse(responseInapp.billingResult.responseCode)
            when {
                inappResponse.isOk -> {
                    val inappSkuDetails = responseInapp.skuDetailsList
                    if (inappSkuDetails.isNullOrEmpty()) {
                        Log.e(TAG, "querySkuDetails: found null inapp skuDetails")
                    } else {
                        skuDetailsList.addAll(inappSkuDetails)
                    }
                }

                else -> {
                    Log.e(
                        TAG, "querySkuDetails: ${responseInapp.billingResult.responseCode}, ${
                            responseInapp.billingResult.debugMessage
                        }"
                    )
                }
            }
        }

        // query SUBS SkuDetails
        if (subscriptionProductIds.isNotEmpty()) {
            val responseSubs = withContext(Dispatchers.IO) {
                val params = SkuDetailsParams.newBuilder()
                    .setType("subs")
                    .setSkusList(subscriptionProductIds.toMutableList())
                    .build()
                billingClient.querySkuDetails(params)
            }
            val subsResponse = BillingResponse(responseSubs.billingResult.responseCode)
            when {
                subsResponse.isOk -> {
                    val subsSkuDetails = responseSubs.skuDetailsList
                    if (subsSkuDetails.isNullOrEmpty()) {
                        Log.e(TAG, "querySkuDetails: found null subs skuDetails")
                    } else {
                        skuDetailsList.addAll(subsSkuDetails)
                    }
                }

                else -> {
                    Log.e(
                        TAG, "querySkuDetails: ${responseSubs.billingResult.responseCode}, ${
                            responseSubs.billingResult.debugMessage
                        }"
                    )
                }
            }
        }

        if (skuDetailsList.isNotEmpty()) {
            // Keyed by sku. Nothing is published when both queries yield nothing, which keeps any
            // earlier map.
            val flattenList = skuDetailsList.associateBy { it.sku }
            skuDetailsMutable.value = flattenList
        }
    }

    /**
     * Queries product details when the device supports them,
     * SKU details otherwise.
     */
    suspend fun queryProducts() {
        // Any code other than OK, including an unsupported feature, sends the call down the SKU
        // path, so only one of the two detail flows is filled per call.
        val billingResult = billingClient.isFeatureSupported(BillingClient.FeatureType.PRODUCT_DETAILS)
        val responseCode = billingResult.responseCode
        if (responseCode == BillingResponseCode.OK) {
            queryProductDetails()
        } else {
            querySkuDetails()
        }
    }

    /**
     * Replaces the in-app and subscription product ids and queries their details.
     */
    fun setupProducts(inappProductIds: List<String>, subscriptionProductIds: List<String>) {
        // Clearing before adding makes the new lists replace the old ids rather than extend them.
        this.inappProductIds.clear()
        this.inappProductIds.addAll(inappProductIds)
        this.subscriptionProductIds.clear()
        this.subscriptionProductIds.addAll(subscriptionProductIds)
        // Runs in the background, so the detail flows update some time after this call returns.
        externalScope.launch { queryProducts() }
    }

    /**
     * Build a [BillingFlowParams]
     * which is used to launch the Google Play Billing
     * flow.
     *
     * Product details are used when available, SKU details otherwise.
     *
     * Subscriptions
     * The [tag] picks the lowest priced offer carrying that tag,
     * falling back to the lowest priced offer of all.
     * Passing an [upDowngradeProductId] adds update params for the
     * purchase of that product.
     */
    fun buildBillingParams(
        productId: String,
        tag: String?,
        upDowngradeProductId: String?
    ): BillingFlowParams? {
        // Product details are tried first; the SKU branch below is reached only when no product
        // details exist for this id.
        productDetailsFlow.value[productId]?.let {
            val billingParamsBuilder = BillingFlowParams.newBuilder().setIsOfferPersonalized(true)

            val productDetailsParamBuilder = BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(it)

            // One-time products skip offer selection and upgrade data and get plain product
            // details params.
            if (it.productType == BillingClient.SkuType.SUBS) {
                // The tag is lowercased before matching, so offer tags have to be stored in lower
                // case to match. The elvis fallback runs only when the tag is null or the offer
                // list is null. A filtered list that is empty still returns a string, so it does
                // not fall back.
                val offerToken =
                    tag?.let { offerId ->
                        it.subscriptionOfferDetails?.filterOffersByTag(offerId.lowercase())
                            ?.let { filteredOffers ->
                                filteredOffers.getLeastPricedOfferToken()
                            }
                    } ?: it.subscriptionOfferDetails!!.getLeastPricedOfferToken()

                // Subscription purchases need the token of one chosen offer.
                productDetailsParamBuilder.setOfferToken(offerToken)

                // add upgrade/downgrade data
                if (upDowngradeProductId != null) {
                    // The old purchase is looked up among the currently published purchases. When
                    // none holds that product, the flow is built without update params and with no
                    // error.
                    val oldPurchase = findPurchaseForProduct(upDowngradeProductId)
                    if (oldPurchase != null) {
                        val updateParams =
                            BillingFlowParams.SubscriptionUpdateParams.newBuilder()
                                .setOldPurchaseToken(oldPurchase.purchaseToken)
                                .setSubscriptionReplacementMode(5)
                                .build()
                        billingParamsBuilder.setSubscriptionUpdateParams(updateParams)
                    }
                }
            }

            val productDetailsParams = productDetailsParamBuilder.build()

            billingParamsBuilder.setProductDetailsParamsList(listOf(productDetailsParams))
            return billingParamsBuilder.build()
        }

        // Legacy path using SKU details, when product details were never loaded for this id.
        skuDetailsFlow.value[productId]?.let {
            val billingParams = BillingFlowParams.newBuilder().setIsOfferPersonalized(true).setSkuDetails(it)
            // Update params are added only for subscription SKUs with an owned purchase for the
            // old product.
            if (it.type == BillingClient.SkuType.SUBS && upDowngradeProductId != null) {
                findPurchaseForProduct(upDowngradeProductId)?.let { purchase ->
                    val updateParams =
                        BillingFlowParams.SubscriptionUpdateParams.newBuilder()
                            .setOldPurchaseToken(purchase.purchaseToken)
                            .setSubscriptionReplacementMode(5)
                            .build()
                    billingParams.setSubscriptionUpdateParams(updateParams)
                }
            }
            val params = billingParams.build()
            return params
        }
        // No details of either kind are cached for the id, for example before queryProducts has
        // finished.
        return null
    }

    // Returns the token of the lowest priced offer in the list.
    private fun List<ProductDetails.SubscriptionOfferDetails>.getLeastPricedOfferToken(): String {
        // An empty offer list yields an empty token string.
        if (isEmpty()) {
            return ""
        }

        // Start with `Long.MAX_VALUE` to ensure the first offer is treated as the lowest priced offer
        var leastPricedOfferToken = ""
        // Starting at Long.MAX_VALUE means the first phase always replaces it.
        var lowestPrice = Long.MAX_VALUE

        // Each pricing phase of each offer is compared, so an offer wins on its single cheapest
        // phase. For example, offer A with phases [0, 9990000] beats offer B with [4990000],
        // because 0 < 4990000.
        for (offerDetails in this) {
            for (pricingPhase in offerDetails.pricingPhases.pricingPhaseList) {
                // The strict less-than keeps the earlier offer when two prices tie.
                if (pricingPhase.priceAmountMicros < lowestPrice) {
                    lowestPrice = pricingPhase.priceAmountMicros
                    leastPricedOfferToken = offerDetails.offerToken
                }
            }
        }
        return leastPricedOfferToken
    }

    // Returns the offers that carry a specific tag.
    private fun List<ProductDetails.SubscriptionOfferDetails>.filterOffersByTag(tag: String): List<ProductDetails.SubscriptionOfferDetails> {
        // Keeps the input order, which getLeastPricedOfferToken then uses to break ties.
        val filteredOffers = mutableListOf<ProductDetails.SubscriptionOfferDetails>()

        for (offerDetails in this) {
            // The match is exact and case-sensitive on each tag string.
            if (offerDetails.offerTags.contains(tag)) {
                filteredOffers.add(offerDetails)
            }
        }

        return filteredOffers
    }

    /**
     * Returns the purchase that
     * contains the product id, if any.
     */
    private fun findPurchaseForProduct(productId: String): Purchase? {
        // Returns the first match in set iteration order; a subscription replaced with several
        // products is found through any of its products.
        val allPurchases = purchasesFlow.value
        allPurchases.forEach { purchase ->
            if (purchase.products.contains(productId)) {
                return purchase
            }
        }
        return null
    }

    /** LIFE CYCLE METHODS ========================================================== */
    override fun onCreate() {
        // Starts the connection only when needed. A successful setup then loads products and
        // purchases through startBillingConnection.
        Log.d(TAG, "ON_CREATE")
        if (!billingClient.isReady) {
            Log.d(TAG, "BillingClient: Start connection...")
            startBillingConnection()
        }
    }

    /**
     * This is the LifecycleListener callback without an owner; the DefaultLifecycleObserver resume
     * callback is not overridden.
     */
    override fun onResume() {
        // When the client is not ready, nothing is queried here; purchases are loaded after setup
        // instead.
        if (billingClient.isReady) {
            externalScope.launch { queryPurchases() }
        }
    }

    /**
     * Shared by both lifecycle interfaces through the owner-taking overload below.
     */
    override fun onDestroy() {
        Log.d(TAG, "ON_DESTROY")
        // An unready client is not ended, and the singleton in INSTANCE keeps this same client.
        if (billingClient.isReady) {
            Log.d(
                TAG, "BillingClient can only be used once -- closing connection"
            )
            // BillingClient can only be used once.
            billingClient.endConnection()
        }
    }

    /**
     * The androidx observer callbacks delegate to the LifecycleListener versions, so both
     * lifecycle sources run the same code.
     */
    override fun onCreate(owner: LifecycleOwner) {
        onCreate()
    }

    override fun onDestroy(owner: LifecycleOwner) {
        onDestroy()
    }

    /**
     * Pause, start and stop need no billing work here.
     */
    override fun onPause() {
    }

    override fun onStart() {
    }

    override fun onStop() {
    }

    /**
     * Starts the billing connection.
     *
     * When the setup succeeds, the products and purchases are queried;
     * otherwise, or when the service disconnects, the connection is retried.
     */
    private fun startBillingConnection() {
        // startConnection returns at once, and the result arrives later in the listener below.
        billingClient.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(billingResult: BillingResult) {
                // Products and purchases load in separate coroutines, so neither waits for the
                // other.
                if (billingResult.responseCode == BillingResponseCode.OK) {
                    // The billing client is ready. You can query purchases here.
                    Log.d(TAG, "Billing response OK")
                    externalScope.launch {
                        queryProducts()
                    }
                    externalScope.launch {
                        queryPurchases()
                    }
                } else {
                    Log.e(TAG, billingResult.debugMessage)
                    // A failed setup and a lost service both go through the same bounded retry
                    // loop.
                    retryBillingServiceConnection()
                }
            }

            override fun onBillingServiceDisconnected() {
                Log.e(TAG, "GBPL Service disconnected")
                retryBillingServiceConnection()
            }
        })
    }

    /**
     * Retries the billing connection while it is not connecting,
     * until it succeeds or the attempts exceed [MAX_TRIES].
     */
    private fun retryBillingServiceConnection() {
        // Ref boxes let the loop and BillingRetryListener share and change the same counter and
        // flag.
        val attempt = Ref.IntRef().apply { element = 1 }
        // Starts false and is set only by BillingRetryListener after a successful setup.
        val isConnected = Ref.BooleanRef()
        do {
            // While a connection is in progress, the loop keeps checking without counting an
            // attempt or starting another connection.
            if (billingClient.connectionState != BillingClient.ConnectionState.CONNECTING) {
                // The counter goes up before each call, so with MAX_TRIES = 3 the loop makes at
                // most three startConnection calls (attempt 2, 3, then 4 ends it). Listener
                // callbacks also raise it, which can end the loop sooner.
                attempt.element++
                try {
                    /**
                     * This reconnects the Play Store Service
                     */
                    billingClient.startConnection(BillingRetryListener(
                        attempt,
                        isConnected,
                        this@BillingClientLifecycle
                    ))
                } catch (ex: Exception) {
                    ex.message?.let { Log.e(TAG, it) }
                }
            }
        } while (attempt.element <= MAX_TRIES && !isConnected.element)
    }

    /**
     * Listener used only for retried connections; it reports back through the shared Ref objects
     * rather than by return value.
     */
    class BillingRetryListener(
        private val attempts: Ref.IntRef,
        private val connected: Ref.BooleanRef,
        private val lifecycle: BillingClientLifecycle
    ) :
        BillingClientStateListener {
        override fun onBillingSetupFinished(billingResult: BillingResult) {
            // Each finished setup, successful or not, counts against the retry budget shared with
            // the loop.
            attempts.element += 1
            if (billingResult.responseCode == BillingResponseCode.OK
            ) {
                // Setting the flag stops the loop, and then the same product and purchase loading
                // as the first connection is started.
                connected.element = true
                Log.d(TAG, "Billing connection retry succeeded.")
                lifecycle.externalScope.launch {
                    lifecycle.queryProducts()
                }
                lifecycle.externalScope.launch {
                    lifecycle.queryPurchases()
                }
            } else {
                Log.e(TAG, "Billing connection retry failed: ${billingResult.debugMessage}")
            }
        }

        /**
         * Unlike the first listener, a disconnect here is only logged and starts no new retry
         * loop.
         */
        override fun onBillingServiceDisconnected() {
            Log.e(TAG, "GBPL Service disconnected")
        }

    }

    companion object {
        /**
         * Shared by consumePurchase, acknowledgePurchase and the connection retry loop.
         */
        private const val MAX_TRIES = 3
        /**
         * Base of the backoff; each wait is 2 to the power of the try number times this value.
         */
        private const val RETRY_MILLIS = 500L

        private const val TAG = "BillingLifecycle"

        /**
         * Volatile makes a published instance visible to other threads for the unlocked first read
         * in getInstance.
         */
        @Volatile
        private var INSTANCE: BillingClientLifecycle? = null
        fun getInstance(applicationContext: Context): BillingClientLifecycle {
            // Double-checked locking: the unlocked read handles the common case, and the second
            // check inside synchronized stops two threads from each building a client. The context
            // of later calls is ignored once an instance exists.
            return INSTANCE ?: synchronized(this) {
                INSTANCE ?: BillingClientLifecycle(
                    applicationContext
                ).also { INSTANCE = it }
            }
        }
    }
}
