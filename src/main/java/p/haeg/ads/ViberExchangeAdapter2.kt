package p.haeg.ads

import com.mibefen.sdk.adapter.AdQualityAdNetworkProperties
import com.mibefen.sdk.engine.AdSdk

/**
 * Adapter for Viber Exchange ads.
 *
 * @param adQualityAdNetworkProperties The ad quality properties of the ad network
 * @param adNetworkParams The network parameters of the ad
 */
internal class ViberExchangeAdapter2(
    adQualityAdNetworkProperties: AdQualityAdNetworkProperties,
    adNetworkParams: AdNetworkParams,
) : BaseViberAdapter(adQualityAdNetworkProperties, AdSdk.VIBER_EXCHANGE,adNetworkParams,false) {


    /**
     * Initializes the adapter with the provided network details.
     */
    init {
        // The tracker receives the raw data of the data source, or null when there is none.
        initVungleAdObject(adNetworkParams.adObject, adNetworkParams.mediatorExtraData, null)
        adTracker.update(adNetworkParams.adDataSource?.rawData)
    }

    override fun loadAd(ad: Any?, adData: AdData2?) {
        // The ad and adData arguments are not used, and a missing properties object or a
        // non-AdDataBase source leaves currentParams unchanged.
        val adQualityProperties = getAdQualityNetworkProperties() ?: return
        val adDataSource =  getAdNetworkParams().adDataSource as? AdDataBase ?: return
        val adSdk = getAdNetworkParams().mediatorExtraData.mediatorSdk
        val adObject = getAdNetworkParams().mediatorExtraData.mediatorAdObject

        currentParams = ViberExchangeAdAdapter(adSdk,adObject,adQualityProperties,adDataSource)

    }

}
