/*
 * Creates a bidder renderer only when the params carry bidder settings and a view is found for
 * them. The bidder-aware callback is attached before the result adapter is returned.
 */
package p.haeg.ads

import java.lang.ref.WeakReference

class BidderAdNetworkFactory(
    private val bidderUUID: String
) : BidderAdapterFactory {

    override fun createBidder(adNetworkParams: AdNetworkParams): AdDataRenderer? {
        if (adNetworkParams.bidderSettings == null) return null

        val adView = BidderLookup.instance.find(adNetworkParams) ?: return null
        val bidderAwareAdapter = BidderAwareAdapter(adNetworkParams, bidderUUID)

        adNetworkParams.setCallback(bidderAwareAdapter)
        bidderAwareAdapter.setAdView(WeakReference<Any>(adView))
        return BidderResultAdapter(adNetworkParams)
    }
}
