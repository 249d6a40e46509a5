/*
 * Builds the renderer for an ad-quality network. A fresh listener is set as the params' callback,
 * and the listener's data type then picks the JSON, VAST or default adapter; all three get the
 * same properties and params.
 */
package p.haeg.ads

import com.mibefen.sdk.adapter.AdQualityAdNetworkProperties
import com.mibefen.sdk.engine.adformat.AdDataType
import java.lang.ref.WeakReference

internal class AdQualityAdNetworkFactory(
    private val adQualityAdNetworkProperties: AdQualityAdNetworkProperties
) : AdNetworkAdapterFactory {

    override fun createAdapter(adNetworkParams: AdNetworkParams): AdDataRenderer {
        val listener = AdQualityListener(
            adQualityAdNetworkProperties
        )
        // The listener's ad view is a weak reference to the properties object, not to an on-screen
        // view.
        listener.setAdView(WeakReference<Any>(adQualityAdNetworkProperties))
        adNetworkParams.setCallback(listener)
        return when (listener.dataType) {
            AdDataType.JSON -> AdQualityJsonAdapter(adQualityAdNetworkProperties, adNetworkParams)
            AdDataType.VAST -> AdQualityVastAdapter(adQualityAdNetworkProperties, adNetworkParams)
            else -> AdQualityDefaultAdapter(adQualityAdNetworkProperties, adNetworkParams)
        }
    }
}
