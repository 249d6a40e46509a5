/*
 * Turns a Base64 ad payload into creative id, data type, render type and content for the formats
 * it serves. loadAd decodes the payload, finds the media entry that carries a contentType, records
 * its creativeId and resolves its ContentType. Tracker types go to the HeaderBiddingHelper. The
 * rest get a render type and have their content read as JSON data, MRAID markup or VAST text,
 * chosen by dataType. The getters expose these fields, and clear empties the content fields so a
 * new payload can be loaded.
 */
package p.haeg.ads

import android.util.Base64
import com.mibefen.sdk.engine.AdSdk
import com.mibefen.sdk.engine.adformat.AdDataType
import com.mibefen.sdk.engine.adformat.AdFormat
import org.json.JSONObject
import java.lang.ref.WeakReference
import java.net.URLDecoder
import java.nio.charset.StandardCharsets

/**
 * Parses one Base64-encoded ad payload into creative id, markup, content and types.
 */
class UnityAdResponse(private val adFormat: AdFormat) : AdDataBase<Any>() {

    private var creativeId: String? = null
    private var data: JSONObject? = null
    private var decodedUrl: String? = null
    private var markup: String? = null
    private var adContent: String? = null
    private var dataType: AdDataType = AdDataType.UNKNOWN
    private var contentType: ContentType = ContentType.UNKNOWN
    private var renderType: AdType = AdType.UNKNOWN
    private var unityConfig: UnityInterstitialConfig? = null
    /**
     * Decides which content types count as tracker types and exposes what it parsed through
     * getTrackingData. clear releases it.
     */
    private val tracker = HeaderBiddingHelper()

    init {
        // Construction fails if the registered interstitial config is not a
        // UnityInterstitialConfig, since the hard cast runs here.
        loadUnityConfig()
    }

    override fun loadAd(adView: WeakReference<Any>) {
        // Once a creative id is set, later calls do nothing until clear() resets it; only String
        // payloads are parsed.
        if (!creativeId.isNullOrEmpty()) return
        if (adView.get() !is String) return

        try {
            // Decoding and JSON errors from parseResponse fall into the catch below and leave
            // creativeId as it was, so a later call can try again.
            val contentObj = parseResponse(adView)
            val mediaContentObj = contentObj.optJSONObject("media")
                ?.findObjectWithKey("contentType") ?: return
            // The first key of the object holding "contentType" is taken; a non-object value under
            // it stops parsing.
            val contentKey = mediaContentObj.keys().next()
            val contentInfo = mediaContentObj.optJSONObject(contentKey) ?: return

            // Set before type resolution, so a failure in later steps still blocks reprocessing.
            creativeId = contentInfo.optString("creativeId")
            // resolveDataType runs inside runCatchingSafe, so its failures never reach the catch.
            // It must set contentType before the tracker check below.
            resolveDataType(contentInfo)

            // Tracker types skip render and content handling, and dataType keeps its previous
            // value.
            if (tracker.containsType(contentType)) {
                tracker.parse(
                    contentObj, contentInfo, ::findTagAndDecode
                )
                return
            }
            resolveRenderType(contentInfo)
            processContent(contentInfo)
        } catch (e: Exception) {
            e.log()
        }
    }

    fun resolveDataType(contentObj: JSONObject) = runCatchingSafe {
        // An unmatched or missing "contentType" becomes UNKNOWN.
        contentType = ContentType.values().find { it.typeName() == contentObj.optString("contentType", "") } ?: ContentType.UNKNOWN
        if (!tracker.containsType(contentType)) {
            // MRAID_HTML_VIDEO still maps to MRAID, so processContent treats it as markup rather
            // than VAST.
            dataType = when (contentType) {
                ContentType.MRAID_HTML,
                ContentType.MRAID_HTML_URL,
                ContentType.MRAID_HTML_VIDEO,
                ContentType.MRAID_HTML_ENCODED -> AdDataType.MRAID
                ContentType.VAST, ContentType.VAST_ENCODED -> AdDataType.VAST
                ContentType.JSON -> AdDataType.JSON
                else -> AdDataType.UNKNOWN
            }
        }
    }

    fun parseResponse(adView: WeakReference<Any>): JSONObject {
        val rawAd = adView.get() as String?
        val decoded = Base64.decode(rawAd, Base64.DEFAULT)
        val dataResult = String(decoded, StandardCharsets.UTF_8)
        // Example: a decoded cb({"a":1}); is cut to {"a":1}, from the first '{' to the last '}'.
        // Text with no '{' goes to JSONObject as is and throws.
        return if (dataResult.contains("{")) {
            JSONObject(dataResult.substring(dataResult.indexOf("{"), dataResult.lastIndexOf("}") + 1))
        } else {
            JSONObject(dataResult)
        }
    }

    fun processContent(contentObj: JSONObject) = runCatchingSafe {
        val content = contentObj.optString("content")
         // UNKNOWN and any other dataType leave all content fields untouched.
         when (dataType) {
            AdDataType.JSON -> parseData(content)
            AdDataType.MRAID -> parseMarkup(content)
            AdDataType.VAST -> storeContent(content)
            else -> {}
        }
    }

    /**
     * Unlike parseMarkup, this catches its own errors, so a JSON failure here never reaches the
     * runCatchingSafe in processContent.
     */
    private fun parseData(content: String) {
        try {
            // Data is assigned first, so if store id resolution fails it keeps the content without
            // "landing_page".
            val json = JSONObject(content).also { data = it }
            val appUrl = AppStoreIdResolver.resolve(json.optString("appStoreId"))
            data?.put("landing_page", appUrl)
        } catch (e: Exception) {
            e.log()
        }
    }

    private fun parseMarkup(content: String) {
        // Non-JSON content throws, is logged by processContent, and markup keeps its previous
        // value.
        markup = findTagAndDecode(JSONObject(content))
    }

    private fun storeContent(content: String) {
        // Base64 is tried first and the raw text is kept if that fails; URL decoding then applies
        // only when '%' or '+' is present.
        adContent = if (contentType == ContentType.VAST_ENCODED) {
            runCatching {
                String(Base64.decode(content, Base64.DEFAULT), StandardCharsets.UTF_8)
            }.getOrNull() ?: content
        } else {
            content
        }.run { decodeUrlSafe(this) ?: this }
    }

    /**
     * "ad_html" is checked before "markup" and the first non-blank match wins. The URL-decoded
     * form is preferred, falling back to the raw text when decoding fails or is blank; decodedUrl
     * records the decoded form.
     */
    fun findTagAndDecode(contentJson: JSONObject): String? = runCatchingSafe {
        val tags = arrayOf("ad_html", "markup")
        var rawValue: String? = null
        for (tag in tags) {
            // Example: {"ad_html":"","markup":"%3Cdiv%3E"} skips the blank ad_html and returns
            // "<div>", which is also stored in decodedUrl.
            rawValue = findValue<String>(contentJson, tag)?.takeIf { it.isNotBlank() }?.let { raw ->
                runCatchingSafe {
                    URLDecoder.decode(raw, "UTF-8").takeIf { it.isNotBlank() }?.also { decoded ->
                        decodedUrl = decoded
                    }
                } ?: raw
            }
            // rawValue is reassigned on each pass, so breaking here keeps the first tag that
            // produced a value.
            if (rawValue != null) break
        }
        rawValue
    }

    fun resolveRenderType(contentObj: JSONObject) = runCatchingSafe {
        val type = contentObj.optString("adType", "")
        // Missing or unknown adType becomes NORMAL, and "MRAID" renders as HTML.
        renderType = when (type) {
            "VIDEO" -> AdType.VIDEO
            "MRAID" -> AdType.HTML
            else -> AdType.NORMAL
        }
    }

    fun loadUnityConfig() {
        // The cast throws if the returned config is of another type.
        unityConfig = AdManager.getInstance().getConfig(AdSdk.UNITY, AdFormat.INTERSTITIAL) as UnityInterstitialConfig
    }

    override fun getData(): JSONObject? {
        return data
    }

    override fun getTrackingData(): ScarBiddingRedirectData {
        return tracker.getMeta()
    }

    override fun getMarkupContent(): String? {
        return markup
    }

    override fun getAdContent(): String? {
        return adContent
    }

    override fun getMarkup(ad: Any?): String? {
        return markup
    }

    override fun getCreativeId(): String {
        // Returns "" both before parsing and when the payload had no creativeId.
        return creativeId?:""
    }

    override fun getRenderType(): AdType {
        return renderType
    }

    override fun getDataType(): AdDataType {
        return dataType
    }

    override fun initTracker() {
        // clear() nulls the config, so it is reloaded here.
        loadUnityConfig()
    }

    override fun getConfigType(): AdDataKind? {
        // Only interstitial and rewarded formats have a data kind.
        return when (adFormat) {
            AdFormat.INTERSTITIAL -> AdDataKind.INTERSTITIAL_AD_JSON
            AdFormat.REWARDED -> AdDataKind.REWARDED_AD_JSON
            AdFormat.BANNER -> null
            AdFormat.REWARDED_INTERSTITIAL -> null
            AdFormat.NATIVE -> null
            AdFormat.SPLASH_SCREEN -> null
        }
    }


    override fun clear() {
        // The three type fields and decodedUrl keep their values.
        tracker.release()
        creativeId = null
        data = null
        adContent = null
        markup = null
        unityConfig = null
    }

    /**
     * Only findTagAndDecode writes it and nothing resets it, so it can hold the decoded markup of
     * an earlier payload.
     */
    fun getDecodedUrl(): String? {
        return decodedUrl
    }
}
