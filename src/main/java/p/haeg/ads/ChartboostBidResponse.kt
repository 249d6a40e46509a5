/*
 * Decodes a bid payload, given as a Base64 string in a weak reference, into markup, creative id,
 * bid id and render types. parseResponse decodes the JSON and picks one of two layouts. A seatbid
 * array goes to parseSeatBidArray. Anything else goes to parseJsonBid, which reads renderables and
 * event tracker bodies. Both parsers class the markup as VAST video or MRAID HTML and store it in
 * vastXml or htmlMarkup for the getters. The fields persist across calls, and clearRawData is what
 * lets a new payload be parsed.
 */
package p.haeg.ads

import android.util.Base64
import com.mibefen.sdk.engine.adformat.AdDataType
import org.json.JSONArray
import org.json.JSONObject
import java.lang.ref.WeakReference
import java.nio.charset.StandardCharsets
import java.util.Locale

class ChartboostBidResponse : AdDataBase<Any>() {


    private var rawBiddingData: String? = null
    private var bidId: String? = null
    private var adData: String? = null
    private var vastXml: String? = null
    private var htmlMarkup: String? = null
    /**
     * Starts as "" rather than null, and parseJsonBid treats a blank value as not yet found.
     */
    private var creativeId: String = ""
    private var adDataType: AdDataType = AdDataType.UNKNOWN
    private var rendererType: RenderType = RenderType.UNKNOWN

    override fun parseResponse(adView: WeakReference<Any>) {
        // Parses only once while adData is set. clearRawData nulls adData, which allows a later
        // call to parse again.
        if (!adData.isNullOrBlank()) return

        // A collected referent or a non-String payload gives null here, and nothing is parsed.
        rawBiddingData = adView.get() as? String
        if (rawBiddingData == null) return
        runCatchingSafe {

            // The payload is Base64 of UTF-8 JSON. Decode and JSON failures are handled inside
            // runCatchingSafe.
            val bytes = Base64.decode(rawBiddingData, Base64.DEFAULT)
            val decodedString = String(
                bytes,
                StandardCharsets.UTF_8
            )
            val jsonObject = JSONObject(decodedString)
            // A response with a seatbid array goes to the bid parser. Without one, the object is
            // read as renderables plus config.
            val bidArray: JSONArray? = findValue(jsonObject, "seatbid")
            // let returns Unit, which is non-null, so the run branch executes only when findValue
            // gives no seatbid array.
            bidArray?.let {
                parseSeatBidArray(it)
            } ?: run {
                parseJsonBid(jsonObject)
            }
        }
    }

    fun parseJsonBid(jsonObject: JSONObject) {
        // Only the first renderable is used. If it is missing, adData stays null.
        val renderablesArray = jsonObject.optJSONArray("renderables")
        val bannerObj = renderablesArray?.optJSONObject(0)
        adData = bannerObj?.optString("adm")

        // Lowercased with Locale.ROOT, so "VAST" from the payload matches "vast" below on any
        // device locale.
        val markupType = bannerObj?.optString("markup_type")?.lowercase(Locale.ROOT).orEmpty()
        // A markup_type of "vast", or markup starting with "<VAST" or "<?xml" (any case), is
        // treated as video. Anything else, including empty markup, is treated as HTML.
        when{
            // Example: markup_type "VAST" with adm "<div>" lowercases to "vast". The ad is classed
            // as VAST video even though the markup is HTML, so vastXml holds "<div>".
            markupType == "vast" ||
                    adData?.startsWith("<VAST", true) == true ||
                    adData?.startsWith("<?xml", true) == true ->{
                adDataType = AdDataType.VAST
                rendererType = RenderType.VIDEO
                vastXml =adData
            }
            else->{
                adDataType = AdDataType.MRAID
                rendererType = RenderType.HTML
                htmlMarkup = adData
            }
        }

        val config = jsonObject.optJSONObject("config")
        val eventTrackers = config?.optJSONArray("event_trackers")


        // With no config or no event_trackers the size is 0, so the loop is skipped and both ids
        // keep their previous values.
        val size = eventTrackers?.length() ?: 0

        for (i in 0 until size) {
            // Stops scanning once both ids are set. For each id, the first non-blank value wins.
            if(!creativeId.isBlank() && !bidId.isNullOrBlank()) return
            val tracker = eventTrackers?.optJSONObject(i)
            val body = tracker?.optString("body").orEmpty()
            // Only bodies that look like JSON objects are parsed. A malformed body still throws
            // from the JSONObject constructor.
            if(!body.isBlank() && body.startsWith("{")){
                val bodyJson = JSONObject(body)
                // optString gives "" for a missing key, so a body without creative_id leaves
                // creativeId blank for a later tracker to fill. Example: a body
                // {"creative_id":"c1","auction_id":"a1"} sets both ids, and the next iteration
                // returns.
                if(creativeId.isBlank()){
                    creativeId = bodyJson.optString("creative_id")
                }
                if(bidId.isNullOrBlank()){
                    bidId = bodyJson.optString("auction_id")
                }

            }
        }
    }

    fun parseSeatBidArray(bidArray: JSONArray) {
        val firstBidArray = bidArray.optJSONObject(0)
        val bidArrayInner = firstBidArray?.optJSONArray("bid")
        // Reads only the first bid of the first seatbid. With no bid, all fields keep their
        // previous values.
        val bid = bidArrayInner?.optJSONObject(0) ?: run{ return }
        // Both ids are overwritten on every call, and optString turns a missing crid or id into
        // "".
        this.creativeId = bid.optString("crid")
        bidId = bid.optString("id")
        // adm may arrive Base64-encoded. Plain markup such as "<VAST..." fails decoding on '<' and
        // is kept as is.
        adData = bid.optString("adm").let {
            try {

            val decodedBytes = Base64.decode(it, Base64.DEFAULT)
            String(decodedBytes, StandardCharsets.UTF_8)

        } catch (e: Exception) {
            it
        }
        }
        // optString never returns null, so adData is always non-null here and one branch always
        // runs. Unlike parseJsonBid, no markup_type is consulted.
        adData?.let { markup ->
            when{
                markup.startsWith("<VAST", true) ||
                markup.startsWith("<?xml", true)->{
                    adDataType = AdDataType.VAST
                    rendererType = RenderType.VIDEO

                    vastXml = markup

                }
                else->{
                    adDataType = AdDataType.MRAID
                    rendererType = RenderType.HTML
                    htmlMarkup = markup
                }
            }
        }

    }

    override fun reset() {

    }

    override fun getAdDataType(): AdDataType {
        return adDataType
    }

    override fun getRendererType(): RenderType {
        return rendererType
    }

    /**
     * Returns "" rather than null when no creative id was found.
     */
    override fun getCreativeId(): String? {
        return creativeId
    }

    override fun getNullValue(): Nothing? {
        return null
    }

    override fun getHtml(): String? {
        return htmlMarkup
    }

    override fun getVastXml(): String? {
        return vastXml
    }

    /**
     * Drops the raw and combined markup but keeps the HTML and VAST copies that the getters
     * return.
     */
    override fun clearRawData() {
        rawBiddingData = null
        adData = null
    }

    override fun getData(): String? {
        return adData
    }

    /**
     * Null until a payload sets it, and "" when the chosen field was missing.
     */
    fun getBidId(): String? {
        return bidId
    }


}
