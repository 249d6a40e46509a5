/*
 * Picks the adapter for an ad network. It builds ad data from the ad view through InMobiAdHandler
 * and stores that data on the params. It returns InMobiAdapter only when the data is JSON.
 */
package p.haeg.ads

import com.mibefen.sdk.engine.adformat.AdDataType
import java.lang.ref.WeakReference

internal class AdNetworkStrategyFactory : AdNetworkAdapterFactory {
    override fun createStrategy(adNetworkParams: AdNetworkParams): AdCallback? {

        val adHandler = InMobiAdHandler(adNetworkParams)
        adHandler.dispatchAdView(WeakReference(adNetworkParams.adView()))
        val adData = adHandler.buildAdData()
        adNetworkParams.setAdDataSource(adData)

        // A null adData gives a null type, which matches no branch, so it also gets
        // DefaultAdapter.
        return when (adData?.getAdDataType()) {
            AdDataType.JSON -> InMobiAdapter(adNetworkParams)
            else -> DefaultAdapter(adNetworkParams)
        }
    }

}
