package model

import kotlinx.serialization.Serializable

@Serializable
data class SetupProductsParam(
    val callId: String,
    val inAppProductIds: List<String> = emptyList(),
    val subsProductIds: List<String> = emptyList(),
)

/** No product ids asks for every product set up. */
@Serializable
data class GetProductsInfoParam(val callId: String, val productIds: List<String>? = null)

@Serializable
data class PayForProductParam(
    val callId: String,
    val productId: String,
    val basePlanId: String? = null,
    val offerId: String? = null,
)

@Serializable
data class ConsumeProductParam(val callId: String, val purchaseToken: String)

@Serializable
data class CallResult(val callId: String)

@Serializable
data class FailResult(val callId: String, val errorCode: Int = -1, val errorMessage: String?)

/** A product as the script sees it; the price is the store's formatted one. */
@Serializable
data class ProductInfo(
    val productId: String,
    val type: String,
    val title: String,
    val description: String,
    val price: String,
    val priceAmountMicros: Long,
    val currencyCode: String,
)

@Serializable
data class ProductsInfoResult(val callId: String, val products: Map<String, ProductInfo>)

@Serializable
data class PurchaseInfo(
    val productIds: List<String>,
    val purchaseToken: String,
    val purchaseState: Int,
    val acknowledged: Boolean,
)

@Serializable
data class PurchasesInfoResult(val callId: String, val purchases: List<PurchaseInfo>)
