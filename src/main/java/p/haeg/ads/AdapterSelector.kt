/*
 * Builds the adapter for a Prebid interstitial. A PrebidWinningBidExtractor over a weak reference
 * to the ad object becomes the params' data source, and a VAST ad selects the VAST adapter.
 */
package p.haeg.ads

import java.lang.ref.WeakReference

internal class AdapterSelector : AdNetworkAdapterFactory {

    override fun createAdapter(adNetworkParams: AdNetworkParams): AdCallback {
        val extractor = PrebidWinningBidExtractor(adNetworkParams)
        adNetworkParams.adDataSource = extractor
        extractor.setAdReference(WeakReference(adNetworkParams.adObject))
        return if (extractor.isVastAd())
            PrebidInterstitialVastAdapter(adNetworkParams)
        else
            PrebidInterstitialAdapter(adNetworkParams)
    }
}
