package e8

import kotlinx.serialization.Serializable

/** Where a banner sits on the game screen. */
@Serializable
enum class AdPosition { TOP_CENTER, TOP_START, TOP_END, BOTTOM_CENTER, BOTTOM_START, BOTTOM_END }

@Serializable
enum class TemplateType { GOOGLE_NATIVE_TEMPLATE_SMALL, GOOGLE_NATIVE_TEMPLATE_MEDIUM }

/** A banner the script creates; a width or height of 0 asks for the adaptive full-width size. */
@Serializable
data class BannerAdParam(val adUnitId: String, val width: Int = 0, val height: Int = 0, val position: AdPosition)

/** A native ad in a template, placed and sized in dp; 0 keeps the template's own size. */
@Serializable
data class CustomAdParam(
    val adUnitId: String,
    val width: Float = 0f,
    val height: Float = 0f,
    val positionX: Float = 0f,
    val positionY: Float = 0f,
    val style: AdStyle,
)

/** A template's look; sizes of 0 and absent colours ("#RRGGBB") keep the template's own. */
@Serializable
data class AdStyle(
    var type: TemplateType,
    var callToActionTextSize: Float = 0f,
    var callToActionTypefaceColor: String? = null,
    var callToActionBackgroundColor: String? = null,
    var primaryTextSize: Float = 0f,
    var primaryTypefaceColor: String? = null,
    var primaryBackgroundColor: String? = null,
    var secondaryTextSize: Float = 0f,
    var secondaryTypefaceColor: String? = null,
    var secondaryBackgroundColor: String? = null,
    var tertiaryTextSize: Float = 0f,
    var tertiaryTypefaceColor: String? = null,
    var tertiaryBackgroundColor: String? = null,
    var mainBackgroundColor: String? = null,
)

@Serializable
data class AdErrorEvent(val adUnitId: String, val code: Int, val message: String)

@Serializable
data class RewardEvent(val adUnitId: String, val amount: Int, val type: String)
