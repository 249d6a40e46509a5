/*
 * Wires an ad-quality network into the adapter base as a banner. Construction builds a banner
 * FeatureManager and starts the reflective show path. Activity creation, activity resume and ad
 * reset each purge the network's cached blocked ad. The optional properties object is the shared
 * state: when it is null, getAdData and cleanCache do no network-specific work.
 */
package p.haeg.ads

import android.app.Activity
import com.mibefen.sdk.adapter.AdQualityAdNetworkProperties
import com.mibefen.sdk.adapter.AdQualityAdNetworkProtocol
import com.mibefen.sdk.engine.AdSdk
import com.mibefen.sdk.engine.adformat.AdFormat

abstract class AdQualityAdapter(
    private val adQualityAdNetworkProperties: AdQualityAdNetworkProperties?,
    adSdk: AdSdk,
    baseParams: AdNetworkParams, useInternalWebView: Boolean
) : AdapterBase(
    baseParams, createParams(baseParams, adSdk),
    useInternalWebView
) {
    init {
        showAdWithReflection(baseParams.getAd(), baseParams.mediatorExtraData,  null)
    }

    /**
     * Clears the properties' WebView first, when both the properties and the WebView exist. It
     * then returns the current response payload, or null when there is no response.
     */
    override fun getAdData(adObject: Any?, extras: String?): Any? {
        adQualityAdNetworkProperties?.let { properties ->
            properties.webViewRef?.let { webView -> webViewCleaner.clear(webView) }
        }
        return adDataSource.getAdResponse()?.data
    }

    override fun onActivityCreated(activity: Activity?) {
        super.onActivityCreated(activity)
        cleanCache()
    }

    override fun onActivityResumed(activity: Activity?) {
        super.onActivityResumed(activity)
        cleanCache()
    }

    /**
     * Unlike the two lifecycle hooks above, this does not call super; it only purges the cache.
     */
    override fun onAdReset() {
        cleanCache()
    }

    fun getAdQualityProperties() = adQualityAdNetworkProperties

    /**
     * Proceeds only when both an ad instance and properties exist. The nullable cast lets a
     * network with no registered protocol skip the purge. The format is always reported as BANNER.
     */
    fun cleanCache() {
        val ad =
            adDataSource.getAdConfig().getAdInstance() ?: return
        val properties = adQualityAdNetworkProperties ?: return
        val protocol = SdkConstants.getProtocols()[properties.adNetwork] as AdQualityAdNetworkProtocol?
        protocol?.onAdBlockedCleanCache(
            properties.mediationAdUnitId,
            AdFormat.BANNER,
            ad,
            properties.adNetworkUnitId,
            properties.creativeId
        )
    }

    companion object {
        private fun createParams(adNetworkParams: AdNetworkParams, customAdNetwork: AdSdk) =
            FeatureManager(
                AdConfig2(
                    adContext = adNetworkParams.adContext,
                    coroutineScope = adNetworkParams.coroutineScope,
                    adNetwork = customAdNetwork,
                    activityClassNames = listOf(),
                    adFormat = AdFormat.BANNER,
                    mediatorSdk = adNetworkParams.mediatorExtraData.mediatorSdk,
                    adData = adNetworkParams.mediatorExtraData.mediationAdUnitId,
                    playerConfig = null,

                    )
            )


    }

}
