package p.haeg.ads

/**
 * Bidder entry that needs no adapter of its own: [createAdapter] always returns null.
 */
class NetworkBidder(
    val adapterConfig: InAppBiddingFactory?, val bidderUUID: String
) : BidderAdapterFactory {
    /**
     * Callers always get null for this bidder and must handle it.
     */
    override fun createAdapter(adNetworkParams: AdNetworkParams): AdCallback? {
        return null
    }
}
