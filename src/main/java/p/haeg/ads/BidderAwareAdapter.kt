/*
 * Passes an ad view, paired with this adapter's bidder UUID, to the base two-argument a,
 * discarding any Exception thrown.
 */
package p.haeg.ads

import java.lang.ref.WeakReference

class BidderAwareAdapter(
    adNetworkParams: AdNetworkParams,
    val bidderUUID: String
) : BidderBaseAdapter(adNetworkParams) {

    override fun a(adView: WeakReference<Any>) {
        try {
            a(adView, bidderUUID)
        } catch (e: Exception) {
            // failures are ignored
        }
    }
}
