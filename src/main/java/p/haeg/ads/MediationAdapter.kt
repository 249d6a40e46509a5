/*
 * Resolves the ad object behind an ad according to the mediation SDK its params report, and
 * records on those params whether it is mediated and what ad data was found. Each read of source
 * routes MAX to loadMaxAd, IronSource and LevelPlay to loadIronSourceAd, and anything else to the
 * raw ad object, so each read also rewrites that shared state.
 */
package p.haeg.ads

import com.mibefen.sdk.engine.AdSdk
import com.ironsource.mediationsdk.adunit.adapter.utility.AdData

class MediationAdapter(
    override val adNetworkParams: AdNetworkParams,
) : WeakAdHolder() {

    override val result: BaseAdCallback
        get() = AdInstanceFactory().create(adNetworkParams)

    override val source: Any?
        get() = when (adNetworkParams.mediationParams().mediationSdk()) {
            AdSdk.MAX -> {
                loadMaxAd()
            }

            AdSdk.IRONSOURCE, AdSdk.LEVELPLAY -> {
                loadIronSourceAd()
            }

            else -> {
                adNetworkParams.adObject()
            }
        }

    override val info: Nothing?
        get() = null

    fun loadIronSourceAd(): Any? {
        return if (LevelPlayAdHelper.isLevelPlayAd(adNetworkParams.adObject())) {
            adNetworkParams.setMediated(true)
            // If no LevelPlay ad is found, null reaches extractServerData and the ad data is set
            // to null while mediated stays true.
            findLevelPlayAd().also { adNetworkParams.setAdData(extractServerData(it)) }
        } else {
            adNetworkParams.setMediated(false)
            adNetworkParams.setAdData(null)
            adNetworkParams.adObject()
        }
    }

    fun extractServerData(
        adnetworkObj: Any?,
    ): String? {
        // Returns null instead of failing when the IronSource AdData class is absent at runtime.
        if (!ClassAvailability.isClassAvailable("com.ironsource.mediationsdk.adunit.adapter.utility.AdData")) return null
        // Reads serverData from the first AdData-typed field found on the object.
        return AdReflection.getFieldOfType(AdData::class.java, adnetworkObj, 0)?.serverData
    }

    // Picks the first rewarded IronSource adapter entry whose key contains the ad id.
    fun findLevelPlayAd(): Any? {
        if (!ClassAvailability.isClassAvailable("com.ironsource.mediationsdk.adunit.adapter.internal.AdapterBaseWrapper")) return null

        // A null at any step of this chain, from ad info to adapter map, makes the result null.
        return LevelPlayAdHelper.getAdInfo(adNetworkParams.adObject())?.adId?.let { adId ->
            AdObjectLookup.findField(LevelPlayAdHelper.adapterHolder(), adId, 0)?.value()
                ?.let {
                    (it as Map<*, *>).asSequence().filter { map ->
                        map.key.toString().contains(adId)
                            && map.key.toString().contains(
                                "rewardedVideo-IronSource"
                            ) && LevelPlayAdHelper.isAdapterWrapper(map.value)
                    }.toList().firstOrNull()?.value?.let {
                        LevelPlayAdHelper.extractAd(it)
                    }
                }
        }
    }

    fun loadMaxAd(): Any? {
        NetworkUtils.findAdData(adNetworkParams.adObject())?.also {
            adNetworkParams.setMediated(true)
            adNetworkParams.setAdData(it)
        } ?: run {
            adNetworkParams.setMediated(false)
            adNetworkParams.setAdData(null)
        }
        return adNetworkParams.adObject()
    }
}
