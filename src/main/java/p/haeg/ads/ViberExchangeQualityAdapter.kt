/*
 * Ad-quality adapter for VIBER_EXCHANGE. When an ad arrives, it wraps the data found at j().j() in
 * a ViberExchangeAdAdapter and stores that in i. The init block makes its two setup calls with
 * values from the network params, so they run before any ad arrives.
 */
package p.haeg.ads

import com.mibefen.sdk.adapter.AdQualityAdNetworkProperties
import com.mibefen.sdk.engine.AdSdk

class ViberExchangeQualityAdapter(
    adQualityAdNetworkProperties: AdQualityAdNetworkProperties,
    adNetworkParams: AdNetworkParams
) : AdQualityAdapter(
    adQualityAdNetworkProperties = adQualityAdNetworkProperties,
    adSdk = AdSdk.VIBER_EXCHANGE, adNetworkParams, false
) {
    init {
        a(adNetworkParams.b(), adNetworkParams.i(), null)
        h.a(adNetworkParams.j()?.a())
    }

    override fun a(adObject: Any?, mediaView: AdData2?) {
        // No wrapper is built when there are no ad-quality properties or when j().j() is not an
        // AdDataBase; i then keeps whatever it held before.
        getAdQualityProperties()?.let { props ->
            val adData = j()
                .j() as? AdDataBase<*> ?: return
            // Mediation and ad object are both read through j().i() as they stand when this call
            // runs.
            i = ViberExchangeAdAdapter(
                mediation = j().i().j(),
                adObject = j().i().i(),
                adQualityProperties = props,
                extractor = adData
            )
        }
    }

    /**
     * Both hooks return null unconditionally.
     */
    override fun e(data: Any): Void? = null

    override fun f(rootView: Any?): Void? = null
}
