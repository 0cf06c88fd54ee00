/*
 * Bridges Cocos script events to Google Mobile Ads banners, interstitials, rewarded ads and
 * native-template "custom" ads, and reports each outcome back to script as an "_iwiAdsAbility.*"
 * event. activate() registers the script listeners and deactivate() removes them. Every handler
 * does its work through activity.runOnUiThread, so view and SDK calls stay on the main thread.
 * Each ad kind is held in a map keyed by ad unit id, so creating or loading the same id again
 * replaces the earlier entry. View-based ads are attached to the parent of the Cocos surface view
 * and stay hidden until a show event. The lifecycle callbacks forward resume, pause and destroy to
 * the held banners and native ads.
 */
package com.ralnoro.iwawa.iwawainstant.lib.iwiability

import android.annotation.SuppressLint
import android.app.Activity
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Handler
import android.os.Looper
import android.util.DisplayMetrics
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.RelativeLayout
import androidx.annotation.Keep
import com.cocos.lib.CocosActivity
import com.cocos.lib.JsbBridgeWrapper
import com.google.android.ads.nativetemplates.NativeTemplateStyle
import com.google.android.ads.nativetemplates.TemplateView
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeAdOptions
import com.google.android.gms.ads.rewarded.RewardItem
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback
import e8.AdErrorEvent
import e8.AdPosition
import e8.AdStyle
import e8.BannerAdParam
import e8.CustomAdParam
import e8.RewardEvent
import e8.TemplateType
import g8.SizeUtil
import lifecycle.AbilityLifecycle
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import y7.AdLayouts

/**
 * The singleton holds an Activity and inflated Views in fields. deactivate() nulls the activity,
 * and onDestroy() empties the view maps and drops loadingView, which is what releases them.
 */
@SuppressLint("StaticFieldLeak")
object IwiAdsAbility : IwiAbilityInterface, AbilityLifecycle {

    /**
     * getAbilityId() returns this same value, so the id seen from the static accessor and from the
     * interface always match.
     */
    override val name: String
        get() = "iwiAds"

    override val version: String
        get() = "1.0.0"

    /**
     * Every decode and encode below uses json!!, so script events are handled only between
     * activate() and deactivate(), while this is set.
     */
    private var json: Json? = null

    /**
     * Guards activate() and deactivate() against repeated calls, so the script listeners are
     * registered at most once per activation.
     */
    private var initialized = false
    /**
     * The handlers reach the UI thread through activity?.runOnUiThread, so an event that arrives
     * while this is null is dropped without a reply. The view code also casts this to
     * CocosActivity.
     */
    private var activity: Activity? = null
    /**
     * Inflated on the first interstitial show, added to the host container once, then reused by
     * toggling its visibility.
     */
    private var loadingView: View? = null
    /**
     * Holds the interstitial id that waits for the delayed show. It is set by doShowInterstitialAd
     * and cleared after show() or by doDestroyInterstitialAd, so only one interstitial can be
     * pending at a time.
     */
    private var pendingAdUnitId: String? = null
    /**
     * Bound to the main looper, so the delayed interstitial runnable runs on the same thread as
     * the runOnUiThread work and can touch views.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Banner AdViews by ad unit id. Each entry is paired with a container in bannerContainers
     * under the same key, and the container is what gets attached, shown and hidden.
     */
    private val bannerAds = mutableMapOf<String, AdView>()
    private val bannerContainers = mutableMapOf<String, ViewGroup>()
    /**
     * Filled only by the load callbacks and read at show time. A failed load removes the id, so a
     * failed reload leaves nothing to show for that id.
     */
    private val interstitialAds = mutableMapOf<String, InterstitialAd>()
    private val rewardedAds = mutableMapOf<String, RewardedAd>()
    /**
     * Native ads kept alongside their template views in customAdViews under the same key, so the
     * ad can be destroyed when its view is removed or replaced.
     */
    private val nativeAds = mutableMapOf<String, NativeAd>()
    private val customAdViews = mutableMapOf<String, View>()

    /**
     * Used in both directions: incoming script events arrive through addScriptEventListener, and
     * results go out through dispatchEventToScript.
     */
    private val jsbBridge: JsbBridgeWrapper = JsbBridgeWrapper.getInstance()

    /**
     * Converts the screen width from pixels to dp by dividing by the density, then asks the SDK
     * for an anchored adaptive banner of that width in the current orientation. For example, 1080
     * px at density 2.75 gives 392.7, which truncates to 392 dp. Requires activity to be non-null.
     */
    private fun getAdaptiveBannerSize(): AdSize {
        val display = activity!!.windowManager.defaultDisplay
        val outMetrics = DisplayMetrics()
        display.getMetrics(outMetrics)
        val density = outMetrics.density
        val adWidthPixels = outMetrics.widthPixels
        val adWidth = (adWidthPixels / density).toInt()
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(
            activity!!,
            adWidth
        )
    }

    override fun onSetup() {

    }

    override fun onStart() {

    }

    override fun onResume() {
        // Only banner AdViews get resume and pause; the full-screen and native ads held here are
        // not forwarded these calls.
        bannerAds.values.forEach { it.resume() }
    }

    override fun onPause() {
        bannerAds.values.forEach { it.pause() }
    }

    override fun onStop() {

    }

    /**
     * AdViews and NativeAds are destroyed before their maps are cleared, while the full-screen
     * maps are only emptied. Script listeners and the activity reference remain until
     * deactivate().
     */
    override fun onDestroy() {
        bannerAds.values.forEach { it.destroy() }
        bannerAds.clear()
        bannerContainers.clear()
        interstitialAds.clear()
        loadingView = null
        rewardedAds.clear()
        nativeAds.values.forEach { it.destroy() }
        nativeAds.clear()
        customAdViews.clear()
    }

    /**
     * A second call while initialized is ignored, even with a different activity, so deactivate()
     * must come first to switch activities. Listeners are registered last so json and activity are
     * already set when the first event arrives.
     */
    override fun activate(activity: Activity,json: Json) {
        if (initialized) {
            return
        }
        this.json = json
        this.activity = activity
        this.initialized = true
        registerScriptEventListeners()
    }

    /**
     * Listeners are removed before the state is cleared. The ad maps keep their entries.
     */
    override fun deactivate() {
        if (!initialized) return
        removeAllScriptListeners()
        json = null
        this.activity = null
        this.initialized = false
    }

    @Keep
    @JvmStatic
    fun getAbilityId(): String {
        return name
    }

    @Keep
    @JvmStatic
    fun getAbilityVersion(): String {
        return version
    }

    /**
     * Create events for banner and custom ads carry a JSON parameter object, while every other
     * event carries the bare ad unit id string as its payload. This list must stay in step with
     * removeAllScriptListeners.
     */
    private fun registerScriptEventListeners() {
        jsbBridge.addScriptEventListener("_iwiAdsAbility.createBannerAd") { paramJson ->
            createBannerAd(paramJson)
        }
        jsbBridge.addScriptEventListener("_iwiAdsAbility.showBannerAd") { paramJson ->
            onShowBannerAdEvent(paramJson)
        }
        jsbBridge.addScriptEventListener("_iwiAdsAbility.hideBannerAd") { paramJson ->
            onHideBannerAdEvent(paramJson)
        }
        jsbBridge.addScriptEventListener("_iwiAdsAbility.destroyBannerAd") { paramJson ->
            onDestroyBannerAdEvent(paramJson)
        }
        jsbBridge.addScriptEventListener("_iwiAdsAbility.loadInterstitialAd") { paramJson ->
            onLoadInterstitialAdEvent(paramJson)
        }
        jsbBridge.addScriptEventListener("_iwiAdsAbility.showInterstitialAd") { paramJson ->
            onShowInterstitialAdEvent(paramJson)
        }
        jsbBridge.addScriptEventListener("_iwiAdsAbility.destroyInterstitialAd") { paramJson ->
            onDestroyInterstitialAdEvent(paramJson)
        }
        jsbBridge.addScriptEventListener("_iwiAdsAbility.loadRewardedAd") { paramJson ->
            onLoadRewardedAdEvent(paramJson)
        }
        jsbBridge.addScriptEventListener("_iwiAdsAbility.showRewardedAd") { paramJson ->
            onShowRewardedAdEvent(paramJson)
        }
        jsbBridge.addScriptEventListener("_iwiAdsAbility.destroyRewardedAd") { paramJson ->
            onDestroyRewardedAdEvent(paramJson)
        }
        jsbBridge.addScriptEventListener("_iwiAdsAbility.createCustomAd") { paramJson ->
            createCustomAd(paramJson)
        }
        jsbBridge.addScriptEventListener("_iwiAdsAbility.showCustomAd") { paramJson ->
            onShowCustomAdEvent(paramJson)
        }
        jsbBridge.addScriptEventListener("_iwiAdsAbility.hideCustomAd") { paramJson ->
            onHideCustomAdEvent(paramJson)
        }
        jsbBridge.addScriptEventListener("_iwiAdsAbility.destroyCustomAd") { paramJson ->
            onDestroyCustomAdEvent(paramJson)
        }
    }

    /**
     * Any event name added to registerScriptEventListeners but missing here would keep its
     * listener after deactivate().
     */
    private fun removeAllScriptListeners() {
        jsbBridge.removeAllListenersForEvent("_iwiAdsAbility.createBannerAd")
        jsbBridge.removeAllListenersForEvent("_iwiAdsAbility.showBannerAd")
        jsbBridge.removeAllListenersForEvent("_iwiAdsAbility.hideBannerAd")
        jsbBridge.removeAllListenersForEvent("_iwiAdsAbility.destroyBannerAd")
        jsbBridge.removeAllListenersForEvent("_iwiAdsAbility.loadInterstitialAd")
        jsbBridge.removeAllListenersForEvent("_iwiAdsAbility.showInterstitialAd")
        jsbBridge.removeAllListenersForEvent("_iwiAdsAbility.destroyInterstitialAd")
        jsbBridge.removeAllListenersForEvent("_iwiAdsAbility.loadRewardedAd")
        jsbBridge.removeAllListenersForEvent("_iwiAdsAbility.showRewardedAd")
        jsbBridge.removeAllListenersForEvent("_iwiAdsAbility.destroyRewardedAd")
        jsbBridge.removeAllListenersForEvent("_iwiAdsAbility.createCustomAd")
        jsbBridge.removeAllListenersForEvent("_iwiAdsAbility.showCustomAd")
        jsbBridge.removeAllListenersForEvent("_iwiAdsAbility.hideCustomAd")
        jsbBridge.removeAllListenersForEvent("_iwiAdsAbility.destroyCustomAd")
    }


    /**
     * The banner is built from views, so construction is posted to the UI thread; with no activity
     * the request is dropped.
     */
    private fun createBannerAd(paramJson: String) {
        activity?.runOnUiThread { doCreateBannerAd(paramJson) }
    }

    private fun doCreateBannerAd(paramJson: String) {
        try {
            // Malformed JSON throws here and lands in the catch below, so the script receives no
            // event for it.
            val param = json!!.decodeFromString<BannerAdParam>(paramJson)
            val activity = activity as CocosActivity

            // The host is the surface view's parent, so the banner sits over the game surface in
            // the same layout.
            val adContainer = activity.surfaceView.parent as ViewGroup
            val inflater = activity.layoutInflater
            // attachToRoot is false, so the container is only added later, once the AdView is
            // inside it.
            val container = inflater.inflate(AdLayouts.bannerContainer, adContainer, false) as ViewGroup

            val adView = AdView(activity)
            adView.adUnitId = param.adUnitId
            // An explicit size is used only when both width and height are nonzero. Width 320 with
            // height 0, for example, falls back to the adaptive size.
            adView.adSize = if (param.width != 0 && param.height != 0) {
                AdSize(SizeUtil.toDp(param.width), SizeUtil.toDp(param.height))
            } else {
                getAdaptiveBannerSize()
            }
            // Stays hidden until a showBannerAd event makes it visible.
            container.visibility = View.GONE
            container.addView(adView, ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ))
            adView.loadAd(AdRequest.Builder().build())
            // Success sends the bare ad unit id as adLoad. Failure sends a JSON AdErrorEvent
            // carrying the SDK's error code and message as adError.
            adView.adListener = object : AdListener() {
                override fun onAdLoaded() {
                    jsbBridge.dispatchEventToScript(
                        "_iwiAdsAbility.adLoad", param.adUnitId
                    )
                }

                override fun onAdFailedToLoad(error: LoadAdError) {
                    println("bannerAdError: ${error.message}")
                    jsbBridge.dispatchEventToScript(
                        "_iwiAdsAbility.adError",
                        json!!.encodeToString(AdErrorEvent(param.adUnitId, error.code, error.message))
                    )
                }
            }
            // addView passes the plain params through the host's generateLayoutParams, so the
            // container's layoutParams become the host's own LayoutParams type, which the casts
            // below depend on.
            adContainer.addView(container, ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ))
            // Placement is applied only for FrameLayout or RelativeLayout hosts; any other host
            // keeps the default params. Positions not listed fall back to top centre in both
            // branches, since a RelativeLayout child with no vertical rule sits at the top.
            if (adContainer is FrameLayout) {
                val gravity = when (param.position) {
                    AdPosition.TOP_START -> Gravity.TOP or Gravity.START
                    AdPosition.TOP_END -> Gravity.TOP or Gravity.END
                    AdPosition.BOTTOM_CENTER -> Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL
                    AdPosition.BOTTOM_START -> Gravity.BOTTOM or Gravity.START
                    AdPosition.BOTTOM_END -> Gravity.BOTTOM or Gravity.END
                    else -> Gravity.TOP or Gravity.CENTER_HORIZONTAL
                }
                val lp = container.layoutParams as FrameLayout.LayoutParams
                lp.gravity = gravity
                container.layoutParams = lp
            } else if (adContainer is RelativeLayout) {
                val lp = container.layoutParams as RelativeLayout.LayoutParams
                when (param.position) {
                    AdPosition.TOP_START -> {
                        lp.addRule(RelativeLayout.ALIGN_PARENT_TOP)
                        lp.addRule(RelativeLayout.ALIGN_PARENT_START)
                    }
                    AdPosition.TOP_END -> {
                        lp.addRule(RelativeLayout.ALIGN_PARENT_TOP)
                        lp.addRule(RelativeLayout.ALIGN_PARENT_END)
                    }
                    AdPosition.BOTTOM_CENTER -> {
                        lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
                        lp.addRule(RelativeLayout.CENTER_HORIZONTAL)
                    }
                    AdPosition.BOTTOM_START -> {
                        lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
                        lp.addRule(RelativeLayout.ALIGN_PARENT_START)
                    }
                    AdPosition.BOTTOM_END -> {
                        lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
                        lp.addRule(RelativeLayout.ALIGN_PARENT_END)
                    }
                    else -> lp.addRule(RelativeLayout.CENTER_HORIZONTAL)
                }
                container.layoutParams = lp
            }
            // An earlier banner for the same id is destroyed and its container detached only after
            // the new one is attached. The new container is still GONE at this point, so the two
            // never show together.
            bannerAds[param.adUnitId]?.destroy()
            bannerContainers[param.adUnitId]?.let {
                adContainer.removeView(it)
            }
            // Both maps are written together so every banner id has both an AdView and a
            // container.
            bannerAds[param.adUnitId] = adView
            bannerContainers[param.adUnitId] = container
        } catch (e: Exception) {
            // Any failure is only printed, and the script gets no adError for it.
            e.printStackTrace()
        }
    }

    private fun createCustomAd(paramJson: String) {
        // Posted to the UI thread because the loaded ad's template view is attached from the
        // loader callback.
        activity?.runOnUiThread { doCreateCustomAd(paramJson) }
    }

    private fun doCreateCustomAd(paramJson: String) {
        try {
            val param = json!!.decodeFromString<CustomAdParam>(paramJson)
            // The native ad callback hands the ad to onCustomNativeAdLoaded, while the AdListener
            // reports adLoad and adError with the same payloads as banners. AdChoices is placed at
            // the bottom left.
            val builder = AdLoader.Builder(activity!!, param.adUnitId)
            val adLoader = builder.forNativeAd { nativeAd: NativeAd ->
                onCustomNativeAdLoaded(param, nativeAd)
            }.withAdListener(object : AdListener() {
                override fun onAdLoaded() {
                    jsbBridge.dispatchEventToScript(
                        "_iwiAdsAbility.adLoad", param.adUnitId
                    )
                }

                override fun onAdFailedToLoad(adError: LoadAdError) {
                    jsbBridge.dispatchEventToScript(
                        "_iwiAdsAbility.adError",
                        json!!.encodeToString(AdErrorEvent(param.adUnitId, adError.code, adError.message))
                    )
                }
            }).withNativeAdOptions(
                NativeAdOptions.Builder().setAdChoicesPlacement(NativeAdOptions.ADCHOICES_BOTTOM_LEFT)
                    .build()
            ).build()
            adLoader.loadAd(AdRequest.Builder().build())
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun onCustomNativeAdLoaded(customAdParam: CustomAdParam, nativeAd: NativeAd) {
        // `isDestroyed != false` is true both when activity is null and when it is destroyed. In
        // either case the freshly loaded ad is destroyed and no view is created.
        if (activity?.isDestroyed != false) {
            nativeAd.destroy()
            return
        }
        val cocosActivity = activity as CocosActivity
        val adsContainer = cocosActivity.surfaceView.parent as ViewGroup
        val templateView = createTemplateView(nativeAd, customAdParam.style)
        // Both width and height must be nonzero to force a size, with each value converted through
        // SizeUtil.toPx. Otherwise the view keeps the layout params it was inflated with in
        // createTemplateView.
        if (customAdParam.width != 0f && customAdParam.height != 0f) {
            val width = SizeUtil.toPx(customAdParam.width).toInt()
            val height = SizeUtil.toPx(customAdParam.height).toInt()
            val lp = ViewGroup.LayoutParams(width, height)
            adsContainer.addView(templateView, lp)
        } else {
            adsContainer.addView(templateView)
        }
        // Position is applied as x and y translation relative to the host, again through
        // SizeUtil.toPx.
        templateView.x = SizeUtil.toPx(customAdParam.positionX)
        templateView.y = SizeUtil.toPx(customAdParam.positionY)
        // Kept hidden until a showCustomAd event.
        templateView.visibility = View.GONE
        // A view and native ad already stored for this id are removed and destroyed before the new
        // pair replaces them.
        customAdViews[customAdParam.adUnitId]?.let {
            adsContainer.removeView(it)
            customAdViews.remove(customAdParam.adUnitId)
        }
        nativeAds[customAdParam.adUnitId]?.let {
            it.destroy()
            nativeAds.remove(customAdParam.adUnitId)
        }
        nativeAds[customAdParam.adUnitId] = nativeAd
        customAdViews[customAdParam.adUnitId] = templateView
    }

    /**
     * Both template types inflate against the same host so the XML layout params resolve for it;
     * only the layout id differs. The root of each layout must be a TemplateView for the cast
     * below to succeed.
     */
    private fun createTemplateView(nativeAd: NativeAd, style: AdStyle): View {
        val inflater: LayoutInflater
        val adsContainer: ViewGroup
        val layoutId: Int
        when (style.type) {
            TemplateType.GOOGLE_NATIVE_TEMPLATE_SMALL -> {
                val cocosActivity = activity as CocosActivity
                adsContainer = cocosActivity.surfaceView.parent as ViewGroup
                inflater = activity!!.layoutInflater
                layoutId = AdLayouts.smallTemplate
            }

            TemplateType.GOOGLE_NATIVE_TEMPLATE_MEDIUM -> {
                val cocosActivity = activity as CocosActivity
                adsContainer = cocosActivity.surfaceView.parent as ViewGroup
                inflater = activity!!.layoutInflater
                layoutId = AdLayouts.mediumTemplate
            }
        }
        val adView = inflater.inflate(layoutId, adsContainer, false)
        val templateView = adView as TemplateView
        // The styles are applied before the native ad is bound to the template.
        val styles = buildTemplateStyle(style)
        templateView.setStyles(styles)
        templateView.setNativeAd(nativeAd)
        return templateView
    }

    /**
     * A text size of 0f and a null color both mean "leave the template default". Each color string
     * goes through Color.parseColor, which accepts forms such as "#RRGGBB" or "#AARRGGBB". An
     * unparsable value throws IllegalArgumentException, which is caught per field so the other
     * fields still apply.
     */
    private fun buildTemplateStyle(style: AdStyle): NativeTemplateStyle {
        val builtTemplateStyle = NativeTemplateStyle.Builder()
        if (style.callToActionTextSize != 0f) {
            builtTemplateStyle.withCallToActionTextSize(style.callToActionTextSize)
        }
        if (style.callToActionTypefaceColor != null) {
            try {
                builtTemplateStyle.withCallToActionTypefaceColor(
                    Color.parseColor(style.callToActionTypefaceColor!!)
                )
            } catch (e: IllegalArgumentException) {
                e.printStackTrace()
            }
        }
        // Background setters take a Drawable, so the parsed color int is wrapped in a
        // ColorDrawable.
        if (style.callToActionBackgroundColor != null) {
            try {
                builtTemplateStyle.withCallToActionBackgroundColor(
                    ColorDrawable(
                        Color.parseColor(
                            style.callToActionBackgroundColor!!
                        )
                    )
                )
            } catch (e: IllegalArgumentException) {
                e.printStackTrace()
            }
        }
        if (style.primaryTextSize != 0f) {
            builtTemplateStyle.withPrimaryTextSize(style.primaryTextSize)
        }
        if (style.primaryTypefaceColor != null) {
            try {
                builtTemplateStyle.withPrimaryTextTypefaceColor(
                    Color.parseColor(
                        style.primaryTypefaceColor!!
                    )
                )
            } catch (e: IllegalArgumentException) {
                e.printStackTrace()
            }
        }
        if (style.primaryBackgroundColor != null) {
            try {
                builtTemplateStyle.withPrimaryTextBackgroundColor(
                    ColorDrawable(
                        Color.parseColor(
                            style.primaryBackgroundColor!!
                        )
                    )
                )
            } catch (e: IllegalArgumentException) {
                e.printStackTrace()
            }
        }
        if (style.secondaryTextSize != 0f) {
            builtTemplateStyle.withSecondaryTextSize(style.secondaryTextSize)
        }
        if (style.secondaryTypefaceColor != null) {
            try {
                builtTemplateStyle.withSecondaryTextTypefaceColor(
                    Color.parseColor(
                        style.secondaryTypefaceColor!!
                    )
                )
            } catch (e: IllegalArgumentException) {
                e.printStackTrace()
            }
        }
        if (style.secondaryBackgroundColor != null) {
            try {
                builtTemplateStyle.withSecondaryTextBackgroundColor(
                    ColorDrawable(
                        Color.parseColor(
                            style.secondaryBackgroundColor!!
                        )
                    )
                )
            } catch (e: IllegalArgumentException) {
                e.printStackTrace()
            }
        }
        if (style.tertiaryTextSize != 0f) {
            builtTemplateStyle.withTertiaryTextSize(style.tertiaryTextSize)
        }
        if (style.tertiaryTypefaceColor != null) {
            try {
                builtTemplateStyle.withTertiaryTextTypefaceColor(
                    Color.parseColor(
                        style.tertiaryTypefaceColor!!
                    )
                )
            } catch (e: IllegalArgumentException) {
                e.printStackTrace()
            }
        }
        if (style.tertiaryBackgroundColor != null) {
            try {
                builtTemplateStyle.withTertiaryTextBackgroundColor(
                    ColorDrawable(
                        Color.parseColor(
                            style.tertiaryBackgroundColor!!
                        )
                    )
                )
            } catch (e: IllegalArgumentException) {
                e.printStackTrace()
            }
        }
        // The main background is the only style with a color but no size.
        if (style.mainBackgroundColor != null) {
            try {
                builtTemplateStyle.withMainBackgroundColor(
                    ColorDrawable(
                        Color.parseColor(
                            style.mainBackgroundColor!!
                        )
                    )
                )
            } catch (e: IllegalArgumentException) {
                e.printStackTrace()
            }
        }
        return builtTemplateStyle.build()
    }

    private fun onDestroyBannerAdEvent(adUnitId: String) {
        // Destruction touches attached views, so it runs on the UI thread. No event is sent back
        // in either case.
        activity?.runOnUiThread { doDestroyBannerAd(adUnitId) }
    }

    private fun doDestroyBannerAd(adUnitId: String) {
        // The container is detached from the host before the AdView is destroyed. An unknown id
        // leaves both maps untouched.
        bannerContainers[adUnitId]?.let {
            val adContainer = (activity as CocosActivity).surfaceView.parent as ViewGroup
            adContainer.removeView(it)
            bannerContainers.remove(adUnitId)
        }
        bannerAds[adUnitId]?.let {
            it.destroy()
            bannerAds.remove(adUnitId)
        }
    }

    /**
     * These wrappers delegate to loadInterstitialAd and showInterstitialAd, which post the work to
     * the UI thread themselves.
     */
    private fun onLoadInterstitialAdEvent(adUnitId: String) {
        loadInterstitialAd(adUnitId)
    }

    private fun onShowInterstitialAdEvent(adUnitId: String) {
        showInterstitialAd(adUnitId)
    }

    private fun onDestroyInterstitialAdEvent(adUnitId: String) {
        activity?.runOnUiThread { doDestroyInterstitialAd(adUnitId) }
    }

    private fun doDestroyInterstitialAd(adUnitId: String) {
        // If this id is the one waiting for the delayed show, the runnable is cancelled and the
        // loading overlay hidden, so a destroyed ad does not pop up later.
        if (adUnitId == pendingAdUnitId) {
            pendingAdUnitId = null
            loadingView?.visibility = View.GONE
            handler.removeCallbacks(showPendingInterstitialAdRunnable)
        }
        // Only the map entry is dropped; removing an unknown id is a no-op.
        interstitialAds.remove(adUnitId)
    }

    private fun onLoadRewardedAdEvent(adUnitId: String) {
        loadRewardedAd(adUnitId)
    }

    private fun onShowRewardedAdEvent(adUnitId: String) {
        showRewardedAd(adUnitId)
    }

    private fun onDestroyRewardedAdEvent(adUnitId: String) {
        activity?.runOnUiThread { doDestroyRewardedAd(adUnitId) }
    }

    private fun doDestroyRewardedAd(adUnitId: String) {
        // Only the stored ad is dropped. A rewarded show is not delayed, so there is no pending
        // state to cancel.
        rewardedAds.remove(adUnitId)
    }

    private fun onShowBannerAdEvent(adUnitId: String) {
        activity?.runOnUiThread { doShowBannerAd(adUnitId) }
    }

    private fun doShowBannerAd(adUnitId: String) {
        // adShowSuccess is dispatched as soon as the container is made visible, whether or not the
        // banner has finished loading. Code 2 with "Ad is not exist." is the same missing-ad error
        // used by every show handler.
        if (bannerContainers[adUnitId] != null) {
            bannerContainers[adUnitId]?.visibility = View.VISIBLE
            jsbBridge.dispatchEventToScript(
                "_iwiAdsAbility.adShowSuccess", adUnitId
            )
        } else {
            jsbBridge.dispatchEventToScript(
                "_iwiAdsAbility.adShowError", json!!.encodeToString(AdErrorEvent(adUnitId,2, "Ad is not exist."))
            )
        }
    }

    private fun onHideBannerAdEvent(adUnitId: String) {
        activity?.runOnUiThread { doHideBannerAd(adUnitId) }
    }

    private fun doHideBannerAd(adUnitId: String) {
        // Hiding an unknown id does nothing, and no event is sent either way.
        bannerContainers[adUnitId]?.visibility = View.GONE
    }

    private fun loadInterstitialAd(adUnitId: String) {
        activity?.runOnUiThread { doLoadInterstitialAd(adUnitId) }
    }

    /**
     * On success the ad replaces any earlier one for this id before adLoad is sent. On failure any
     * earlier ad for the id is removed, so after a failed reload a show reports the missing-ad
     * error.
     */
    private fun doLoadInterstitialAd(adUnitId: String) {
        try {
            val request = AdRequest.Builder().build()
            InterstitialAd.load(
                activity!!,
                adUnitId,
                request,
                object : InterstitialAdLoadCallback() {
                    override fun onAdLoaded(interstitialAd: InterstitialAd) {
                        interstitialAds[adUnitId] = interstitialAd
                        jsbBridge.dispatchEventToScript(
                            "_iwiAdsAbility.adLoad",
                            adUnitId
                        )
                    }

                    override fun onAdFailedToLoad(adError: LoadAdError) {
                        interstitialAds.remove(adUnitId)
                        jsbBridge.dispatchEventToScript(
                            "_iwiAdsAbility.adError",
                            json!!.encodeToString(AdErrorEvent(adUnitId, adError.code, adError.message))
                        )
                    }
                })
        } catch (e: Exception) {
            // Exceptions while starting the load are only printed; no adError reaches the script.
            e.printStackTrace()
        }
    }

    private fun showInterstitialAd(adUnitId: String) {
        activity?.runOnUiThread { doShowInterstitialAd(adUnitId) }
    }

    private fun doShowInterstitialAd(adUnitId: String) {
        // A loaded ad is not shown at once. The loading overlay appears, the id is remembered, and
        // the real show runs 3000 ms later on the main handler.
        if (interstitialAds[adUnitId] != null) {
            // The overlay is inflated and attached to the host only on the first show, then reused
            // afterwards.
            if (loadingView == null) {
                val cocosActivity = activity as CocosActivity
                val adsContainer = cocosActivity.surfaceView.parent as ViewGroup
                loadingView = activity!!.layoutInflater.inflate(
                    AdLayouts.loadingView,
                    adsContainer,
                    false
                )
                adsContainer.addView(loadingView)
            }
            loadingView?.visibility = View.VISIBLE
            pendingAdUnitId = adUnitId
            // If show is called again before the delay ends, pendingAdUnitId holds the latest id.
            // The first runnable to fire shows that ad and clears the id, so a later one finds
            // nothing and only hides the overlay.
            handler.postDelayed(showPendingInterstitialAdRunnable, 3000)
        } else {
            jsbBridge.dispatchEventToScript(
                "_iwiAdsAbility.adShowError",
                json!!.encodeToString(AdErrorEvent(adUnitId,2, "Ad is not exist."))
            )
        }
    }

    /**
     * A single Runnable instance lets doDestroyInterstitialAd cancel the pending show by identity
     * through removeCallbacks.
     */
    private val showPendingInterstitialAdRunnable = Runnable { showPendingInterstitialAd() }

    private fun showPendingInterstitialAd() {
        // The overlay is hidden first, so it goes away even when no ad is found for the pending
        // id.
        loadingView?.visibility = View.GONE
        // The callback is set before show() so the script gets adShowSuccess, adShowError or
        // adClose for this show. These events use the ad unit id reported by the SDK ad object.
        interstitialAds[pendingAdUnitId]?.let { interstitialAd ->
            interstitialAd.fullScreenContentCallback = object : FullScreenContentCallback() {
                override fun onAdDismissedFullScreenContent() {
                    jsbBridge.dispatchEventToScript(
                        "_iwiAdsAbility.adClose",
                        interstitialAd.adUnitId
                    )
                }

                override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                    jsbBridge.dispatchEventToScript(
                        "_iwiAdsAbility.adShowError",
                        json!!.encodeToString(AdErrorEvent(interstitialAd.adUnitId, adError.code, adError.message))
                    )
                }

                override fun onAdShowedFullScreenContent() {
                    jsbBridge.dispatchEventToScript(
                        "_iwiAdsAbility.adShowSuccess",
                        interstitialAd.adUnitId
                    )
                }
            }
            interstitialAd.show(activity!!)
            // Cleared after show() is called, so a later destroy of the same id no longer matches
            // the pending one.
            pendingAdUnitId = null
        }
    }

    private fun loadRewardedAd(adUnitId: String) {
        activity?.runOnUiThread { doLoadRewardedAd(adUnitId) }
    }

    /**
     * Same load contract as interstitials: success stores the ad and sends adLoad, while failure
     * removes any stored ad for the id and sends adError.
     */
    private fun doLoadRewardedAd(adUnitId: String) {
        try {
            val request = AdRequest.Builder().build()
            RewardedAd.load(activity!!, adUnitId, request, object : RewardedAdLoadCallback() {
                override fun onAdLoaded(ad: RewardedAd) {
                    rewardedAds[adUnitId] = ad
                    jsbBridge.dispatchEventToScript(
                        "_iwiAdsAbility.adLoad",
                        adUnitId
                    )
                }

                override fun onAdFailedToLoad(adError: LoadAdError) {
                    rewardedAds.remove(adUnitId)
                    jsbBridge.dispatchEventToScript(
                        "_iwiAdsAbility.adError",
                        json!!.encodeToString(AdErrorEvent(adUnitId, adError.code, adError.message))
                    )
                }
            })
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun showRewardedAd(adUnitId: String) {
        activity?.runOnUiThread { doShowRewardedAd(adUnitId) }
    }

    private fun doShowRewardedAd(adUnitId: String) {
        // Rewarded ads are shown immediately, without the loading overlay or delay. Every event
        // from this show carries the requested adUnitId.
        if (rewardedAds[adUnitId] != null) {
            rewardedAds[adUnitId]?.fullScreenContentCallback =
                object : FullScreenContentCallback() {
                    override fun onAdDismissedFullScreenContent() {
                        jsbBridge.dispatchEventToScript(
                            "_iwiAdsAbility.adClose",
                            adUnitId
                        )
                    }

                    override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                        jsbBridge.dispatchEventToScript(
                            "_iwiAdsAbility.adShowError",
                            json!!.encodeToString(
                                AdErrorEvent(
                                    adUnitId,
                                    adError.code, adError.message
                                )
                            )
                        )
                    }

                    override fun onAdShowedFullScreenContent() {
                        jsbBridge.dispatchEventToScript(
                            "_iwiAdsAbility.adShowSuccess",
                            adUnitId
                        )
                    }
                }
            // The reward listener passed to show() is what produces adEarnedReward. It fires
            // independently of the close and show callbacks set above.
            rewardedAds[adUnitId]?.show(activity!!) { rewardItem ->
                onRewardEarned(
                    adUnitId,
                    rewardItem
                )
            }
        } else {
            jsbBridge.dispatchEventToScript(
                "_iwiAdsAbility.adShowError",
                json!!.encodeToString(AdErrorEvent(adUnitId,2, "Ad is not exist."))
            )
        }
    }

    /**
     * Sends the SDK's reward amount and type to the script as a JSON RewardEvent.
     */
    private fun onRewardEarned(adUnitId: String, rewardItem: RewardItem) {
        jsbBridge.dispatchEventToScript(
            "_iwiAdsAbility.adEarnedReward",
            json!!.encodeToString(
                RewardEvent(
                    adUnitId,
                    rewardItem.amount, rewardItem.type
                )
            )
        )
    }

    private fun onShowCustomAdEvent(adUnitId: String) {
        activity?.runOnUiThread { doShowCustomAd(adUnitId) }
    }

    /**
     * Both paths end in a single dispatch. Success is reported as soon as the view is made
     * visible.
     */
    private fun doShowCustomAd(adUnitId: String) {
        val eventName: String
        val eventData: String
        if (customAdViews[adUnitId] != null) {
            customAdViews[adUnitId]?.visibility = View.VISIBLE
            eventName = "_iwiAdsAbility.adShowSuccess"
            eventData = adUnitId

        } else {
            eventName = "_iwiAdsAbility.adShowError"
            eventData = json!!.encodeToString(AdErrorEvent(adUnitId,2, "Ad is not exist."))
        }
        jsbBridge.dispatchEventToScript(eventName, eventData)
    }

    private fun onHideCustomAdEvent(adUnitId: String) {
        activity?.runOnUiThread { doHideCustomAd(adUnitId) }
    }

    private fun doHideCustomAd(adUnitId: String) {
        // Unknown ids are ignored, and no event is sent back.
        customAdViews[adUnitId]?.visibility = View.GONE
    }

    private fun onDestroyCustomAdEvent(adUnitId: String) {
        activity?.runOnUiThread { doDestroyCustomAd(adUnitId) }
    }

    private fun doDestroyCustomAd(adUnitId: String) {
        // The template view is detached from the host before its native ad is destroyed. An
        // unknown id changes nothing and sends no event.
        customAdViews[adUnitId]?.let {
            val adsContainer = (activity as CocosActivity).surfaceView.parent as ViewGroup
            adsContainer.removeView(it)
            customAdViews.remove(adUnitId)
        }
        nativeAds[adUnitId]?.let {
            it.destroy()
            nativeAds.remove(adUnitId)
        }
    }
}
