package p.haeg.ads

import com.mibefen.sdk.adapter.AdQualityAdNetworkProperties
import com.mibefen.sdk.engine.AdSdk

/**
 * Adapter for Viber Exchange ads.
 *
 * @param adiRetriever The ad quality properties of the ad network
 * @param adiNet The network parameters of the ad
 */
internal class ViberExchangeAdapter2(
    adiRetriever: AdQualityAdNetworkProperties,
    adiNet: AdNetworkParams,
) : BaseViberAdapter(adiRetriever, AdSdk.VIBER_EXCHANGE,adiNet,false) {


    /**
     * Initializes the adapter with the provided network details.
     */
    init {
        // The tracker receives the raw data of the data source, or null when there is none.
        initVungleAdObject(adiNet.adObject, adiNet.mediatorExtraData, null)
        adTracker.update(adiNet.adDataSource?.rawData)
    }

    override fun loadAd(ad: Any?, adData: AdData2?) {
        // The ad and adData arguments are not used, and a missing properties object or a
        // non-AdDataBase source leaves currentParams unchanged.
        val adInterfaceRetriever = getAdQualityNetworkProperties() ?: return
        val adMarkup =  getAdNetworkParams().adDataSource as? AdDataBase ?: return
        val adSdk = getAdNetworkParams().mediatorExtraData.mediatorSdk
        val placement = getAdNetworkParams().mediatorExtraData.mediatorAdObject

        currentParams = ViberExchangeAdAdapter(adSdk,placement,adInterfaceRetriever,adMarkup)

    }

}
