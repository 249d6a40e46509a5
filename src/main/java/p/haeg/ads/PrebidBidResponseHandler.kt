/*
 * Extracts the creative ID and ad markup for one impression from a Prebid bid response.
 * parseBidFromAdView acts only when the Prebid networking class is present and the data type or ad
 * ID is still unknown. It then fetches the response string and walks the seatbid entries until it
 * finds a bid whose impid equals the uuid.
 */
package p.haeg.ads

import com.mibefen.sdk.engine.adformat.AdDataType
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.lang.ref.WeakReference

internal abstract class PrebidBidResponseHandler(adNetworkParams: AdNetworkParams) : PrebidAdapterBase(adNetworkParams) {

    @Throws(JSONException::class)
    final override fun parseBidFromAdView(adView: WeakReference<Any>, uuid: String) {
        if (isClassAvailable("org.prebid.mobile.rendering.networking.BaseNetworkTask") && (getAdDataType() == AdDataType.UNKNOWN || getAdId().isBlank()))
            fetchResponseString(adView)?.let {
                parseBids(JSONObject(it), uuid)
            }
    }

    protected fun parseBids(json: JSONObject, affectedBidId: String) {
        json.optJSONArray("seatbid")?.run {
            for (i in 0 until length()) {
                // A seat with no bid array ends the whole search, not just this seat.
                val bids = optJSONObject(i).optJSONArray("bid") ?: return
                if (findMatchingBid(bids, affectedBidId) != null) break
            }
        }
    }

    protected fun findMatchingBid(bid: JSONArray, affectedBidId: String): JSONObject? = bid.run {
        for (i in 0 until length()) {
            optJSONObject(i)?.takeIf { affectedBidId == it.optString("impid") }?.apply {
                setAdId(optString("crid"))
                parseAdMarkup(optString("adm"))
                return this
            }
        }
        return null
    }
}
