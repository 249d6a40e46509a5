/*
 * Builds an AdDataHolder from two JSON objects: the raw object supplies a header-bidding adapter
 * name decoded from a base64 "hbMeta" entry, and the inner object's "content" string is parsed and
 * handed to a caller-supplied tag finder. Each parse call replaces meta, and release frees the
 * held data before clearing it.
 */
package p.haeg.ads

import android.util.Base64
import java.nio.charset.StandardCharsets
import org.json.JSONObject

internal class HeaderBiddingHelper {
    // Reads the header-bidding adapter name from the base64-encoded "hbMeta" entry.
    private class HbAdapterNameReader(
        private val json: JSONObject
    ) : () -> String? {
        override fun invoke(): String? {
            val encodedHbMeta = JsonUtils.findValue(json, "hbMeta") as String?
            var decodedHbMeta: String? = null
            encodedHbMeta?.let { hbMeta ->
                decodedHbMeta = String(Base64.decode(hbMeta, Base64.DEFAULT), StandardCharsets.UTF_8)
                val decoded = JSONObject(decodedHbMeta!!)
                val isHeaderBidding = decoded.optBoolean("isHB")
                val adapterName = decoded.optString("dspid")
                // For decoded {"isHB":true,"dspid":"x"} this yields "x"; isHB false or a blank
                // dspid yields "", and a missing hbMeta leaves the result null.
                decodedHbMeta = if (isHeaderBidding && adapterName.isNotBlank()) adapterName else ""
            }
            return decodedHbMeta
        }
    }

    /**
     * Computed once per instance; both substring checks are case-sensitive.
     */
    private val allowedTypes = ContentType.values().filter { contentType ->
        contentType.networkName.contains("admob") &&
                contentType.name.contains("REDIRECTION")
    }

    var meta: AdDataHolder? = null
        private set

    fun parse(
        rawJson: JSONObject, innerJson: JSONObject,
        tagFinderFun: (JSONObject) -> String?
    ) {
        // The "content" entry must hold JSON object text, or the JSONObject constructor throws and
        // meta keeps its previous value.
        meta = AdDataHolder(
            hbAdapterName = readHbAdapterName(rawJson),
            tagId = tagFinderFun(JSONObject(innerJson.optString("content")))
        )
    }

    fun containsType(contentType: ContentType) =
        allowedTypes.contains(contentType)

    private fun readHbAdapterName(json: JSONObject) =
        JsonUtils.runCatchingSafe(HbAdapterNameReader(json)) ?: ""

    fun release() {
        meta?.release()
        meta = null
    }
}
