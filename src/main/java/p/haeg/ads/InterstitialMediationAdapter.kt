/*
 * Finds the interstitial object behind a mediated ad. createSource picks a strategy by mediator
 * SDK: a reflective Ad Manager lookup, an IronSource or LevelPlay search, a reflective Google
 * interstitial lookup, or the raw ad. The IronSource search reads the shared extras first, then
 * walks adapter maps by reflection. extractAd stores each map it reaches as the shared extras, so
 * later lookups by ad unit id find it. LevelPlay results are written back into adNetworkParams
 * through setFoundAd.
 */
package p.haeg.ads

import com.mibefen.sdk.engine.AdSdk
import com.mibefen.sdk.engine.adformat.AdFormat
import com.google.android.gms.ads.admanager.AdManagerInterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.ironsource.mediationsdk.IronSource
import com.ironsource.mediationsdk.adunit.adapter.utility.AdData

class InterstitialMediationAdapter(
    private val adNetworkParams: AdNetworkParams,
) : BaseAdapter() {

    override fun createSource(): Any? {
        // For example, mediatorSdk MAX resolves through getGamInterstitialAd, and an unlisted SDK
        // returns adNetworkParams.getAd() unchanged.
        return when (adNetworkParams.mediatorExtraData.mediatorSdk) {
            AdSdk.MESON -> getGamAd()
            AdSdk.IRONSOURCE, AdSdk.LEVELPLAY -> getIronSourceAd()
            AdSdk.MAX,
            AdSdk.ADMOST,
            AdSdk.GRAVITE -> getGamInterstitialAd()

            else ->
                adNetworkParams.getAd()
        }
    }

    override fun getParams(): AdNetworkParams {
        return adNetworkParams
    }

    override fun createResult(): InterstitialResult {
        return InterstitialResult(adNetworkParams)
    }

    override fun createInfo(): Nothing? {
        return null
    }



    /**
     * Returns the shared-extras entry for adUnitId when one is present. Otherwise it follows the
     * chain: AdMob result, then mAdUnitAdapters, then the INTERSTITIAL entry, then mAdUnitIdToAd.
     * If that map is missing or empty, or yields null, the listener map is tried. Any missing link
     * returns null.
     */
    fun findAdObject(ad: Any?): Any? {
        var target: Any? = getSharedExtras()?.get(adNetworkParams.mediatorExtraData.adUnitId)
        if (target != null) return target

        if (ad != null) {
            // Walks IronSource's internal adapter maps to reach the AdMob interstitial
            val result = AdReflection.findAdResult(ad, "AdMob", 8)
            if (result != null) {
                val factories = result.value.getField<Map<Any?, Any?>>("mAdUnitAdapters")
                if (factories != null) {
                    val interstitialFactory =
                        factories[IronSource.AD_UNIT.INTERSTITIAL]
                    if (interstitialFactory != null) {
                        val adMap =
                            interstitialFactory.getField<Map<String, Any?>>("mAdUnitIdToAd", 2)
                        if (adMap != null && adMap.isNotEmpty()) {
                            val foundAd = extractAd(adMap)
                            if (foundAd != null) return foundAd
                        }
                        target = findListenerAd(interstitialFactory)
                        }
                }
            }
        }

        return target
    }

    fun findListenerAd(interstitialFactory: Any): Any? {
        val adMap =
            interstitialFactory.getField<Map<String, Any?>>("mAdUnitIdToListener", 2) ?: return null
        return extractAd(adMap)
    }

    /**
     * Keeps availability and the stored ad in step. A non-null ad marks the ad available and
     * stores it; null clears both.
     */
    fun setFoundAd(ad: Any?) = runCatchingSafe {
        if (ad != null) {
            adNetworkParams.setAdAvailable(true)
            adNetworkParams.setAd(ad)
        } else {
            adNetworkParams.setAdAvailable(false)
            adNetworkParams.setAd(null)
        }
    }

    /**
     * The map becomes the shared extras, so getCachedAd then looks up adUnitId in it. If that
     * finds nothing, the params ad is returned, so the result is null only when both are null.
     */
    fun extractAd(adMap: Map<*, *>): Any? {
        setSharedExtras(adMap as? Map<String, Any?>)
        return (getCachedAd()) ?: adNetworkParams.getAd()
    }

    /**
     * Accepts only IronSource AdData. It matches when the configuration's zoneId equals either
     * adUnitId or mediationAdUnitId. It also matches when a non-empty auctionId from serverData is
     * contained in the ad's serverData. For example, zoneId "123" with adUnitId "123" matches with
     * no auctionId.
     */
    fun isCorrectAdData(adData: Any?): Boolean {
        if (!ClassAvailability.isClassAvailable("com.ironsource.mediationsdk.adunit.adapter.utility.AdData")) return false
        if (adData !is AdData) return false
        val serverData = adNetworkParams.mediatorExtraData.serverData
        val auctionId = serverData?.optString("auctionId") ?: ""

        val config = adData.configuration
        val zoneId =
            config?.get("zoneId") as? String
        val serverExtras = adData.serverData
        val zoneIdIsTheSame =
            zoneId == adNetworkParams.mediatorExtraData.adUnitId || zoneId == adNetworkParams.mediatorExtraData.mediationAdUnitId
        val auctionIdIsTheSame = auctionId.isNotEmpty() && serverExtras?.contains(auctionId) == true
        return zoneIdIsTheSame || auctionIdIsTheSame
    }


    /**
     * When a LevelPlay ad is present and loaded, a missing or empty data holder leaves params
     * untouched. Otherwise the ad passing isCorrectAdData is stored, or params are cleared if none
     * passes. If the ad is not present and loaded, a ready ad for adUnitId is stored.
     */
    private fun handleLevelPlay() {
        if (LevelPlayAdHelper.hasLevelPlayAd(adNetworkParams.getAd()) && LevelPlayAdHelper.isLevelPlayLoaded(
                adNetworkParams.getAd()
            )
        ) {
            val adHolder = adNetworkParams.getAdDataHolder()
            if (adHolder == null || adHolder.isEmpty() == true) {
                return
            } else {
                val ad = LevelPlayAdHelper.findAdWithFilter(adNetworkParams.getAd()) {
                    isCorrectAdData(it)
                }
                setFoundAd(ad)
            }
        } else if (LevelPlayAdHelper.isAdReady(
                adNetworkParams.getAd(),
                adNetworkParams.mediatorExtraData.adUnitId
            )
        ) {

            setFoundAd(LevelPlayAdHelper.getAdFromLevelPlay(adNetworkParams.getAd()))
        }


    }

    /**
     * Both branches read the shared extras by adUnitId; with LevelPlay enabled the entry is
     * unwrapped through getLevelPlayAd.
     */
    private fun getCachedAd(): Any? {
        return if (LevelPlayAdHelper.isLevelPlayEnabled()) {
            val adObject =
                getSharedExtras()?.get(adNetworkParams.mediatorExtraData.adUnitId)
            LevelPlayAdHelper.getLevelPlayAd(adObject)
        } else {
            getSharedExtras()?.get(adNetworkParams.mediatorExtraData.adUnitId)
        }
    }

    fun getGamAd(): Any? {
        return if (ClassAvailability.isClassAvailable("com.google.android.gms.ads.admanager.AdManagerInterstitialAd")) {
            AdReflection.getAdObject(
                field = AdManagerInterstitialAd::class.java,
                target = adNetworkParams.getAd(),
                depth = 3
            )
        } else {
            null
        }
    }

    fun getIronSourceAd(): Any? {
        return if (LevelPlayAdHelper.isLevelPlayEnabled()) {
            findAdObject(
                LevelPlayAdHelper.getAdForSdk(
                    adNetworkParams.getAd(),
                    AdSdk.ADMOB
                )
            )

        } else {
            // handleLevelPlay runs first because it may replace the params ad that the next line
            // returns.
            if (adNetworkParams.shouldUseLevelPlay()) {
                handleLevelPlay()
                adNetworkParams.getAd()
            } else {
                findAdObject(
                    adNetworkParams.getAd()
                )
            }
        }
    }

    fun getGamInterstitialAdapter() = AdManager.getInstance() .getConfig(AdSdk.GAM, AdFormat.INTERSTITIAL) as? GamInterstitialAdapter

    fun getGamInterstitialAd() : Any?{
        // Unlike getGamAd, a missing class returns the raw ad instead of null.
        if (!ClassAvailability.isClassAvailable("com.google.android.gms.ads.interstitial.InterstitialAd")) return adNetworkParams.getAd()

        return AdReflection.getObjectWithReflection(
            ObjectRefId.GAM_INTERSTITIAL_OBJECT,
            InterstitialAd::class.java,
            adNetworkParams.getAd(),
            getGamInterstitialAdapter()?.adNetworkDetails?.md
        )
    }

}
