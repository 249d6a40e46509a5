/*
 * Holder for rewarded ads that, depending on the mediator, swaps the network's ad object for the
 * BidMachineAd behind it.
 */
package p.haeg.ads

import com.mibefen.sdk.engine.AdSdk
import com.mibefen.sdk.engine.adformat.AdFormat
import io.bidmachine.BidMachineAd

internal class RewardedAdHolder(
    private val adNetworkParams: AdNetworkParams,
) : WeakAdHolder() {

    /**
     * LevelPlay and IronSource search the mediation adapters, and AdMob, GAM and MAX use
     * BidMachineAdHelper; any other mediator keeps the ad object. A null result leaves the
     * existing ad object in place (see WeakAdHolder.getCachedRef).
     */
    override fun createSource()= when (getParams().mediatorExtraData.mediatorSdk) {
        AdSdk.LEVELPLAY, AdSdk.IRONSOURCE -> {
            loadBidMachineAd()
        }

        AdSdk.ADMOB, AdSdk.GAM, AdSdk.MAX -> {
            BidMachineAdHelper
                .findAd(AdFormat.REWARDED, getParams().getAdObject())
        }

        else -> getParams().getAdObject()
    }

    override fun createResult(): AdListener2? {
        return RewardedListenerFactory().create(getParams())
    }

    override fun getParams(): AdNetworkParams {
        return adNetworkParams
    }

    override fun createInfo(): Nothing? {
        return null
    }

    private fun loadBidMachineAd(): BidMachineAd? {
        // Returns null unless both the IronSource adapter wrapper class and BidMachineAd are on
        // the classpath.
        if (!ClassUtils.isClassAvailable("com.ironsource.mediationsdk.adunit.adapter.internal.AdapterBaseWrapper")) {
            return null
        }

        if (!ClassUtils.isClassAvailable("io.bidmachine.BidMachineAd")) {
            return null
        }

        val manager = LevelPlayManager
        val ad = getParams().getAdObject()

        val adInfo = manager.getAdInfo(ad)
        val id = adInfo?.adId
        val adInfosMap =
            AdObjectLookup.find(manager.getAdapters(), id, 0)?.getResult() as Map<Any?, Any?>?

        val mediationRewardedVideoWrapper = adInfosMap?.filterKeys { key ->
            val keyStr = key.toString()
            // Picks the first entry whose key contains both the ad id and
            // "rewardedVideo-BidMachine" and whose value passes isValidAdapter. For example, with
            // id "42" the key "42-rewardedVideo-BidMachine" matches. With a null id no key
            // matches.
            id != null && keyStr.contains(id) && keyStr.contains("rewardedVideo-BidMachine") &&
                    manager.isValidAdapter(adInfosMap[key])
        }?.values?.firstOrNull()?.let { wrapper -> manager.unwrapAd(wrapper) }
        return ReflectionUtils.findObject(
            BidMachineAd::class.java,
            mediationRewardedVideoWrapper,
            9
        )
    }
}
