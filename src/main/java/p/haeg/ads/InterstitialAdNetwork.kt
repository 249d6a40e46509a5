/*
 * Locates the BidMachine interstitial object for WeakAdHolder based on the mediating SDK. GAM,
 * AdMob and MAX go through BidMachineAdHelper, and LevelPlay and IronSource go through a
 * reflective walk of the adapter. Any other SDK returns the adapter itself.
 */
package p.haeg.ads

import com.mibefen.sdk.engine.AdSdk
import com.mibefen.sdk.engine.adformat.AdFormat
import com.ironsource.mediationsdk.IronSource
import io.bidmachine.BidMachineAd

internal class InterstitialAdNetwork(override val adNetworkParams: AdNetworkParams) : WeakAdHolder() {

    override fun createResult(): AdCallback = BidMachineHandler().build(adNetworkParams)

    override fun createSource(): Any? {
        val baseAdapter = adNetworkParams.adapter
        return when (adNetworkParams.networkInfo.sdk) {
            AdSdk.GAM, AdSdk.ADMOB, AdSdk.MAX -> BidMachineAdHelper.findAd(AdFormat.INTERSTITIAL, baseAdapter)
            AdSdk.LEVELPLAY, AdSdk.IRONSOURCE -> getBidMachineAd()
            else -> {
                baseAdapter
            }
        }
    }

    override fun createInfo(): Void? = null

    private fun getBidMachineAd(): Any? {
        return adNetworkParams.adapter?.let { baseAdapter ->
            val searchDepth = getConfig()?.levelPlayAdapter?.md ?: 10
            val adapterAd = getModuleInternal(baseAdapter, "BidMachine", searchDepth) ?: return null
            val interstitialAdapter = getField(adapterAd.value, "mAdUnitAdapters", Map::class.java)
                ?.get(IronSource.AD_UNIT.INTERSTITIAL) ?: return null
            // When the ad is found and a placement ID exists, the ad is shared keyed by that ID.
            // If the field is missing, the adapter is returned instead; a null adapter, module or
            // ad-unit adapter returns null.
            getFieldAtDepth(interstitialAdapter, "mInterstitialAd", 0, BidMachineAd::class.java)
                ?.also { ad ->
                    adNetworkParams.networkInfo.placementId?.let { placementId ->
                        setSharedExtras(mapOf(placementId to ad))
                    }
                } ?: adNetworkParams.adapter
        }
    }

    private fun getConfig(): AdapterConfigLoader? {
        return AdManager.getInstance().getConfig(AdSdk.BID_MACHINE, AdFormat.INTERSTITIAL) as? AdapterConfigLoader
    }
}
