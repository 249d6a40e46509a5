/*
 * Adapts a GAM banner to the shared adapter base. The constructor builds a banner FeatureManager
 * from the network params and then processes the ad object straight away. loadAdData wraps the
 * data extractor's response in a GamBannerDataSource, and extractJson later reads the ad kind and
 * JSON from that source. The banner config is fetched only in release, after the base release, so
 * a source built before any release gets a null config.
 */
package p.haeg.ads

import com.mibefen.sdk.engine.AdSdk
import com.mibefen.sdk.engine.adformat.AdFormat
import org.json.JSONObject

internal class GamBannerAdapter(
    adNetworkParams: AdNetworkParams
) : AdapterBase(adNetworkParams, createFeatureManager(adNetworkParams), true) {

    private var gamBannerConfig: GamBannerConfig? = null

    init {
        // Runs during construction, while gamBannerConfig is still null.
        processAdData(adNetworkParams.adObject, adNetworkParams.mediatorExtraData, null)
    }

    companion object {
        private fun createFeatureManager(adNetworkParams: AdNetworkParams): FeatureManager {
            return FeatureManager(
                AdConfig2(
                    adContext = adNetworkParams.adContext,
                    coroutineScope = adNetworkParams.coroutineScope,
                    adSdk = AdSdk.GAM,
                    formats = listOf(),
                    adFormat = AdFormat.BANNER,
                    mediation = adNetworkParams.mediatorExtraData.mediatorSdk,
                    adUnitId = adNetworkParams.mediatorExtraData.adUnitId,
                    adOptions = AdOptions(),
                )
            )
        }
    }

    override fun loadAdData(adObject: Any?, adData: AdData2?) {
        // Without ad data no source is built, and adDataSource keeps its previous value.
        if (adData == null) return
        try {
            // Both the response and the parse flag come from getDataExtractor(). A failing cast or
            // constructor is logged and leaves adDataSource unchanged.
            this.adDataSource = GamBannerDataSource(
                adObject = adObject,
                adData = adData,
                gamBannerConfig = gamBannerConfig,
                adDataSource = getDataExtractor().adResponse as AdMetaDataExtractor<Any>,
                isParsingResult = getDataExtractor().isResponseValid()
            )

        } catch (e: Exception) {
            SdkLogger.log(e)
        }
    }

    override fun release() {
        super.release()
        loadBannerConfig()
    }

    override fun extractJson(data: Any): JSONObject? {
        // The ad kind is pushed to the holder before the JSON is returned. A payload that is not a
        // JSONObject yields null.
        adDataSource?.getAdType()?.let { adKind ->
            adDataHolder?.setAdKind(adKind)
        }
        return adDataSource?.adResponse?.data as? JSONObject
    }

    override fun getRawData(data: Any?, format: String?) = getDataExtractor().adResponse?.data

    override fun createView(adObject: Any?) = null

    private fun loadBannerConfig() {
        // The config is looked up by network and format each time release runs.
        gamBannerConfig = ConfigRegistry.getInstance().getConfig(
            AdSdk.GAM,
            AdFormat.BANNER
        ) as GamBannerConfig
    }

}
