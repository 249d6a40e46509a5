/*
 * Optional header-bidding details of an ad: bidder, vendor, CPM, currency, creative.
 */
package p.haeg.ads

data class HeaderBiddingProperties(

    val biddingName: String? = null,

    val vendorName: String? = null,

    val cpm: Double? = null,

    val currency: String? = null,

    val creativeId : String? = null
)
