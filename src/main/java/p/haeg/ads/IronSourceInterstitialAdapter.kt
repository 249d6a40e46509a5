/*
 * Finds the object that stands for a Vungle interstitial, choosing the lookup by the mediator SDK
 * in the params. For IronSource and LevelPlay it reads a placement-to-ad map out of IronSource's
 * Vungle adapter by reflection and caches that map in sharedExtras. resolveCachedAd serves
 * placementId hits from that cache and calls resolveVungleAd to rebuild it on a miss.
 */
package p.haeg.ads

import com.mibefen.sdk.engine.AdSdk
import com.mibefen.sdk.engine.adformat.AdFormat
import com.ironsource.mediationsdk.IronSource.AD_UNIT

class IronSourceInterstitialAdapter(
    @JvmField val adNetworkParams: AdNetworkParams,
) : BaseAdapter() {

    override fun createResult(): AdCallback? {
        return InterstitialAdFactory().create(getParams())
    }

    override fun createSource(): Any? {
        // Mediators not listed here fall to the else branch, which hands back the raw adObject
        // unchanged.
        return when (adNetworkParams.mediatorExtraData.mediatorSdk) {
            AdSdk.MAX, AdSdk.ADMOB, AdSdk.GAM, AdSdk.ADMOST, AdSdk.GRAVITE -> {
                VungleAdProvider.findAdObject(
                    adNetworkParams.adObject,
                    AdFormat.INTERSTITIAL,
                    ObjectRefId.VUNGLE_INTERSTITIAL_OBJECT
                )
            }

            AdSdk.IRONSOURCE, AdSdk.LEVELPLAY -> resolveCachedAd()

            else -> adNetworkParams.adObject
        }
    }

    override fun getParams(): AdNetworkParams {
        return adNetworkParams
    }

    override fun createInfo() = null

    // Looks the ad up in the shared placement map, rebuilding the map when the ad is not found
    fun resolveCachedAd(): Any? {
        // An absent or empty cache skips straight to the null check below, while a cache that
        // lacks this placementId triggers a rebuild right away.
        var result: Any? = sharedExtras?.takeIf { it.isNotEmpty() }
            ?.let { sExtras ->
                sExtras[adNetworkParams.mediatorExtraData.placementId]
                    ?: resolveVungleAd()
            }

        // Reached when the cache was absent or empty, so a first lookup always goes through
        // reflection.
        if (result == null) {
            result = resolveVungleAd()
        }
        return result
    }

    fun findVungleConfig() =
        AdManager.getInstance().getNetworkConfig(
            AdSdk.VUNGLE,
            AdFormat.INTERSTITIAL
        ) as? VungleAdConfigProvider

    // Reads the placement map of IronSource's Vungle adapter by reflection and stores it in sharedExtras
    fun resolveVungleAd(): Any? {
        var result: Any? = null
        adNetworkParams.adObject
            ?.let { adObject ->
                val searchDepth = findVungleConfig()?.levelPlayAdapter?.md ?: 10
                AdReflection.findNetworkAdapter(adObject, "Vungle", searchDepth)?.let { vungleAdapter ->
                    FieldAccessor.readField(
                        vungleAdapter.adapter,
                        "mAdUnitAdapters",
                        Map::class.java
                    )?.let { adUnitAdapters ->
                        result =
                            adUnitAdapters.extractInterstitialMap("mPlacementToInterstitialAd")
                                ?.takeIf { it.isNotEmpty() }
                                ?: adUnitAdapters.extractInterstitialMap("mInterstitialPlacementToListenerMap")

                        // The cache is replaced on each rebuild, so a null result clears it.
                        sharedExtras = result as? Map<String, Any?>

                        sharedExtras?.get(
                            adNetworkParams.mediatorExtraData.placementId
                        )?.let {
                            return it
                        }

                        // Once mAdUnitAdapters has been read, the method returns non-null: the
                        // placement's own entry if present, otherwise the adObject itself.
                        return adNetworkParams.adObject
                    }
                }
            }
        return result
    }

    fun Map<*, *>.extractInterstitialMap(
        fieldName: String,
    ): Map<*,*>? =
        (this[AD_UNIT.INTERSTITIAL])?.let {
            FieldAccessor.readFieldWithDepth(it, fieldName, 1, Map::class.java)
        }
}
