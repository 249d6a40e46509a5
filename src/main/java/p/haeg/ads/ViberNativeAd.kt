/*
 * Native-ad adapter for Viber Exchange that asks the registered ad quality protocol for the
 * winning bid on this ad unit at construction time. buildRenderer wraps that bid in a
 * ViberExchangeAdAdapter paired with a NativeJsonMetaDataExtractor. With no bid, or a bid whose
 * content type is UNKNOWN, it returns an empty bundle. getAdSource exposes the bid's WebView until
 * release drops the properties.
 */
package p.haeg.ads

import android.webkit.WebView
import com.mibefen.sdk.adapter.AdQualityAdNetworkProperties
import com.mibefen.sdk.adapter.AdQualityAdNetworkProtocol
import com.mibefen.sdk.engine.AdSdk
import com.mibefen.sdk.engine.adformat.AdDataType
import com.mibefen.sdk.engine.adformat.AdFormat

class ViberNativeAd(override val adNetworkParams: AdNetworkParams) : BaseAdapter() {
    private var adQualityProperties: AdQualityAdNetworkProperties? = null

    init {
        // A missing extra is replaced by Unit, so getWinningBid always receives non-null options.
        val options = adNetworkParams.mediatorExtraData.extra ?: Unit
        // With no protocol registered for VIBER_EXCHANGE, the properties stay null, and
        // buildRenderer returns an empty bundle.
        adQualityProperties = (SdkConstants.registry.adNetworkProtocols[AdSdk.VIBER_EXCHANGE] as AdQualityAdNetworkProtocol?)?.getWinningBid(
            adNetworkParams.mediatorExtraData.adUnitId,
            AdFormat.NATIVE,
            options
        )
    }

    override fun buildRenderer(): AdInfoBundle {
        // The field is copied to a local so the null check can smart-cast it.
        val adData = adQualityProperties
        return if (adData != null && adData.getContentType() != AdDataType.UNKNOWN) {
            val extractor = NativeJsonMetaDataExtractor()
            // adObject receives the raw extra, which may be null, unlike the Unit fallback used in
            // init.
            val adAdapter = ViberExchangeAdAdapter(
                mediation = adNetworkParams.mediatorExtraData.mediatorSdk,
                adObject = adNetworkParams.mediatorExtraData.extra,
                adQualityProperties = adData,
                extractor = AdQualityListener(adData)
            )
            AdInfoBundle(
                dataExtractor = extractor,
                dataStrategy = adAdapter
            )
        } else {
            AdInfoBundle(null, null)
        }
    }

    override fun release() {
        super.release()
        // After release, getAdSource returns null and buildRenderer returns an empty bundle.
        adQualityProperties = null
    }

    override fun renderer(): Void? {
        return null
    }

    override fun getAdSource(): WebView? {
        return adQualityProperties?.getWebViewRef()
    }

}
