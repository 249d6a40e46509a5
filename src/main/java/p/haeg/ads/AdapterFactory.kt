/*
 * Wraps the ad object weakly in an InMobiAdHandler, stores and starts the handler's ad data, and
 * returns an AdCallbackResult for the same params.
 */
package p.haeg.ads

import java.lang.ref.WeakReference

internal class AdapterFactory : AdNetworkAdapterFactory {

    override fun createAdapter(adNetworkParams: AdNetworkParams): AdCallback {
        val adHandler = InMobiAdHandler(adNetworkParams)
        adHandler.dispatchAdView(WeakReference(adNetworkParams.adObject))
        val adData = adHandler.createAdData()
        adNetworkParams.setAdData(adData)
        adData?.start()
        return AdCallbackResult(adNetworkParams)
    }
}
