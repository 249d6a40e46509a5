/*
 * Wraps an Amazon APS banner, whose adapter listener is an AppLovin MAX listener, so it can be
 * reported as an HTML banner. Container, unit id, placement, size and network come from the
 * mediator data. The bid id comes from the ApsAdView given to onAdLoaded. The creative id is then
 * found by reflecting from adObject to the MAX adapter listener and scanning its ApsAd objects for
 * one with that bid id. When nothing is found, a DynamicPoller on the given coroutine scope
 * retries and stores the crid once it resolves; destroy stops the poller. getCrid tries the cached
 * crid first, then the DTBAdResponse crid, then the reflective lookup.
 */
package p.haeg.ads

import android.view.ViewGroup
import com.amazon.aps.ads.ApsAd
import com.amazon.aps.ads.ApsAdView
import com.amazon.device.ads.DTBAdResponse
import com.mibefen.sdk.engine.AdSdk
import com.mibefen.sdk.engine.adformat.AdFormat
import com.applovin.mediation.adapter.listeners.MaxAdViewAdapterListener
import kotlinx.coroutines.CoroutineScope

internal class AmazonBannerAdWrapper(
    private val mediatorData: AdData2?,
    private val adObject: Any?,
    adContext: AdContext?,
    private val adNetworkCoroutineScope: CoroutineScope,
    private val bannerConfig: BannerAdUnitConfig
) : BaseNativeAdapter(null, adContext) {

    /**
     * Created only when the first lookup fails; destroy stops it and clears it.
     */
    private var cridPoller: DynamicPoller<String>? = null
    /**
     * Written by onAdLoaded and later by the poller callback, so getCrid can return a different
     * value after polling succeeds.
     */
    private var crid: String = ""
    /**
     * Null until onAdLoaded sees an ApsAdView. resolveCrid compares each ad's bid id against it,
     * so a null here matches only ads whose bid id is also null.
     */
    private var currentBidId: String? = null

    override val adSdk: AdSdk
        get() = AdSdk.AMAZON

    override val adType: AdContentType
        get() = AdContentType.HTML

    override val adContainer: ViewGroup?
        get() = mediatorData?.container as? ViewGroup

    override val adUnitId: String
        get() = mediatorData?.adUnitId ?: ""

    override val bidId: String?
        get() = currentBidId

    override fun getCrid(sourceObject: Any?): String {

        // A non-empty crid is cached here by onAdLoaded, so it is returned without another lookup.
        if (!isNullOrEmpty(crid)) {
            return crid
        }

        // DTBAdResponse may be missing at runtime; checking first avoids a class-loading failure
        // and yields "" instead.
        return if (ClassAvailability.isAvailable("com.amazon.device.ads.DTBAdResponse")) {
            // as? gives null for any other adObject type, which skips straight to resolveCrid.
            val response = adObject as? DTBAdResponse

            // When the response carries no crid, fall back to the reflective lookup; null from
            // either gives "".
            response?.crid ?: resolveCrid() ?: ""
        } else {
            ""
        }
    }

    override fun onAdLoaded(callback: Any?) {
        if (ClassAvailability.isAvailable("com.amazon.aps.ads.ApsAdView")) {
            // A callback that is not an ApsAdView sets currentBidId to null before the lookup
            // runs.
            val apsAdView = callback as? ApsAdView
            currentBidId = apsAdView?.bidId
            // The result is "" when the crid cannot be resolved at once; polling then continues in
            // the background.
            crid = fetchCridWithDelay()
        }
    }

    override val placement: String?
        get() = mediatorData?.placement

    override val adSize: AdSizeInfo
        get() = mediatorData?.getSafeAdSize(AdFormat.BANNER) ?: AdSizeInfo(AdFormat.BANNER)

    override val network: AdSdk
        get() = mediatorData?.adNetwork ?: AdSdk.NONE

    override val nativeAd: Nothing?
        get() = null

    override fun refresh() {}

    override fun destroy() {
        super.destroy()
        mediatorData?.clear()

        // Stop the poller so resolveCrid is not called again after the adapter is destroyed.
        cridPoller?.stopWatching()
        cridPoller = null
    }

    override fun isEmptyAd(adResult: AdResult2?): Boolean {
        // A missing result or a null crid counts as empty, as does an empty crid.
        return adResult?.crid?.let { isNullOrEmpty(it) } ?: true
    }

    /**
     * Returns "" when the required classes are absent, and null when the listener or a matching
     * crid is not found. fetchCridWithDelay polls only on null, so the two must stay distinct.
     */
    private fun resolveCrid(): String? {
        if (!ClassAvailability.isPresent("com.applovin.mediation.adapter.listeners.MaxAdViewAdapterListener"))
            return ""
        if (!ClassAvailability.isAvailable("com.amazon.aps.ads.ApsAd"))
            return ""

        var foundCrid = ""
        // The listener is searched within adViewConfig.md levels of adObject, and the ApsAd
        // objects within apsAdCrid.md levels of the listener.
        val adapterListener = AdReflection.findObject<MaxAdViewAdapterListener>(
            AdObjectKey.AMAZON_MAX_BANNER_MRAID_VIEW_ADAPTER_LISTENER,
            MaxAdViewAdapterListener::class.java,
            adObject,
            bannerConfig.adViewConfig.md
        )
        if (adapterListener == null)
            return null

        val apsAds = AdReflection.findAllOfType<ApsAd>(
            ApsAd::class.java,
            adapterListener,
            bannerConfig.apsAdCrid.md
        )
        // Take the creative id of the ad whose bid id matches the loaded view
        apsAds?.forEach { ad ->
            runCatching {
                // Only ads whose bid id equals the loaded view's bid id count; if several match,
                // the last one wins. runCatching means a failing ad is skipped without stopping
                // the loop. The Boolean result is discarded.
                if (ad.bidId == currentBidId) {
                    foundCrid = ad.crid
                    isNullOrEmpty(foundCrid)
                } else {
                    false
                }
            }
        }
        // An empty crid is reported as not found, so the caller may poll.
        if (isNullOrEmpty(foundCrid))
            return null
        return foundCrid
    }

    override fun getFallbackCridProviders(): Nothing? {
        return null
    }

    override fun getExtraData(): Nothing? {
        return null
    }

    // Polls for the creative id when it cannot be resolved right away
    private fun fetchCridWithDelay(): String {
        // This first lookup runs synchronously. onAdLoaded therefore gets the found crid, "" when
        // classes are missing, or "" while polling goes on.
        val result = resolveCrid()

        // Polling starts only when the lookup did not find a crid; a "" result caused by missing
        // classes is returned at once.
        if (result == null) {
            val pollingConfig = bannerConfig.dynamicPollerConfig
            val cfg = PollingConfig(
                initialDelayMS   = pollingConfig.initialDelayMS,
                timeoutMS        = pollingConfig.timeoutMS,
                maxIteration     = pollingConfig.maxIteration,
                delayMultiplier  = pollingConfig.delayMultiplier,
                adNetworkCoroutineScope = adNetworkCoroutineScope,
                name   = "am_mx_dbrg_c_p_k",
                detail = AmazonBannerAdWrapper::class.simpleName
            )

            // The poll task's null result means not found yet. The callback writes crid for any
            // non-null result, which can be "" only when the classes are missing.
            cridPoller = DynamicPoller.factory.create<String>(
                cfg,
                { resolveCrid() },
                { resolved -> resolved?.let { crid = it } }
            )
            // The poller retries resolveCrid using the configured delays, timeout and iteration
            // limit.
            cridPoller?.startWatchdogOnce()

        }
        // A null result becomes "", so callers always get a string.
        return result ?: ""
    }
}
