/*
 * Finds the AdMob interstitial object behind an ad reported through a mediator, picking a path by
 * mediator. For MAX, ADMOST and GRAVITE it searches adObject reflectively for an InterstitialAd.
 * For IRONSOURCE and LEVELPLAY it goes through LevelPlayManager or walks IronSource's internal
 * adapter maps. Any other mediator gets adObject unchanged. The map of ad unit ids to ads found in
 * those internals is stored in sharedExtras and indexed by the mediator zone id, so later lookups
 * return the cached entry. createResult builds the AdCallback from the same params.
 */
package p.haeg.ads

import com.mibefen.sdk.engine.AdSdk
import com.mibefen.sdk.engine.adformat.AdFormat
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.ironsource.mediationsdk.IronSource
import com.ironsource.mediationsdk.adunit.adapter.utility.AdData

class AdMobInterstitialObjectResolver(
    override val adNetworkParams: AdNetworkParams
) : BaseAdapter() {

    /**
     * run makes adObject and mediatorExtraData inside the when refer to adNetworkParams.
     */
    override fun createSource(): Any? = adNetworkParams.run {
        when (mediatorExtraData.mediatorSdk) {
            AdSdk.MAX,
            AdSdk.ADMOST,
            AdSdk.GRAVITE -> createInterstitialAd()

            AdSdk.IRONSOURCE,
            AdSdk.LEVELPLAY -> getAdFromProvider()

            else -> adObject
        }
    }

    override fun createInfo(): Void? = null

    override fun createResult(): AdCallback = AdMobInterstitialResult().create(adNetworkParams)

    /**
     * Serves as the filter passed to LevelPlayManager.resolveAd: an IronSource AdData passes on a
     * zone or auction match, and any other value fails.
     */
    fun isCorrectAdData(adData: Any?): Boolean {
        // Checked before `is AdData`, so a missing IronSource class returns false instead of
        // failing to load.
        if (!ClassAvailability.isAvailable("com.ironsource.mediationsdk.adunit.adapter.utility.AdData")) return false
        return when (adData) {
            is AdData -> adNetworkParams.run {

                // A missing auctionId becomes an empty string, which the auction check treats as
                // no match.
                val ironSourceAuctionId = mediatorExtraData.auctionJson?.optString(
                    "auctionId"
                ) ?: ""

                val configuration = adData.configuration
                // A missing configuration or a non-string zoneId gives null. That null matches
                // only when the mediator's zoneId or placementId is also null.
                val configurationZoneId = configuration?.get("zoneId") as? String

                // The zone id may match either zoneId or placementId. Matching on zone or on
                // auction id is enough.
                val isZoneIdValid =
                    configurationZoneId == mediatorExtraData.zoneId
                            || configurationZoneId == mediatorExtraData.placementId

                val mappingServerData = adData.serverData

                val isAuctionIdValid = ironSourceAuctionId.isNotEmpty()
                        && mappingServerData?.contains(ironSourceAuctionId) == true


                isZoneIdValid || isAuctionIdValid
            }

            else -> false
        }
    }

    /**
     * Walks from the given object to IronSource's per-unit adapters. It finds an AdResult3 within
     * the configured depth, reads its "mAdUnitAdapters" map, takes the INTERSTITIAL entry, then
     * reads that entry's "mAdUnitIdToAd" map up to two levels deep. The result is the cached ad if
     * one exists. Otherwise it is the ad from that map or from the listener map, and null when any
     * step is missing.
     */
    fun findAdInstance(ad: Any?): Any? {
        // A cached ad from an earlier extraction skips all the reflection below.
        sharedExtras?.let {
            val cachedAd = getCachedAd()
            if (cachedAd != null) {
                return cachedAd
            }
        }
        // A null ad returns null without searching, but only after the cache check above.
        ad ?: return null
        // When no config or md is set, the search depth defaults to 8.
        val interstitialMdConfig = getInterstitialConfig()?.levelPlayObject?.md ?: 8
        val resultHolder = AdReflection.findInstance<AdResult3>(
            target = ad, className = "AdMob", requestedMd = interstitialMdConfig
        )
        resultHolder?.let { result ->
            FieldAccessor
                .getFieldValue<Map<*, *>>(result.adapterHolder, "mAdUnitAdapters")
                ?.let { adUnitAdapters ->
                    val interstitialAdUnit =
                        adUnitAdapters[IronSource.AD_UNIT.INTERSTITIAL]
                    // Once an interstitial ad unit is found, this branch always returns. The final
                    // null is reached only when an earlier step finds nothing.
                    interstitialAdUnit?.let { interstitialAd ->
                        FieldAccessor
                            .getFieldValue<Map<*, *>>(
                                target = interstitialAd,
                                fieldName = "mAdUnitIdToAd",
                                depth = 2
                            )?.let {
                                // extractAd also stores this map as sharedExtras, so later calls
                                // hit the cache.
                                if (it.isNotEmpty()) {
                                    extractAd(it)?.let { extracted -> return extracted }
                                }
                            }

                        // Used when mAdUnitIdToAd is absent or empty.
                        return extractListenerAd(interstitialAd)
                    }
                }
        }

        return null
    }

    private fun createInterstitialAd(): Any? {
        // Without the AdMob class, the unwrapped adObject is used as the source.
        if (!ClassAvailability.isAvailable("com.google.android.gms.ads.interstitial.InterstitialAd")) return adNetworkParams.adObject

       // Unlike findAdInstance, which defaults to depth 8, this search uses depth 0 when no AdMob
       // interstitial config is set.
       return AdReflection.findInstance(
            AdObjectKey.ADMOB_INTERSTITIAL_OBJECT,
            InterstitialAd::class.java,
            adNetworkParams.adObject,
            getInterstitialConfig()?.admobObject?.md ?: 0
        )
    }

    private fun getInterstitialConfig(): InterstitialWrapper? {
        return AdManager.getInstance()
            .getConfig(AdSdk.ADMOB, AdFormat.INTERSTITIAL) as? InterstitialWrapper
    }

    /**
     * Reads the listener map the same way as mAdUnitIdToAd. This map also becomes sharedExtras
     * through extractAd.
     */
    private fun extractListenerAd(ad: Any?): Any? {
        return FieldAccessor
            .getFieldValue<Map<*, *>>(
                target = ad,
                fieldName = "mAdUnitIdToListener",
                depth = 2
            )?.let {
                extractAd(it)
            }
    }

    /**
     * The first true branch wins. LevelPlay mode lets LevelPlayManager pick the ad before the
     * search, a pending request goes to requestAdIfNeeded, and otherwise adObject is searched
     * directly.
     */
    private fun getAdFromProvider(): Any? {
        return when {
            LevelPlayManager.isEnabled() -> findAdInstance(
                LevelPlayManager.getAdFor(adNetworkParams.adObject, AdSdk.ADMOB)
            )
            // On this branch the ad reaches the params through attachAd writing into
            // adNetworkParams, not through the returned value.
            adNetworkParams.shouldRequestAd() -> requestAdIfNeeded()
            else -> findAdInstance(adNetworkParams.adObject)
        }
    }

    /**
     * Resolves only when LevelPlay is ready and the holder is not loaded yet. Otherwise a pending
     * ad is attached only on a zone match.
     */
    private fun requestAdIfNeeded() {
        val agent = adNetworkParams.adObject
        if (LevelPlayManager.shouldHandle(agent) && LevelPlayManager.isReady(agent)) {
            // Comparing with == false also skips a missing holder, because a null adDataHolder
            // gives null, not false.
            if (adNetworkParams.adDataHolder?.isLoaded() == false) {
                LevelPlayManager.resolveAd(agent, ::isCorrectAdData)
                    .also { attachAd(it) }
            }
        } else if (LevelPlayManager.isZoneMatch(agent, adNetworkParams.mediatorExtraData.zoneId)) {
            // getPendingAd may give null, and attachAd then clears both the ready flag and the ad
            // object.
            attachAd(LevelPlayManager.getPendingAd(agent))
        }
    }

    /**
     * The lookup key is the mediator zone id. In LevelPlay mode the value goes through unwrapAd
     * even when it is null.
     */
    private fun getCachedAd(): Any? =
        sharedExtras?.get(adNetworkParams.mediatorExtraData.zoneId)
            .let {
                if (LevelPlayManager.isEnabled()) {
                    LevelPlayManager.unwrapAd(it)
                } else it
            }


    /**
     * Keeps the ready flag and the ad object in step; a null ad clears both.
     */
    private fun attachAd(ad: Any?): Any? {
        return JsonUtils.runCatchingSafe {
            if (ad != null) {
                adNetworkParams.setReady(true)
                adNetworkParams.setAdObject(ad)
            } else {
                adNetworkParams.setReady(false)
                adNetworkParams.setAdObject(null)
            }
        }
    }

    private fun extractAd(adUnitIds: Map<*, *>): Any? {
        @Suppress("UNCHECKED_CAST")
        sharedExtras = adUnitIds as? Map<String, Any?>
        return getCachedAd() ?: adNetworkParams.adObject
    }
}
