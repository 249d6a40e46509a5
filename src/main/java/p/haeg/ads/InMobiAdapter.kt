/*
 * Adapts an InMobi banner to the shared AdapterBase flow, backed by a FeatureManager for the
 * INMOBI banner format. The init block first loads InMobiBannerConfig from ConfigRegistry, then
 * initializes the params with their ad object and mediator data. loadAd wraps the incoming data,
 * the AdData and the ad object's extractor into InMobiLoadParams, which becomes adHandler.
 * getJsonData reads the handler's extractor, while getAdData reads the ad object's extractor
 * directly.
 */
package p.haeg.ads

import com.mibefen.sdk.engine.AdSdk
import com.mibefen.sdk.engine.adformat.AdFormat
import org.json.JSONObject

internal class InMobiAdapter(adNetworkParams: AdNetworkParams) : AdapterBase(
    adNetworkParams = adNetworkParams,
    adResult = createAdResultFor(adNetworkParams),
    supportsExtraCheck = true
) {

    private lateinit var inMobiBannerConfig: InMobiBannerConfig

    init {
        loadConfig()
        initialize()
    }

    override fun onAdLoaded(obj: Any?) {
        super.onAdLoaded(obj)
    }

    override fun getJsonData(data: Any): JSONObject? {
        // Tags dataHolder with the handler's metadata kind first. A result that is not a
        // JSONObject comes back as null.
        adHandler?.getAdMetadata()?.let { type ->
            dataHolder?.setDataKind(type)
        }
        return (adHandler?.getExtractor()?.getData() as? JSONObject)
    }

    override fun getAdData(obj: Any?, event: String?): Any? {
        return adObject().getExtractor()?.getData()
    }

    override fun loadAd(data: Any?, adData: AdData?) {
        adData ?: return
        runCatchingSafe {
            adHandler = InMobiLoadParams(
                data = data,
                adData = adData,
                dataBase = (adObject().getExtractor() as? AdDataBase)
            )
        }
    }

    override fun getNoAdResult(obj: Any?) = null

    private fun initialize() {
        adNetworkParams.apply {
            initialize(adObject, mediatorExtraData, null)
        }
    }

    private fun loadConfig() {
        // This is a hard cast, so construction throws if the registry holds no InMobiBannerConfig
        // for this pair.
        inMobiBannerConfig = ConfigRegistry.getInstance().getConfig(AdSdk.INMOBI, AdFormat.BANNER) as InMobiBannerConfig
    }

    companion object {
        fun createAdResultFor(adNetworkParams: AdNetworkParams) = FeatureManager(
            AdConfig(
                eventBus = adNetworkParams.eventBus,
                scope = adNetworkParams.scope,
                sdk = AdSdk.INMOBI,
                output = emptyList(),
                format = AdFormat.BANNER,
                mediatorSdk = adNetworkParams.mediatorExtraData.mediatorSdk,
                adUnitId = adNetworkParams.mediatorExtraData.adUnitId,
                options = AdLoaderOptions()
            )
        )
    }
}
