/*
 * Reads the winning bid from a Prebid banner, interstitial or rewarded unit, and passes its markup
 * and creative id to the base handler.
 */
package p.haeg.ads

import com.mibefen.sdk.engine.adformat.AdDataType
import java.lang.ref.WeakReference
import org.prebid.mobile.api.rendering.BannerView
import org.prebid.mobile.api.rendering.InterstitialAdUnit
import org.prebid.mobile.api.rendering.RewardedAdUnit

class PrebidWinningBidExtractor(adNetworkParams : AdNetworkParams) : PrebidBidResponseHandler(adNetworkParams) {

    /**
     * Parses the bid response for Prebid winning bids.
     */
    override fun parseBidResponse(adView: WeakReference<Any>) {
        try {
            // Nothing is parsed once a data type is known or after the view has been collected.
            if (getAdDataType() != AdDataType.UNKNOWN || adView.get() == null)
                return
            val view = adView.get()

            val winningBid = when (view) {
                is BannerView -> view.bidResponse.winningBid

                is InterstitialAdUnit -> view.bidResponse.winningBid

                is RewardedAdUnit -> view.bidResponse.winningBid

                else -> null
            }

            // Markup is parsed before the creative id is set; with no winning bid, both are left
            // untouched.
            winningBid?.let {
                parseAdMarkup(it.adm)

                val creativeId = it.crid
                setAdId(creativeId)
            }

        } catch (e: Exception) {
        }
    }
}
