/*
 * Connects a Cocos script layer to the shared billing lifecycle instance. Script events named
 * "_iwiPaymentAbility.<action>" go to handlers that decode a JSON parameter and call into
 * BillingClientLifecycle. Each handler answers with "_iwiPaymentAbility.success" or
 * "_iwiPaymentAbility.fail", and in most paths then "_iwiPaymentAbility.complete", each payload
 * carrying the request's callId. activate must run first: it sets the Json, activity, coroutine
 * scope and billing instance that every handler reads, and it registers the listeners; deactivate
 * clears them again. Android lifecycle callbacks are passed straight to the billing instance.
 */
package com.ralnoro.iwawa.iwawainstant.lib.iwiability

import android.annotation.SuppressLint
import android.app.Activity
import androidx.annotation.Keep
import com.android.billingclient.api.BillingClient
import com.cocos.lib.JsbBridgeWrapper
import com.ralnoro.iwawa.iwawainstant.shared.billing.BillingClientLifecycle
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import lifecycle.AbilityLifecycle
import mapper.productInfoFromProductDetails
import mapper.productInfoFromSkuDetails
import mapper.purchaseInfoFromPurchase
import model.CallResult
import model.ConsumeProductParam
import model.FailResult
import model.GetProductsInfoParam
import model.PayForProductParam
import model.ProductInfo
import model.ProductsInfoResult
import model.PurchasesInfoResult
import model.SetupProductsParam

/**
 * The singleton keeps an Activity reference only between activate and deactivate, and deactivate
 * sets it back to null.
 */
@SuppressLint("StaticFieldLeak")
object IwiPaymentAbility : IwiAbilityInterface, AbilityLifecycle {

    override val name: String
        get() = "iwiPayment"

    override val version: String
        get() = "1.0.0"

    override fun deactivate() {
        // Listeners are removed before the fields are cleared, so no new script event starts a
        // handler against fields that are already null. Cancelling the scope also stops coroutines
        // that handlers have already launched.
        if (!started) return
        // 清除所有监听器
        removeScriptListeners()

        scope?.cancel()
        scope = null
        billingLifecycle = null
        json = null
        activity = null

        started = false
    }

    override fun refresh() {
        // Does nothing before activate or after deactivate, because scope is null then.
        scope?.launch { billingLifecycle?.queryPurchases() }
    }

    override fun activate(activity: Activity, json: Json) {
        // A second activate while started is ignored, so a different Activity passed here is not
        // used until after deactivate.
        if (started) return

        this.json = json
        this.activity = activity
        started = true

        // The SupervisorJob keeps one failing handler coroutine from cancelling the others, and
        // Dispatchers.Main runs the handlers' bridge dispatches on the main thread.
        scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
        billingLifecycle = BillingClientLifecycle.getInstance(activity.applicationContext)

        // 添加监听器
        addScriptListeners()
    }

    override fun onStart() {
        // These forwards are no-ops while billingLifecycle is null, that is, before activate or
        // after deactivate.
        billingLifecycle?.onStart()
    }

    override fun onStop() {
        billingLifecycle?.onStop()
    }


    override fun onPause() {
        billingLifecycle?.onPause()
    }

    override fun onResume() {
        billingLifecycle?.onResume()
    }

    override fun onDestroy() {
        billingLifecycle?.onDestroy()
    }

    private var started = false
    private var json: Json? = null
    private var activity: Activity? = null

    private var scope: CoroutineScope? = null
    private var billingLifecycle: BillingClientLifecycle? = null

    /**
     * Fetched once when the object is initialised; deactivate does not reset it.
     */
    private val bridge: JsbBridgeWrapper = JsbBridgeWrapper.getInstance()

    /**
     * These event names must match the list in removeScriptListeners. setupProducts is moved to
     * the UI thread, the two info handlers run in scope, and payForProduct and consumeProduct
     * decode on the listener's thread before moving to the UI thread.
     */
    private fun addScriptListeners() {
        bridge.addScriptEventListener("_iwiPaymentAbility.setupProducts") { arg ->
            setupProductsOnUiThread(arg)
        }
        bridge.addScriptEventListener("_iwiPaymentAbility.getProductsInfo") { arg ->
            handleGetProductsInfo(arg)
        }
        bridge.addScriptEventListener("_iwiPaymentAbility.getPurchasesInfo") { arg ->
            handleGetPurchasesInfo(arg)
        }
        bridge.addScriptEventListener("_iwiPaymentAbility.payForProduct") { arg ->
            handlePayForProduct(arg)
        }
        bridge.addScriptEventListener("_iwiPaymentAbility.consumeProduct") { arg ->
            handleConsumeProduct(arg)
        }
    }

    private fun removeScriptListeners() {
        bridge.removeAllListenersForEvent("_iwiPaymentAbility.setupProducts")
        bridge.removeAllListenersForEvent("_iwiPaymentAbility.getProductsInfo")
        bridge.removeAllListenersForEvent("_iwiPaymentAbility.getPurchasesInfo")
        bridge.removeAllListenersForEvent("_iwiPaymentAbility.payForProduct")
        bridge.removeAllListenersForEvent("_iwiPaymentAbility.consumeProduct")
    }

    private fun setupProductsOnUiThread(paramJson: String) {
        activity?.runOnUiThread {
            setupProducts(paramJson)
        }
    }

    /**
     * Success and complete carry the same CallResult payload. If decoding throws or returns null,
     * param stays null and no event is sent, so the script caller gets no reply.
     */
    private fun setupProducts(paramJson: String) {
        var param: SetupProductsParam? = null
        try {
            param = json!!.decodeFromString<SetupProductsParam?>(paramJson)

            if (param != null) {
                billingLifecycle?.setupProducts(param.inAppProductIds, param.subsProductIds)

                json!!.encodeToString(CallResult(param.callId)).also { r ->
                    bridge.dispatchEventToScript("_iwiPaymentAbility.success", r)
                    bridge.dispatchEventToScript("_iwiPaymentAbility.complete", r)
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()

            param?.let {
                json!!.encodeToString(FailResult(param.callId, errorMessage = e.message)).also { r ->
                    bridge.dispatchEventToScript("_iwiPaymentAbility.fail", r)
                }

                json!!.encodeToString(CallResult(param.callId)).also { r ->
                    bridge.dispatchEventToScript("_iwiPaymentAbility.complete", r)
                }
            }
        }
    }

    /**
     * Returns the cached product data and queries the billing instance only when both the
     * ProductDetails and SkuDetails caches are empty. A cache that is not empty is reused even if
     * it lacks some requested ids. Before activate, billingLifecycle is null and the result is an
     * empty map.
     */
    private suspend fun queryProducts(productIds: List<String>?): Map<String, ProductInfo> {
        var productDetailsMap = billingLifecycle?.productDetailsFlow?.value
        var skuDetailsMap = billingLifecycle?.skuDetailsFlow?.value
        val hasProductDetails = !productDetailsMap.isNullOrEmpty()
        val hasSkuDetails = !skuDetailsMap.isNullOrEmpty()

        // 仅在没有缓存的商品信息时重新查询
        if (!hasProductDetails && !hasSkuDetails) {
            // Suspends until the query returns, then the flows are read again to pick up the fresh
            // values.
            billingLifecycle?.queryProducts()

            productDetailsMap = billingLifecycle?.productDetailsFlow?.value
            skuDetailsMap = billingLifecycle?.skuDetailsFlow?.value
        }

        // ProductDetails are used whenever present; SkuDetails are used only as a fallback. A null
        // or empty productIds list selects every product. For example, with a cache of {"a","b"}
        // and productIds ["b","c"], only "b" is returned, and "c" is simply absent rather than an
        // error.
        val products = if (!productDetailsMap.isNullOrEmpty()) {
            productDetailsMap
                .filter { productIds.isNullOrEmpty() || (it.key in productIds) }
                .map { p -> productInfoFromProductDetails(p.value) }
        } else {
            skuDetailsMap?.filter { productIds.isNullOrEmpty() || (it.key in productIds) }
                ?.map { p -> productInfoFromSkuDetails(p.value) }
        }

        // associateBy keys the map by each mapped productId, so if two entries map to the same id,
        // the last one wins.
        return products?.associateBy { it.productId } ?: emptyMap()
    }

    private fun handleGetProductsInfo(paramJson: String) {
        scope?.launch {
            var param: GetProductsInfoParam? = null
            try {
                param = json!!.decodeFromString<GetProductsInfoParam?>(paramJson)

                if (param != null) {
                    json!!.encodeToString(ProductsInfoResult(param.callId, queryProducts(param.productIds)))
                        .also { r ->
                            bridge.dispatchEventToScript("_iwiPaymentAbility.success", r)
                        }
                }
            } catch (e: Exception) {
                e.printStackTrace()

                param?.let {
                    json!!.encodeToString(FailResult(param.callId, errorMessage = e.message)).also { r ->
                        bridge.dispatchEventToScript("_iwiPaymentAbility.fail", r)
                    }
                }
            }

            // Sits outside the try, so complete follows both the success and the fail path, as
            // long as the parameter decoded.
            param?.let {
                json!!.encodeToString(CallResult(param.callId)).also { r ->
                    bridge.dispatchEventToScript("_iwiPaymentAbility.complete", r)
                }
            }
        }
    }

    /**
     * The script argument here is used directly as the callId and is not parsed as JSON.
     */
    private fun handleGetPurchasesInfo(callId: String) {
        scope?.launch {
            try {
                var purchases = billingLifecycle?.purchasesFlow?.value
                // Purchases are queried only when the cache is empty. If the query also finds
                // nothing, the result is a success with an empty list.
                if (purchases.isNullOrEmpty()) billingLifecycle?.queryPurchases()

                purchases = billingLifecycle?.purchasesFlow?.value

                val list = purchases?.map { p -> purchaseInfoFromPurchase(p) } ?: emptyList()

                json!!.encodeToString(PurchasesInfoResult(callId, list)).also { r ->
                    bridge.dispatchEventToScript("_iwiPaymentAbility.success", r)
                }
            } catch (e: Exception) {
                e.printStackTrace()

                json!!.encodeToString(FailResult(callId, errorMessage = e.message)).also { r ->
                    bridge.dispatchEventToScript("_iwiPaymentAbility.fail", r)
                }
            }

            // complete is sent after either branch, and it is sent even when the handler failed.
            json!!.encodeToString(CallResult(callId)).also { r ->
                bridge.dispatchEventToScript("_iwiPaymentAbility.complete", r)
            }
        }
    }

    /**
     * Success here only means the billing flow launched with an OK code; it does not mean a
     * purchase finished. buildBillingParams returning null produces the "Billing client is not
     * ready." failure instead.
     */
    private fun handlePayForProduct(paramJson: String) {
        var param: PayForProductParam? = null
        try {
            param = json!!.decodeFromString<PayForProductParam?>(paramJson)

            param?.let {
                billingLifecycle?.buildBillingParams(
                    param.productId, param.offerId, null
                )?.let { params ->
                    activity?.runOnUiThread {
                        // Runs later on the UI thread, outside the surrounding try, so exceptions
                        // thrown here are not turned into fail events.
                        val r = billingLifecycle!!.launchBillingFlow(activity!!, params)

                        if (r.responseCode == BillingClient.BillingResponseCode.OK) {
                            val r = json!!.encodeToString(CallResult(param.callId))
                            bridge.dispatchEventToScript("_iwiPaymentAbility.success", r)
                            bridge.dispatchEventToScript("_iwiPaymentAbility.complete", r)
                        } else {
                            json!!.encodeToString(FailResult(param.callId, r.responseCode, r.debugMessage))
                                .also { r ->
                                    bridge.dispatchEventToScript("_iwiPaymentAbility.fail", r)
                                }

                            json!!.encodeToString(CallResult(param.callId)).also { r ->
                                bridge.dispatchEventToScript("_iwiPaymentAbility.complete", r)
                            }
                        }
                    }

                    // This returns from handlePayForProduct itself, because let is inline. That
                    // skips the not-ready reply below once the launch has been scheduled.
                    return
                }

                json!!.encodeToString(FailResult(param.callId, errorMessage = "Billing client is not ready."))
                    .also { r ->
                        bridge.dispatchEventToScript("_iwiPaymentAbility.fail", r)
                    }

                json!!.encodeToString(CallResult(param.callId)).also { r ->
                    bridge.dispatchEventToScript("_iwiPaymentAbility.complete", r)
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()

            param?.let {
                json!!.encodeToString(FailResult(param.callId, errorMessage = e.message)).also { r ->
                    bridge.dispatchEventToScript("_iwiPaymentAbility.fail", r)
                }

                json!!.encodeToString(CallResult(param.callId)).also { r ->
                    bridge.dispatchEventToScript("_iwiPaymentAbility.complete", r)
                }
            }
        }
    }

    /**
     * The outer try covers only decoding and scheduling. The consume call itself runs later, in a
     * coroutine launched from the UI thread.
     */
    private fun handleConsumeProduct(paramJson: String) {
        var param: ConsumeProductParam? = null
        try {
            param = json!!.decodeFromString<ConsumeProductParam?>(paramJson)

            param?.let {
                activity?.runOnUiThread {
                    scope?.launch {
                        val r = billingLifecycle!!.consumePurchase(param.purchaseToken)
                        // cb holds the CallResult for both branches, so complete is dispatched
                        // exactly once after either success or fail.
                        val cb: String

                        if (r.responseCode == BillingClient.BillingResponseCode.OK) {
                            cb = json!!.encodeToString(CallResult(param.callId))

                            bridge.dispatchEventToScript("_iwiPaymentAbility.success", cb)
                        } else {
                            json!!.encodeToString(FailResult(param.callId, r.responseCode, r.debugMessage))
                                .also { r ->
                                    bridge.dispatchEventToScript("_iwiPaymentAbility.fail", r)
                                }

                            cb = json!!.encodeToString(CallResult(param.callId))
                        }

                        bridge.dispatchEventToScript("_iwiPaymentAbility.complete", cb)
                    }
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()

            param?.let {
                json!!.encodeToString(FailResult(param.callId, errorMessage = e.message)).also { r ->
                    bridge.dispatchEventToScript("_iwiPaymentAbility.fail", r)
                }

                json!!.encodeToString(CallResult(param.callId)).also { r ->
                    bridge.dispatchEventToScript("_iwiPaymentAbility.complete", r)
                }
            }
        }
    }

    @get:Keep
    @JvmStatic
    val abilityId: String
        get() = name

    @get:Keep
    @JvmStatic
    val abilityVersion: String
        get() = version
}
