/*
 * Chooses the adapter and the ad source for a banner. The adapter comes from
 * IronSourceBannerAdapterFactory. The source is always the raw ad object, but under MAX mediation
 * an ad id is resolved first.
 */
package p.haeg.ads

import com.mibefen.sdk.engine.AdSdk

class BannerAdController(private val adNetworkParams: AdNetworkParams) :
    BaseAdapter() {

    override fun createResult(): AdCallback {
        return IronSourceBannerAdapterFactory().createAdapter(getParams())
    }

    override fun createSource(): Any? {
        return when (getParams().mediatorExtraData.mediatorSdk) {
            AdSdk.MAX -> resolveCachedAd()
            else -> getParams().adObject
        }
    }

    fun resolveCachedAd(): Any? {
        // The let block returns Unit, so success is non-null only when an id is found. For
        // example, the id "abc" sets adIdResolved to true and resolvedAdId to "abc". A null id
        // resets both values below, clearing the result of an earlier call.
        val success = NetworkUtils.resolveAdId(getParams().adObject)
            ?.let {
                getParams().adIdResolved = true
                getParams().resolvedAdId = it
            }

        if (success == null) {
            getParams().adIdResolved = false
            getParams().resolvedAdId = null
        }
        return getParams().adObject
    }

    override fun createInfo(): Void? {
        return null
    }

    override fun getParams(): AdNetworkParams {
        return adNetworkParams
    }
}
