/*
 * Connects Amazon banner ads to the blocking adapter base, using a banner feature configuration
 * for the Amazon SDK with no watched class names. Construction loads the banner settings from the
 * shared registry and then starts loading the ad. When the base asks for an ad adapter, an Amazon
 * banner wrapper is built from the view data, ad object, context, scope and those settings.
 */
package p.haeg.ads

import com.mibefen.sdk.engine.AdSdk
import com.mibefen.sdk.engine.adformat.AdFormat

class AmazonBannerAdapter(adNetworkParams: AdNetworkParams) :
    BaseBlockingAdAdapter(
        adNetworkParams,
        FeatureManager(
            AdConfig2(
                adNetworkParams.adContext,
                adNetworkParams.scope,
                AdSdk.AMAZON,
                emptyList(),
                AdFormat.BANNER,
                adNetworkParams.mediatorExtraData.mediatorSdk,
                adNetworkParams.mediatorExtraData.adUnitId,
                BannerCallbacks()
            )
        ),
        false
    ) {

    private lateinit var config: BannerAdUnitConfig


    init {
        // Runs before loadAd so that config is set by the time createAdAdapter reads it; reading
        // the lateinit property any earlier throws.
        loadAmazonConfig()
        loadAd(adNetworkParams.adObject, adNetworkParams.mediatorExtraData, null, AdLoadOptions())
    }

    override fun createAdAdapter(ad: Any?, localViewController: AdData2) {
        adAdapter = AmazonBannerAdWrapper(
            localViewController,
            networkParams.adObject,
            adContext,
            networkParams.scope,
            config
        )
    }

    private fun loadAmazonConfig() {
        // The cast throws if the registry returns null or a config of another type for this SDK
        // and format.
        config = ConfigRegistry.getInstance().getConfig(
            AdSdk.AMAZON,
            AdFormat.BANNER
        ) as BannerAdUnitConfig
    }

}
