package p.haeg.ads

import com.mibefen.sdk.adapter.AdQualityAdNetworkProperties
import com.mibefen.sdk.engine.AdSdk

/**
 * Adapter for the Viber Exchange ad SDK.
 *
 * This class initializes the adapter with the provided ad quality properties and network parameters,
 * handling ad data retrieval and setting the data source for the ad data holder.
 *
 * @param adQualityAdNetworkProperties The properties related to ad quality for the ad network.
 * @param adNetworkParams The parameters for the ad network, including ad object and data source.
 */
class ViberExchangeAdapter(
    adQualityAdNetworkProperties: AdQualityAdNetworkProperties,
    adNetworkParams: AdNetworkParams
) : BaseAdapter(adQualityAdNetworkProperties, AdSdk.VIBER_EXCHANGE, adNetworkParams, false) {

    /**
     * This runs after the BaseAdapter constructor has finished. When the params carry no ad
     * response, setDataSource receives null. startAdHandler later returns early, leaving
     * viberExchangeAdapter3 unassigned, if adQualityProperties is null or the response is not an
     * AdDataSource. That cast checks only the class, because the type argument is erased at
     * runtime.
     */
    init {
        // Initialize the adapter with the ad object and mediator extra data
        initAdapter(
            adNetworkParams.getAdObject(),
            adNetworkParams.getMediatorExtraData(),
            null,
            null
        )
        // Set the data source for the ad data holder based on the ad response
        adDataHolder.setDataSource(
            adNetworkParams.getAdResponse()?.getDataSource()
        )
    }

    /**
     * Starts the Viber Exchange ad handler.
     *
     * This method checks if the ad quality properties and ad response are available,
     * then initializes the ViberExchangeAdAdapter with the relevant data.
     *
     * @param adObject The ad object to be used for rendering.
     * @param adViewTagger Optional tagger for the ad view.
     */
    override fun startAdHandler(
        adObject: Any?,
        adViewTagger: AdInfo2?
    ) {
        // Ensure ad quality properties are available
        val adQualityProperties = adQualityProperties
            ?: return

        // Ensure ad response is available
        val adDataSource = adNetworkParams.getAdResponse() as? AdDataSource<Any>
            ?: return
        // Initialize the ViberExchangeAdAdapter with the necessary parameters
        viberExchangeAdapter3 = ViberExchangeAdAdapter(
            adNetworkParams.getMediatorExtraData()
                .getMediatorSdk(),
            adNetworkParams.getMediatorExtraData()
                .getAdObject(),
            adQualityProperties,
            adDataSource
        )
    }
}
