/*
 * Adapts a Fyber rewarded ad: under LevelPlay or IronSource mediation, the source object is taken
 * from the mediation manager's entries; otherwise it is the ad given in params.
 */
package p.haeg.ads

import com.mibefen.sdk.engine.AdSdk
import com.unity3d.mediation.LevelPlayAdInfo

class FyberRewardedAdNetwork(override val params: AdNetworkParams) : BaseAdapter() {
    override val info: Nothing? = null
    /**
     * Because this is a custom getter, every read creates a new network handler.
     */
    override val result: AdCallback
        get() = FyberRewardedAdNetworkType().createNetworkHandler(params)
    override val source: Any?
        get() = when (params.mediatorExtraData.mediatorSdk) {
            AdSdk.LEVELPLAY, AdSdk.IRONSOURCE -> findRewardedEntry()
            else -> params.ad
        }

    fun findRewardedEntry(): Any? {
        // Returns null when the IronSource adapter class is not on the classpath, or when any
        // later lookup step finds nothing.
        if (!ClassUtils.isClassAvailable("com.ironsource.mediationsdk.adunit.adapter.internal.AdapterBaseWrapper")) {
            return null
        }

        val adInfo: LevelPlayAdInfo = LevelPlayManager.getAdInfo(params.ad) ?: return null

        val adId = adInfo.getAdId() ?: return null

        val rewardedEntry = ResultLookup.findByKey(LevelPlayManager.getMediationManager(), adId, 0) ?: return null
        val rewardedEntryObject = rewardedEntry.getResult() as Map<*, *>?
        val entry = rewardedEntryObject?.entries
            ?.asSequence()
            ?.filter { (key, value) ->
                key.toString().contains(adId) &&
                        key.toString().contains("rewardedVideo-Fyber") &&
                        LevelPlayManager.isAdapter(value)
            }
            ?.toList()
            ?.firstOrNull()

        return entry?.let { LevelPlayManager.getAdFromEntry(it) }
    }
}
