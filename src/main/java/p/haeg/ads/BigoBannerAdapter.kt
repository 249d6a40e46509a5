/*
 * Adapts Bigo banner ads to the blocking adapter base, whose feature manager is built from the
 * network parameters with banner callbacks. On construction it reads the Bigo banner config from
 * the registry, then calls attach with the ad object and the extra data. loadAd sets adInfo only
 * when both inputs and the config are present. When the ad loads, a WebView search driven by the
 * configured settings hands any match to the blocking engine. onDestroy reloads the config after
 * the base cleanup.
 */
package p.haeg.ads

import android.webkit.WebView
import com.mibefen.sdk.engine.AdSdk
import com.mibefen.sdk.engine.adformat.AdFormat

internal class BigoBannerAdapter(adNetworkParams: AdNetworkParams) :
    BaseBlockingAdAdapter(
        adNetworkParams,
        createFeatureManager(adNetworkParams),
        false
    ) {

    private var bannerConfig: BigoBannerConfig? = null

    /**
     * bannerConfig is declared above this block, so its null initializer runs first and the value
     * set by loadConfig is kept.
     */
    init {
        loadConfig()

        attach(
            adNetworkParams.adObject,
            adNetworkParams.mediatorExtraData,
            null,
            null
        )
    }

    override fun loadAd(adObject: Any?, mediatorExtraData: AdData2?) {
        if (adObject == null) return
        if (mediatorExtraData == null) return

        // With no config, adInfo keeps whatever value it had before.
        bannerConfig?.let {
            adInfo = AdInfoHolder(
                rootAdObject = adObject,
                nestedAdObject = null,
                format = AdFormat.BANNER,
                data = mediatorExtraData,
                refs = AdDataLoader(AdFormat.BANNER, it, BigoRefIdParams(AdObjectKey.BIGO_BANNER_DATA)),
                blockAction = blockAction
            )
        }
    }

    override fun onAdLoaded(adObject: Any?) {
        super.onAdLoaded(adObject)
        AdReflection.onObjectFound(
            adObjectKey = AdObjectKey.BIGO_BANNER_WV,
            adObjectReference = adObject,
            objectType = WebView::class.java,
            entitySearchConfig = bannerConfig?.webViewConfig?.md
        ) {
            blockingEngine.setWebView(it)
        }
    }

    private fun loadConfig() {
        // A null or differently typed registry result makes this cast throw.
        bannerConfig = ConfigRegistry.getRegistry().getAdUnitConfig(AdSdk.BIGO_ADS, AdFormat.BANNER) as BigoBannerConfig
    }

    override fun onDestroy() {
        super.onDestroy()
        loadConfig()
    }

    companion object {
        /**
         * This lives in the companion because it is needed in the superclass constructor call,
         * before the instance exists.
         */
        private fun createFeatureManager(adNetworkParams: AdNetworkParams): FeatureManager =
            FeatureManager(
                AdConfig2(
                    adContext = adNetworkParams.adContext,
                    adNetworkCoroutineScope = adNetworkParams.coroutineScope,
                    adSdk = AdSdk.BIGO_ADS,
                    adClassName = emptyList(),
                    adFormat = AdFormat.BANNER,
                    adNetwork = adNetworkParams.mediatorExtraData.adNetwork,
                    adUnitId = adNetworkParams.mediatorExtraData.adUnitId,
                    callbacks = BannerCallbacks()
                )
            )
    }
}
