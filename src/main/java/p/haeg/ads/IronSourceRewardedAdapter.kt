/*
 * Builds the rewarded ad source for an ad unit according to its mediation platform. For LevelPlay
 * or IronSource it records whether the ad object is loaded and, if so, reaches by reflection into
 * the loaded Vungle adapter's rewarded placement-to-listener map, extracts an ad from the first
 * listener and stores an ad data key for it. For GAM, AdMob, MAX, Gravite and AdMost it asks
 * VungleAdProvider instead, and any other mediation gets the raw ad object back.
 */
package p.haeg.ads

import com.mibefen.sdk.engine.AdSdk
import com.mibefen.sdk.engine.adformat.AdFormat
import com.ironsource.mediationsdk.IronSource
import com.ironsource.mediationsdk.adunit.adapter.utility.AdData

class IronSourceRewardedAdapter(private val adNetworkParams: AdNetworkParams) : BaseAdapter() {

    override val params: AdNetworkParams
        get() = adNetworkParams

    // Matches by placement id or by the auction id found in the server data
    fun isCorrectAdData(adData: Any?): Boolean {
        // Checked before the cast below, so a missing IronSource AdData class yields false rather
        // than a failed cast.
        if (!ClassUtils.isAvailable("com.ironsource.mediationsdk.adunit.adapter.utility.AdData")) return false
        return (adData as? AdData)?.let { data ->
            val auctionId = params.adUnitInfo().extraData()?.optString("auctionId").orEmpty()
            val placementId = data.configuration?.get("PlacementId") as? String
            val isCorrectPlacementId = placementId == params.adUnitInfo().placementId()
            val isCorrectServerData =
                auctionId.isNotEmpty() && data.serverData?.contains(auctionId) == true
            isCorrectPlacementId || isCorrectServerData
        } ?: false
    }

    fun getAdDataKey(adData: Any?): String? {
        // LevelPlayManager searches with isCorrectAdData as the predicate; null when nothing
        // matches.
        return LevelPlayManager.findKey(adData = adData, condition = ::isCorrectAdData)
    }

    override fun createResult(): AdListener2 {
        return VungleRewardedAdapterFactory().createAdapter(params)
    }

    override fun createSource(): Any? {
        return when (params.adUnitInfo().mediation()) {
            AdSdk.LEVELPLAY, AdSdk.IRONSOURCE -> {
                loadRewardedObject()
            }

            AdSdk.GAM, AdSdk.ADMOB, AdSdk.MAX, AdSdk.GRAVITE, AdSdk.ADMOST -> {
                VungleAdProvider.getAd(params.adObject(), AdFormat.REWARDED, ObjectRefId.VUNGLE_REWARDED_OBJECT)
            }

            else -> params.adObject()
        }
    }

    /**
     * This adapter supplies no info object.
     */
    override fun createInfo(): Void? {
        return null
    }

    private fun loadRewardedObject(): Any? {
        return if (LevelPlayManager.isLoaded(params.adObject())) {
            params.setAdLoaded(true)
            findVungleRewardedAd().also {
                // Tries the extracted Vungle ad first and falls back to the LevelPlay ad object
                // when that gives no key.
                params.setAdDataKey(
                    getAdDataKey(it)
                        ?: getAdDataKey(params.adObject())
                )
            }
        } else {
            // A not-loaded ad records false and yields no source.
            params.setAdLoaded(false)
            null
        }
    }

    private fun findVungleRewardedAd(): Any? {

        // Each lookup in this chain returns null on a miss, so any broken link makes the method
        // return null.
        val mLoadedInstance =
            LevelPlayManager.getAdInstance()
                ?.let { AdReflection.findByName(it, "Vungle", 0) }

        val mAdUnitAdapters =
            mLoadedInstance?.let { it ->
                FieldAccessor.getFieldValue(it.value(), "mAdUnitAdapters", Map::class.java)
            }

        val placementToListener =
            mAdUnitAdapters?.get(IronSource.AD_UNIT.REWARDED_VIDEO)?.let {
                FieldAccessor.getDeclaredFieldValue(it, "mPlacementIdToListener", Map::class.java)
            }

        // Only the first listener is used; with several placements the choice follows the map's
        // iteration order.
        return placementToListener?.values?.firstOrNull()?.let {
            LevelPlayManager.extractAd(it)
        }
    }
}
