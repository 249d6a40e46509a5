package p.haeg.ads

import com.mibefen.sdk.engine.adformat.AdDataType
import com.mibefen.sdk.engine.adformat.AdFormat
import java.lang.ref.WeakReference

/**
 * Factory for creating [AdListener2] instances
 * based on the provided [AdNetworkParams].
 */
class AdHandlerFactory : AdFactory {

    /**
     * Creates an [AdListener2] based on the provided [AdNetworkParams].
     *
     * This factory method determines the appropriate handler for an advertisement
     * based on whether it's an interstitial ad and the specified mediator SDK.
     * The handler is then used to load the ad and to pick the renderer.
     *
     * @param adNetworkParams The parameters containing information about
     * the ad network and the ad object.
     * @return An [AdListener2] instance, or null when the handler
     * already provides a data holder.
     */
    override fun createHandler(
        adNetworkParams: AdNetworkParams,
    ): AdListener2? {
        // Determine the appropriate handler for the ad based on its format and mediator SDK
        val adHandler = if (adNetworkParams.isInterstitial()) {
            // Interstitials always get a UnityAdResponse fixed to INTERSTITIAL. Every other ad gets a
            // handler chosen by the mediator SDK. Either way, loadAd receives only a weak
            // reference, so the handler does not keep the ad object alive.
            UnityAdResponse(AdFormat.INTERSTITIAL)
        } else {
            SdkAdHandler(adNetworkParams.getMediatorExtraData().getMediatorSdk())
        }

        // Attempt to load the ad using the determined handler
        adHandler.loadAd(
            WeakReference(
                if (adNetworkParams.isInterstitial())
                    adNetworkParams.getFullscreenAdObject()
                else
                    adNetworkParams.getAdObject()
            )
        )

        // Retrieve the ad data holder from the handler
        adHandler.getAdDataHolder()?.let {
            // If a data holder is available, set it and return
            adNetworkParams.setDataHolder(it)
            // Returning here skips setDataSource and renderer creation. The caller gets no
            // listener and relies on the data holder instead.
            return null
        }

        // If no data holder is available, set the data source and create the ad renderer
        adNetworkParams.setDataSource(adHandler)
        // With no else branch, this when only compiles while its cases cover every AdDataType.
        return when (adHandler.getDataType()) {
            // Return the appropriate ad renderer based on the ad data type
            AdDataType.JSON -> UnityInterstitialAdapter(adNetworkParams)
            AdDataType.VAST -> UnityInterstitialAd(adNetworkParams)
            // UNKNOWN falls back to the MRAID renderer.
            AdDataType.MRAID, AdDataType.UNKNOWN -> MraidAdRenderer(adNetworkParams)
        }
    }
}
