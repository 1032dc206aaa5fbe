/*
 * Loads one native ad at a time from either Google AdMob or Facebook Audience Network and passes
 * usable ads to registered listeners. attachAdsModel must run first: it picks the network, stores
 * both placement ids and, for Google, builds the AdLoader. prefetchAd then registers a listener
 * and starts fetchAd, which takes lockFetch so fetches do not overlap; every load result callback
 * releases it. On failure the fetcher falls back to the other network, and the networks keep
 * taking turns while the shared failure counter stays below six. Any loaded ad resets that
 * counter.
 */
package com.clockbyte.admobadapter

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.text.TextUtils
import com.facebook.ads.AdError
import com.facebook.ads.NativeAdBase
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.VideoOptions
import com.google.android.gms.ads.formats.NativeAdOptions
import com.google.android.gms.ads.formats.UnifiedNativeAd
import com.sollavo.core.models.AdsModel
import com.sollavo.core.ui.ads.AdsManager
import com.sollavo.core.utils.Logger
import java.lang.ref.WeakReference
import java.util.concurrent.atomic.AtomicBoolean

/**
 * The context is held weakly, so once it is collected fetchAd only counts a failure and loads
 * nothing.
 */
class AdmobFetcherV2(context: Context?) {
    private val TAG = AdmobFetcherV2::class.java.simpleName
    /**
     * A set, so a listener added again through repeated prefetchAd calls is still notified only
     * once per event.
     */
    private val mAdNativeListeners: MutableSet<AdmobListener> = HashSet()
    private var mContext: WeakReference<Context?> = WeakReference(context)
    /**
     * Shared by both networks. Each failure adds one and each loaded ad resets it to zero;
     * fallback stops once it reaches six. For example, Google fails (1), Facebook fails (2), and
     * so on until the sixth failure triggers no further load.
     */
    private var mFetchFailCount = 0



    var testDeviceId: String? = null
    /**
     * Starts false, so the first fetchAd call proceeds.
     */
    var lockFetch = AtomicBoolean()
    /**
     * Reused only while it is neither loaded nor invalidated; otherwise loadFacebookAd builds a
     * fresh instance.
     */
    private var facebookAdLoader: com.facebook.ads.NativeAd? = null
    private var facebookDefaultAd: String? = null
    private lateinit var adLoader: AdLoader
    private lateinit var loadAdConfig: NativeAdBase.NativeLoadAdConfig
    /**
     * Chooses which network fetchAd tries first.
     */
    private var isGoogleAd: Boolean = false
    /**
     * Set when a Google load fails and cleared only when a Google ad arrives. While set, Facebook
     * loads use facebookDefaultAd.
     */
    private var googleAdFailed: Boolean = false

    private var admobReleaseUnitId: String? = null

    /**
     * Only com.facebook.ads.NativeAd instances can pass; any other Ad subtype is rejected.
     */
    private fun canUseThisFacebookAd(adNative: com.facebook.ads.Ad): Boolean {
        var canUse = false
        if (adNative is com.facebook.ads.NativeAd) {
            val title = adNative.adHeadline
            val body = adNative.adBodyText
            // The ad is usable only when both headline and body text are non-empty; the icon does
            // not affect the result.
            canUse = !TextUtils.isEmpty(title) && !TextUtils.isEmpty(body)
        }

        return canUse
    }

    /**
     * Applies the same headline and body rule as the Facebook check; a null ad is rejected.
     */
    private fun canUseThisGoogleAd(adNative: com.google.android.gms.ads.formats.UnifiedNativeAd?): Boolean {
        var canUse = false
        if (adNative != null) {
            val title = adNative.headline
            val body = adNative.body
            canUse = !TextUtils.isEmpty(title) && !TextUtils.isEmpty(body)
        }

        return canUse
    }

    /**
     * The checks run in order: ad ids, then context, then the lock. A skipped fetch therefore
     * never leaves lockFetch set.
     */
    @Synchronized
    private fun fetchAd() {
        if (isAdExists()) {
            if (mContext.get() != null) {
                Logger.logD("$TAG: Fetching Ad now")
                // getAndSet(true) lets only one fetch run at a time. The lock is cleared on every
                // fetched ad, usable or not, and on a failure callback.
                if (lockFetch.getAndSet(true))
                    return
                if (isGoogleAd) {
                    loadSingleGoogleAd()
                } else {
                    // Facebook loads always start on the main thread, either directly or by
                    // posting message 1 to facebookHandler.
                    val mainLooper = Looper.getMainLooper()
                    if (mainLooper.thread == Thread.currentThread()) {
                        loadFacebookAd()
                    } else {
                        facebookHandler.obtainMessage(1).sendToTarget()
                    }
                }
            } else {
                mFetchFailCount++
                Logger.logD("$TAG: Context is null, not fetching Ad")
            }
        } else {
            Logger.logD("$TAG: Ad doesn't exists. Skip ad request")
        }
    }

    @Synchronized
    private fun getAdRequest(): AdRequest {
        return AdRequest.Builder().build()
    }

    /**
     * Releases the lock, counts the failure and reports a Google failure. It then falls back to
     * the Facebook default placement if one exists. With the counter at 5, this call raises it to
     * 6 and no Facebook load follows.
     */
    private fun googleAdFailed() {
        lockFetch.set(false)
        mFetchFailCount++
        notifyLoadAdFailed(true)
        if (!TextUtils.isEmpty(facebookDefaultAd)) {
            googleAdFailed = true
            if (mFetchFailCount < 6) {
                loadFacebookAd()
            }
        } else notifyLoadAdFailed(false) // no Facebook fallback: both networks count as failed
    }

    private fun loadFacebookAd() {
        // Rebuilding here also rebuilds loadAdConfig, so the config always belongs to the current
        // NativeAd instance.
        if (facebookAdLoader == null || facebookAdLoader!!.isAdLoaded || facebookAdLoader!!.isAdInvalidated) {
            registerFacebookAd()
            Logger.logD("$TAG: Init facebook Ad")
        }
        Logger.logD("$TAG: Load facebook Ad")
        try {
            facebookAdLoader!!.loadAd(loadAdConfig)
        } catch (e: Exception) {

            // The exception is only logged; no listener is told.
            Logger.logE("$TAG: Cannot load the facebook Ad", e)
        }

    }

    private fun loadSingleGoogleAd() {
        Logger.logD("$TAG: Load Single google ad")
        // The Facebook network builds no Google loader: that counts as a Google failure.
        if (::adLoader.isInitialized) adLoader.loadAd(getAdRequest()) else googleAdFailed()
    }

    /**
     * Listeners are called in HashSet iteration order, which is unspecified.
     */
    private fun notifyFacebookAdFetched(ad: com.facebook.ads.Ad) {
        for (listener in mAdNativeListeners) {
            listener.onFacebookAdFetched(ad)
        }
    }

    private fun notifyGoogleAdFetched(ad: com.google.android.gms.ads.formats.UnifiedNativeAd) {
        for (listener in mAdNativeListeners) {
            listener.onGoogleAdFetched(ad)
        }
    }

    private fun notifyLoadAdFailed(isGoogle: Boolean) {
        for (listener in mAdNativeListeners) {
            listener.onLoadAdFailed(isGoogle)
        }
    }

    @Synchronized
    private fun onFacebookAdFetched(adNative: com.facebook.ads.Ad) {
        lockFetch.set(false)
        // An unusable ad reaches no listener and is not reported as a failure either.
        if (canUseThisFacebookAd(adNative)) {
            Logger.logD("$TAG: Facebook onAdFetched")
            notifyFacebookAdFetched(adNative)
        }
    }

    @Synchronized
    private fun onGoogleAdFetched(adNative: UnifiedNativeAd) {
        lockFetch.set(false)
        if (canUseThisGoogleAd(adNative)) {
            Logger.logD("$TAG: Google onAdFetched")
            notifyGoogleAdFetched(adNative)
        }
    }

    @Synchronized
    private fun registerFacebookAd() {
        // When Google has failed, the Facebook placement is facebookDefaultAd. Otherwise
        // admobReleaseUnitId is used, with facebookDefaultAd when it is empty.
        val ads = if (googleAdFailed)
            facebookDefaultAd
        else
            if (TextUtils.isEmpty(admobReleaseUnitId))
                facebookDefaultAd
            else
                admobReleaseUnitId

        facebookAdLoader = com.facebook.ads.NativeAd(mContext.get(), ads)



        val nativeAdListener = object : com.facebook.ads.NativeAdListener {
            override fun onAdClicked(ad: com.facebook.ads.Ad) {
                Logger.logD("$TAG: Facebook onAdClicked")
            }

            override fun onAdLoaded(ad: com.facebook.ads.Ad) {
                Logger.logD("$TAG: Facebook onAdLoaded")
                // googleAdFailed is left as it is, so later Facebook loads keep the default
                // placement until a Google ad succeeds.
                mFetchFailCount = 0
                onFacebookAdFetched(ad)
            }

            // The Facebook failure is reported with isGoogle false; Google is tried next while the
            // counter is below six.
            override fun onError(ad: com.facebook.ads.Ad, adError: AdError) {
                Logger.logD("$TAG: Facebook onAdFailedToLoad " + adError.errorMessage)
                lockFetch.set(false)
                mFetchFailCount++
                notifyLoadAdFailed(false)
                if (mFetchFailCount < 6) {
                    loadSingleGoogleAd()
                }
            }

            override fun onLoggingImpression(ad: com.facebook.ads.Ad) {
                Logger.logD("$TAG: Facebook onLoggingImpression")
            }

            override fun onMediaDownloaded(ad: com.facebook.ads.Ad) {
                Logger.logD("$TAG: Facebook onMediaDownloaded")
            }

        }

        // Ties nativeAdListener to this loader; loadFacebookAd passes this config to loadAd.
        loadAdConfig = facebookAdLoader!!.buildLoadAdConfig().withAdListener(nativeAdListener).build()
    }

    @Synchronized
    private fun setupGoogleAds() {
        // adLoader is only initialised for the Google network. Without it, loadSingleGoogleAd
        // counts the load as a Google failure.
        if (isGoogleAd) {
            // A null or empty unit id is passed to the builder as an empty string.
            val adUnitId = if (TextUtils.isEmpty(admobReleaseUnitId)) "" else admobReleaseUnitId!!

            val videoOptions = VideoOptions.Builder()
                    .setStartMuted(true)
                    .build()

            adLoader = AdLoader.Builder(mContext.get(), adUnitId)
                    .forUnifiedNativeAd { unifiedNativeAd ->
                        googleAdFailed = false
                        // A Google ad clears both the fallback flag and the failure counter before
                        // it is checked for use.
                        mFetchFailCount = 0
                        onGoogleAdFetched(unifiedNativeAd)
                    }
                    .withAdListener(object : AdListener() {
                        override fun onAdFailedToLoad(errorCode: Int) {
                            Logger.logD("$TAG: Google onAdFailedToLoad $errorCode")
                            googleAdFailed()

                        }
                    })
                    .withNativeAdOptions(NativeAdOptions.Builder()
                            .setVideoOptions(videoOptions)
                            .build())
                    .build()
        }
    }

    init {
        // Runs once at construction, before any ad model is attached.
        AdsManager.muteMobileAd(true)
    }

    @Synchronized
    fun addListener(listener: AdmobListener) {
        mAdNativeListeners.add(listener)
    }

    fun attachAdsModel(adsModel: AdsModel) {
        // The match is exact and case-sensitive; any other adNetwork value selects Facebook.
        isGoogleAd = TextUtils.equals("adMob", adsModel.adNetwork)
        admobReleaseUnitId = adsModel.advancedNativeAd
        facebookDefaultAd = adsModel.facebookNativeAd
        // Must follow the three assignments, because setupGoogleAds reads isGoogleAd and
        // admobReleaseUnitId.
        setupGoogleAds()
    }

    /**
     * True when at least one of the two placement ids is non-empty.
     */
    fun isAdExists() = admobReleaseUnitId.isNullOrEmpty().not() || facebookDefaultAd.isNullOrEmpty().not()


    @Synchronized
    fun prefetchAd(listener: AdmobListener) {
        Logger.logD("$TAG: fetch ad from prefetchAds() method")
        addListener(listener)
        fetchAd()
    }

    @Synchronized
    fun removeListener(listener: AdmobListener) {
        mAdNativeListeners.remove(listener)
    }

    @Deprecated("")
    fun setGoogleAd(googleAd: Boolean) {
        isGoogleAd = googleAd
    }

    /*Loads the Facebook ad on the main thread when requested from another thread*/
    private val facebookHandler = object : Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
            // Message 1 is the only code handled; other codes are ignored.
            when (msg.what) {
                1 -> loadFacebookAd()
            }
        }
    }

    /**
     * onLoadAdFailed says which network failed. The ad parameters are declared nullable, but the
     * fetcher passes only non-null ads that passed the headline and body check.
     */
    interface AdmobListener {
        fun onFacebookAdFetched(ad: com.facebook.ads.Ad?)

        fun onGoogleAdFetched(ad: com.google.android.gms.ads.formats.UnifiedNativeAd?)

        fun onLoadAdFailed(isGoogle: Boolean)
    }

    companion object {
        private const val MAX_FETCH_ATTEMPT = 3
    }

}
