/*
 * Looks up a winning banner bid from the VIBER_EXCHANGE network once, at construction, and then
 * serves it as the callback adapter and the bid's web view. After release drops the bid,
 * createResult and createSource return null.
 */
package p.haeg.ads

import android.webkit.WebView
import com.mibefen.sdk.adapter.AdQualityAdNetworkProperties
import com.mibefen.sdk.engine.AdSdk
import com.mibefen.sdk.engine.adformat.AdDataType
import com.mibefen.sdk.engine.adformat.AdFormat

class BannerQualityAdapter(private val adNetworkParams: AdNetworkParams) : WeakAdHolder() {

    private var winningBid: AdQualityAdNetworkProperties? = null

    init {
        // Falls back to Unit when the extra data holds no ad object, so the lookup gets a non-null
        // value.
        val adObject = adNetworkParams.mediatorExtraData.adObject ?: Unit
        winningBid = SdkConstants.adQualityManager.adNetworkProtocols()[AdSdk.VIBER_EXCHANGE]?.let { network ->
            network.getWinningBid(adNetworkParams.mediatorExtraData.adUnitId, AdFormat.BANNER, adObject)
        }
    }

    override fun getParams(): AdNetworkParams {
        return adNetworkParams
    }

    override fun createResult(): AdCallback? {
        winningBid?.let {
            // A bid with UNKNOWN content type yields no adapter, the same as having no bid at all.
            if (it.contentType == AdDataType.UNKNOWN) return null
            return AdQualityAdNetworkFactory(it).createAdapter(adNetworkParams)
        }
        return null
    }

    override fun createInfo(): Void? = null

    override fun createSource(): WebView? {
        return winningBid?.webViewRef
    }

    override fun release() {
        super.release()
        winningBid = null
    }
}
