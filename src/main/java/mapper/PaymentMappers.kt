package mapper

import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.SkuDetails
import model.ProductInfo
import model.PurchaseInfo

/** A one-time product's price, or a subscription's first offer's first price. */
fun productInfoFromProductDetails(details: ProductDetails): ProductInfo {
    val oneTime = details.oneTimePurchaseOfferDetails
    val phase = details.subscriptionOfferDetails?.firstOrNull()?.pricingPhases?.pricingPhaseList?.firstOrNull()
    return ProductInfo(
        productId = details.productId,
        type = details.productType,
        title = details.title,
        description = details.description,
        price = oneTime?.formattedPrice ?: phase?.formattedPrice ?: "",
        priceAmountMicros = oneTime?.priceAmountMicros ?: phase?.priceAmountMicros ?: 0,
        currencyCode = oneTime?.priceCurrencyCode ?: phase?.priceCurrencyCode ?: "",
    )
}

fun productInfoFromSkuDetails(details: SkuDetails): ProductInfo = ProductInfo(
    productId = details.sku,
    type = details.type,
    title = details.title,
    description = details.description,
    price = details.price,
    priceAmountMicros = details.priceAmountMicros,
    currencyCode = details.priceCurrencyCode,
)

fun purchaseInfoFromPurchase(purchase: Purchase): PurchaseInfo = PurchaseInfo(
    productIds = purchase.products,
    purchaseToken = purchase.purchaseToken,
    purchaseState = purchase.purchaseState,
    acknowledged = purchase.isAcknowledged,
)
