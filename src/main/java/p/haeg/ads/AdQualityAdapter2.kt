/*
 * Base for banner adapters whose ad network is supplied by the subclass. The constructor builds a
 * FeatureManager with banner format, no activity classes and no player data, then registers the ad
 * object. Start, resume and release all call reportAdBlocked. That method sends the current ad and
 * the network properties to the protocol registered for the network. When a loaded ad's properties
 * expose a web view, that web view is registered with WebViewRegistry.
 */
package p.haeg.ads

import android.app.Activity
import com.mibefen.sdk.adapter.AdQualityAdNetworkProperties
import com.mibefen.sdk.engine.AdSdk
import com.mibefen.sdk.engine.adformat.AdFormat

internal abstract class AdQualityAdapter2(
    val adNetworkProperties: AdQualityAdNetworkProperties?,
    customAdNetwork: AdSdk,
    adNetworkParams: AdNetworkParams,
    waitForVerification: Boolean
) :
    BaseRewardedAdapter(
        adNetworkParams,
        buildAdData(adNetworkParams, customAdNetwork),
        waitForVerification
    ) {

    init {
        // Runs after the superclass constructor has received the FeatureManager from buildAdData,
        // so the adapter is fully built when the ad is registered.
        registerAd(adNetworkParams.adObject, adNetworkParams.mediatorExtraData, null)
    }

    override fun onStart(activity: Activity?) {
        super.onStart(activity)
        reportAdBlocked()
    }

    override fun onResume(activity: Activity?) {
        super.onResume(activity)
        reportAdBlocked()
    }

    override fun onAdLoaded(ad: Any?) {
        super.onAdLoaded(ad)
        adNetworkProperties?.getWebViewRef()?.let {
            WebViewRegistry.register(it)
        }
    }

    override fun onRelease() {
        reportAdBlocked()
    }

    fun reportAdBlocked() {
        // A missing ad or missing properties ends the report without doing anything.
        val ad = getAdSession().getAdReference().getAd() ?: return
        val properties = adNetworkProperties ?: return
        val protocol =
            SdkConstants.protocols.registeredProtocols()[properties.getAdNetwork()]
        // With no protocol registered for the network, this call is skipped. The format sent is
        // always BANNER.
        protocol?.onAdBlockedCleanCache(
            properties.getMediationAdUnitId(),
            AdFormat.BANNER,
            ad,
            properties.getAdNetworkUnitId(),
            properties.getCreativeId()
        )
    }


    companion object {

        private fun buildAdData(
            adNetworkParams: AdNetworkParams,
            customAdNetwork: AdSdk
        ): FeatureManager {
            val config = AdConfig2(
                adNetwork = (adNetworkParams.eventBus),
                adNetworkVersion = adNetworkParams.adapterVersion,
                customAdNetwork = customAdNetwork,
                adActivityClasses = emptyList(),
                adFormat = AdFormat.BANNER,
                adObjectReferenceStrength = adNetworkParams.mediatorExtraData.mediatorSdk,
                adObjectClearStrategy = adNetworkParams.mediatorExtraData.adUnitId,
                playerData = null
            )
            return FeatureManager(config)
        }

    }
}
