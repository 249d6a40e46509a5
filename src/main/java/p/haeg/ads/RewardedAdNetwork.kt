/*
 * Finds the rewarded ad object for WeakAdHolder by reflecting into the mediating SDK's internals.
 * For cached LevelPlay or IronSource ads, a lookup of matching AdData may first set isAdReady and
 * ad, and the ad is then resolved through the UnityAds rewarded-video ad unit. Uncached ones walk
 * from the AdMob module's rewarded adapter to its listener, then to that listener's own adapter
 * and its first ad-unit map entry. MAX, AdMost and Gravite read an AdMob RewardedAd reference, and
 * other SDKs return the adapter.
 */
package p.haeg.ads

import com.mibefen.sdk.engine.AdSdk
import com.mibefen.sdk.engine.adformat.AdFormat
import com.google.android.gms.ads.rewarded.RewardedAd
import com.ironsource.mediationsdk.IronSource
import com.ironsource.mediationsdk.adunit.adapter.internal.BaseAdAdapter
import com.ironsource.mediationsdk.adunit.adapter.utility.AdData

internal class RewardedAdNetwork(
    override val adNetworkParams: AdNetworkParams
) : WeakAdHolder() {

    override fun createInfo(): Void? = null

    override fun createResult(): AdCallback = RewardedAdHandler().build(adNetworkParams)

    override fun createSource(): Any? {
        return when (adNetworkParams.networkInfo.sdk) {
            AdSdk.LEVELPLAY, AdSdk.IRONSOURCE -> {
                if (adNetworkParams.isCached) {
                    val loadState = adNetworkParams.adLoadState
                    // The AdData lookup runs only while a load state exists and is not completed;
                    // getLevelPlayAd runs either way.
                    if (loadState != null && !loadState.isCompleted) {
                        if (LevelPlayAdHelper.supportsAdDataLookup(adNetworkParams.adapter)) {
                            applyAdLookupResult(LevelPlayAdHelper.findAdData(adNetworkParams.adapter, ::isCorrectAdData))
                        }
                    }
                    getLevelPlayAd()
                } else {
                    getAdFromAdapter(LevelPlayAdHelper.getAdFor(adNetworkParams.adapter, AdSdk.ADMOB))
                }
            }
            AdSdk.MAX, AdSdk.ADMOST, AdSdk.GRAVITE -> getAdMobRewardedAd()
            else -> {
                adNetworkParams.adapter
            }
        }
    }

    private fun getAdMobRewardedAd(): Any? {
        if (ClassAvailability.isAvailable("com.google.android.gms.ads.rewarded.RewardedAd")) {
            // This cast throws when no AdMobRewardedConfig is registered for AdMob rewarded.
            val config = AdManager.getInstance().getConfig(AdSdk.ADMOB, AdFormat.REWARDED) as AdMobRewardedConfig
            return getRefObject(
                AdObjectKey.ADMOB_REWARDED_OBJECT,
                RewardedAd::class.java,
                adNetworkParams.adapter,
                config.details?.md
            )
        }
        return null
    }

    private fun getAdFromAdapter(adapter: Any?): Any? {
        // Returns null when the IronSource BaseAdAdapter class is absent, since getAdAdapter looks
        // modules up by that type.
        return if (!ClassAvailability.isAvailable("com.ironsource.mediationsdk.adunit.adapter.internal.BaseAdAdapter")) {
            null
        } else {
            // There are two hops here. The outer adapter's rewarded ad-unit adapter yields a
            // listener, and that listener's BaseAdAdapter is searched again for its own rewarded
            // ad-unit adapter. The first value of its mAdUnitIdToAd map is the result, and any
            // null step gives null.
            getRewardedAdapterAd(adapter)?.let { rewardedAdapterAd ->
                getRewardedAdapterAd(getAdAdapter(getListenerAd(rewardedAdapterAd)))
                    ?.let { getFieldAtDepth(it, "mAdUnitIdToAd", 0, Map::class.java)?.values?.firstOrNull() }
            }
        }
    }

    private fun getAdAdapter(listenerAd: Any?) = getModuleOfType(BaseAdAdapter::class.java, listenerAd, 0)

    // Looks up the AdMob module inside the adapter and returns its rewarded video ad unit adapter
    private fun getRewardedAdapterAd(adapter: Any?) = adapter
        ?.let { getModuleInternal(it, "AdMob", 0) }
        ?.let { getField(it.value, "mAdUnitAdapters", Map::class.java) }
        ?.get(IronSource.AD_UNIT.REWARDED_VIDEO)

    /**
     * Takes the first listener from mAdUnitIdToListener, searched to depth 2, and unwraps any
     * LevelPlay wrapper; when several listeners exist, map order decides which one is used.
     */
    private fun getListenerAd(rewardedAdapterAd: Any): Any? {
        return getFieldAtDepth(
            rewardedAdapterAd,
            "mAdUnitIdToListener",
            2,
            Map::class.java
        )?.values?.firstOrNull()?.let { LevelPlayAdHelper.unwrapFromLevelPlayAdListenerWrapper(it) }
    }

    private fun getLevelPlayAd(): Any? {
        if (!ClassAvailability.isAvailable("com.ironsource.mediationsdk.adunit.adapter.internal.AdapterBaseWrapper")) return null
        val levelPlayInterface = LevelPlayAdHelper
        val adapterId = levelPlayInterface.getAdInfo(adNetworkParams.adapter)?.adId ?: return null
        // Finds the map inside the ad-unit object holding a key that contains the adapter ID; a
        // missing ID or container yields null.
        val adUnits = findFieldContaining(levelPlayInterface.getAdUnit(), adapterId, 0)?.container ?: return null
        // A key must contain both the adapter ID and "rewardedVideo-UnityAds", and its value must
        // pass isCorrectListener; the first such entry wins, and with no match a null value is
        // passed to getListener.
        val match = (adUnits as Map<*, *>).asSequence()
            .filter { entry ->
                entry.key.toString().contains(adapterId) &&
                    entry.key.toString().contains("rewardedVideo-UnityAds") &&
                    levelPlayInterface.isCorrectListener(entry.value)
            }
            .toList()
            .firstOrNull()
        return levelPlayInterface.getListener(match?.value)
    }

    private fun isCorrectAdData(adData: Any?): Boolean {
        if (!ClassAvailability.isAvailable("com.ironsource.mediationsdk.adunit.adapter.utility.AdData")) return false
        val data = adData as? AdData ?: return false
        // A missing auction JSON gives an empty auction ID, which turns the auction test off.
        val auctionId = adNetworkParams.networkInfo.auctionJson?.optString("auctionId") ?: ""
        val zoneId = data.configuration?.get("zoneId") as? String

        // The zoneId must equal the placement or the fallback placement; a null zoneId matches a
        // null placement.
        val isZoneMatch =
            zoneId == adNetworkParams.networkInfo.placementId || zoneId == adNetworkParams.networkInfo.fallbackPlacementId
        val isAuctionIdMatch =
            auctionId.isNotEmpty() && data.serverData?.contains(auctionId) == true

        // Either test is enough. For example, if zoneId differs but serverData contains auction ID
        // "a1", the result is true.
        return isZoneMatch || isAuctionIdMatch
    }

    private fun applyAdLookupResult(result: Any?) {
        // Wrapped in runCatchingSafe; a null result clears ad and marks the ad not ready,
        // otherwise the found object becomes the ready ad.
        runCatchingSafe {
            result?.let { ad ->
                adNetworkParams.isAdReady = true
                adNetworkParams.ad = ad
            } ?: run {
                adNetworkParams.isAdReady = false
                adNetworkParams.ad = null
            }
        }
    }
}
