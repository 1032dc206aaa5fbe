/*
 * Shows one native ad from Google or Facebook inside a FrameLayout. Construction reads the isLarge
 * and optimal height attributes, inflates a Google layout and creates the AdmobFetcherV2.
 * attachAdsModel gives the fetcher its AdsModel and switches to a Facebook layout when needed. The
 * fetch methods throttle prefetchAd calls with this view as listener. The callbacks re-inflate the
 * layout for the network that answered, bind the ad and set the height, which collapses to 0 only
 * once both networks have failed.
 */
package com.sollavo.v2.view

import android.content.Context
import android.text.TextUtils
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.clockbyte.admobadapter.AdViewHelper
import com.clockbyte.admobadapter.AdmobFetcherV2
import com.facebook.ads.Ad
import com.facebook.ads.NativeAd
import com.google.android.gms.ads.formats.UnifiedNativeAd
import com.google.android.gms.ads.formats.UnifiedNativeAdView
import com.sollavo.core.models.AdsModel
import com.sollavo.core.utils.Logger
import com.bralevio.v2.rc.R

class NativeAdView(
        context: Context,
        attrs: AttributeSet?,
        defStyleAttr: Int,
        isLarge: Boolean
) : FrameLayout(context, attrs, defStyleAttr), AdmobFetcherV2.AdmobListener {

    private lateinit var adView: View
    private lateinit var adMobFetcher : AdmobFetcherV2
    /**
     * Wall-clock millis of the last prefetchAd call; starting at 0 makes the first refresh check
     * due.
     */
    private var adRequestTime = 0L
    /**
     * True only while the latest callback delivered a non-null ad; a failure resets it.
     */
    private var adFetched = false
    private var position = 0
    private var adSource = 0
    private var isLarge = true
    var adsModelAttached = false
    /**
     * When false, both fetch methods return without requesting.
     */
    var allowAdRequest = true

    private val TAG = "NativeAdView"

    /**
     * Set true by onLoadAdFailed for the matching network and never cleared in this class;
     * isAdFailed needs both.
     */
    var googleAdfailed = false
    var facebookAdFailed = false
    private var optimalHeight : Int = 0


    constructor(context: Context) : this(context, null, 0, false)

    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0, false)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : this(context, attrs, defStyleAttr, false)

    constructor(context: Context, isLarge: Boolean = false) : this(context, null, 0, isLarge)

    constructor(context: Context, attrs: AttributeSet?, isLarge: Boolean) : this(context, attrs, 0, isLarge)

    init {
        val a = context.obtainStyledAttributes(attrs, R.styleable.NativeAdView, defStyleAttr, 0)
        // A value in XML overrides the isLarge constructor argument, which serves only as the
        // default.
        this.isLarge = a.getBoolean(R.styleable.NativeAdView_isLarge,isLarge)

        optimalHeight = a.getDimensionPixelOffset(R.styleable.NativeAdView_sollavo_ad_optimal_height,context.resources.getDimensionPixelSize( R.dimen.playlist_install_ad_height))
        a.recycle()
        // The fetcher is created during construction, so attachAdsModel and the fetch methods can
        // be called right after it.
        setupAdView()
        configureAdView()
    }


    private fun configureAdView() {
        Logger.logD("$TAG: " + "Setup AdView fetcher")
        adMobFetcher = AdmobFetcherV2(context)
    }

    private fun setupAdView(isGoogle: Boolean = true) {
        Logger.logD("$TAG: " + "Setup ad view. Is Google ad: $isGoogle")
        // Only one ad layout is kept, since each re-inflation replaces the previous child.
        if (childCount > 0) {
            Logger.logD("$TAG: " + "remove previously added views")
            removeAllViews()
        }
        // Picks one of four layouts; for example, isGoogle false with isLarge true gives
        // facebook_ad_view_item_large.
        adSource = when {
            isGoogle -> if (isLarge) R.layout.ad_unified_view_item_large else R.layout.ad_unified_view_item
            else -> if (isLarge) R.layout.facebook_ad_view_item_large else R.layout.facebook_ad_view_item
        }
        // The explicit MATCH_PARENT params set next replace whatever the inflated root declared,
        // so the child fills this view.
        adView = (context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater).inflate(adSource, this, false)
        val params = LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        adView.layoutParams = params
        addView(adView)
    }

    private fun setupViewHeight(isAdSuccess: Boolean = true) {
        Logger.logD("$TAG: " + "Setup view height. Is ad success: $isAdSuccess")
        // Needs existing layout params when a callback arrives. A success with isLarge gives
        // optimalHeight, a success without it gives WRAP_CONTENT, and a failure gives 0.
        this.layoutParams.height = when {
            isAdSuccess -> when (isLarge) {
                true -> optimalHeight
                else -> ViewGroup.LayoutParams.WRAP_CONTENT
            }
            else -> 0
        }
        requestLayout()
    }


    fun attachAdsModel(adsModel: AdsModel) {
        Logger.logD("$TAG: " + "Attach AdsModel")
        adMobFetcher.attachAdsModel(adsModel)
        adsModelAttached = true

        // TextUtils.equals treats a null adNetwork as not equal, so the Google layout stays.
        if (TextUtils.equals(adsModel.adNetwork, "facebook")) {
            Logger.logD("$TAG: " + "It's a facebook ad. Re-setup view with facebook layouts")
            setupAdView(false)
        }
    }

    // Once an ad is fetched, request a new one at most every 30 seconds
    fun fetchAd() {

        if (!allowAdRequest){
            Logger.logD("$TAG: " + "View is invisible to user. No need to request a SINGLE ad")
            return
        }

        // Example: a request at 10000 ms and a call at 35000 ms gives 25000, which is not due.
        // While adFetched is false, though, every call makes a request.
        val isRefreshDue: Boolean = System.currentTimeMillis() - adRequestTime >= 30000

        if (!adFetched || isRefreshDue) {
            Logger.logD("$TAG: " + "Make ad request")
            adMobFetcher.prefetchAd(this@NativeAdView)
            adRequestTime = System.currentTimeMillis()
        }
    }

    fun fetchAdForPosition(position: Int) {

        if (!allowAdRequest){
            Logger.logD("$TAG: " + "View is invisible to user. No need to request an ad for position: $position")
            return
        }
        val isRefreshDue: Boolean = System.currentTimeMillis() - adRequestTime >= 30000

        // Also refetches when the position changes; moving from position 3 to 4 requests at once,
        // even within 30 seconds.
        if (!adFetched || isRefreshDue || this.position != position) {
            Logger.logD("$TAG: " + "Make ad request for position: $position")
            adMobFetcher.prefetchAd(this@NativeAdView)
            adRequestTime = System.currentTimeMillis()
            this.position = position
        } else {
            Logger.logD("$TAG: " + "No need to request an ad, because of one of the reasons: " +
                    "Ad already fetched - $adFetched OR " +
                    "is early - ${!isRefreshDue} OR Same position")
        }
    }

    val isAdAvailable: Boolean
        get() = adMobFetcher.isAdExists()

    val isAdFailed: Boolean
        get() = googleAdfailed && facebookAdFailed

    override fun onFacebookAdFetched(ad: Ad?) {
        // Re-inflating before binding gives the ad a fresh Facebook layout, and the ad is cast to
        // NativeAd for binding.
        setupAdView(false)
        adFetched = ad != null
        AdViewHelper.bindFacebookNativeAdView(adView, ad as NativeAd, isLarge)
        Logger.logD("$TAG: " + "Facebook ad fetched")
        setupViewHeight()
    }

    override fun onGoogleAdFetched(ad: UnifiedNativeAd?) {
        setupAdView(true)
        adFetched = ad != null
        // The Google layout's root is cast to UnifiedNativeAdView, so those layouts must use it as
        // root.
        AdViewHelper.bindUnifiedView(adView as UnifiedNativeAdView, ad, isLarge)
        Logger.logD("$TAG: " + "Google ad fetched")
        setupViewHeight()
    }

    override fun onLoadAdFailed(isGoogle: Boolean) {
        // Clearing adFetched makes the next fetch call request again without waiting 30 seconds.
        adFetched = false
        Logger.logD("$TAG: " + "Failed to fetch ${if (isGoogle) "Google" else "Facebook"} ad")
        if(isGoogle)googleAdfailed = true else facebookAdFailed = true
        // A single failure leaves the height as it was.
        if (googleAdfailed && facebookAdFailed) {
            setupViewHeight(false)

        }
    }

    fun setOptimalHeight(height: Int){
        // Only stored; it applies at the next successful large-ad height setup.
        optimalHeight = height
    }
}
