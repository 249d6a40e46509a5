/*
 * Parses an ad payload given as a string, either plain JSON or an IronSourceAES-encoded string. It
 * exposes the first bid's creative id, markup type, render type and markup. fetch does the whole
 * parse once, and the getters serve the cached fields until reset clears them. getAdDataKind maps
 * the format passed in to the matching JSON data kind.
 */
package p.haeg.ads

import com.mibefen.sdk.engine.adformat.AdDataType
import com.mibefen.sdk.engine.adformat.AdFormat
import com.ironsource.mediationsdk.utils.IronSourceAES
import java.lang.ref.WeakReference
import java.net.URLDecoder
import org.json.JSONObject

internal class JsonAdDataTask(private val adFormat: AdFormat) : AdDataBase<Any>() {

    private var creativeId: String? = null
    private var adMarkupJSON: JSONObject? = null
    private var adMarkup: String? = null
    private var sourceType: RenderType = RenderType.UNKNOWN
    private var dataType: AdDataType = AdDataType.JSON

    override fun onStart() {
        //no-op
    }

    override fun fetch(adView: WeakReference<Any?>) {
        // A non-empty creative id means an earlier fetch succeeded, so parsing is skipped; the
        // weakly held object must be a String.
        if (!creativeId.isNullOrEmpty()) return
        if (adView.get() !is String) return
        runCatchingSafe {
            val rawData = adView.get() as String
            // Input containing a brace is taken as JSON as it stands; anything else is decoded
            // first.
            val json = if (rawData.contains("{")) {
                rawData
            } else {
                IronSourceAES.decode(
                    "<IRONSOURCE_DECRYPTION_KEY>",
                    rawData
                )
            }
            (JSONObject(json).findValue("adMarkup") as String?)?.let {
                // The adMarkup value is URL-encoded JSON, and only the first entry of seatbid.bid
                // is kept: for {"seatbid":{"bid":[{"crid":"c1"},{"crid":"c2"}]}}, adMarkupJSON
                // becomes {"crid":"c1"}.
                adMarkupJSON = JSONObject(URLDecoder.decode(it, "utf-8"))
                    .optJSONObject("seatbid")?.optJSONArray("bid")?.getJSONObject(0)
            }
            // optString yields an empty string when crid is missing, so a bid without one is
            // parsed again on the next fetch.
            creativeId = adMarkupJSON?.optString("crid")
            adMarkupJSON?.optJSONObject("ext")?.optString("type")?.let {
                // The match ignores case, so "mraid" also selects MRAID; any other type, empty
                // included, selects JSON.
                dataType = if (it.equals("MRAID", true)) AdDataType.MRAID else AdDataType.JSON
            }
            parseVideoSource()
        }
    }

    private fun parseVideoSource() {
        // The videoSource value must be a JSONObject, or the cast below throws.
        adMarkupJSON?.findValue("videoSource")?.let { adMarkupVideoSource ->
            adMarkupVideoSource as JSONObject
            // An mp4 entry marks the ad as video and leaves adMarkup unset; otherwise the mraid
            // markup is used, falling back to html when mraid is empty or missing.
            sourceType = if (adMarkupVideoSource.has("videoformat_mp4")) {
                RenderType.VIDEO
            } else {
                adMarkup = adMarkupVideoSource.optString("mraid")
                if (adMarkup.isNullOrEmpty()) {
                    adMarkup = adMarkupVideoSource.optString("html")
                }
                RenderType.HTML
            }
        }
    }

    /**
     * sourceType and dataType go back to their initial values, so a new parse does not report the
     * previous ad's types.
     */
    override fun reset() {
        creativeId = null
        adMarkupJSON = null
        adMarkup = null
        sourceType = RenderType.UNKNOWN
        dataType = AdDataType.JSON
    }

    override fun getVoidData(): Void? = null

    override fun getData(): JSONObject? = adMarkupJSON

    override fun getSourceType(): RenderType = sourceType

    override fun getDataType(): AdDataType = dataType

    override fun getMarkup(adObject: Any?): String? {
        return adMarkup
    }

    override fun getCreativeIdOrEmpty(): String = creativeId.orEmpty()

    override fun getResult(): String? = adMarkup

    /**
     * Formats other than interstitial and rewarded have no kind and yield null.
     */
    override fun getAdDataKind(): AdDataKind? {
        return when (adFormat) {
            AdFormat.INTERSTITIAL -> AdDataKind.INTERSTITIAL_AD_JSON
            AdFormat.REWARDED -> AdDataKind.REWARDED_AD_JSON
            else -> {
                null
            }
        }
    }
}
