/*
 * Turns the string form of an ad view object into ad fields. parseAdView reads that string as
 * JSON, decompresses its "adunit" string, takes the first entry of "ads" and hands its "ad_markup"
 * object to parseAdMarkup. That method records the creative and ad ids and then takes one of three
 * branches: a "native" template fills a JSON data object through parseNativeData, a found video
 * URL fills one through parseVideoData, and anything else yields MRAID markup through
 * parseVmMarkup. The getters expose the results, and toAdType maps the format, plus the parsed
 * data type for banners, to an AdDataKind.
 */
package p.haeg.ads

import com.mibefen.sdk.engine.adformat.AdDataType
import com.mibefen.sdk.engine.adformat.AdFormat
import org.json.JSONArray
import org.json.JSONObject
import java.lang.ref.WeakReference

class AdMarkupParser(private val adFormat: AdFormat) : AdDataBase<Any>() {

    private var renderType: RenderType = RenderType.UNKNOWN
    override fun getRenderType(): RenderType = renderType

    private var creativeId: String = ""
    override fun getCreativeId(): String = creativeId

    private var adId: String? = null
    override fun getAdId(): String? = adId

    private var adData: JSONObject? = null
    override fun getData(): JSONObject? = adData

    private var vmMarkup: String? = null
    override fun getVmMarkup(): String? = vmMarkup

    private var dataType: AdDataType = AdDataType.UNKNOWN
    override fun getDataType(): AdDataType = dataType

    private var adViewString : String? = null

    override fun parseAdView(adView: WeakReference<Any>) {
        adViewString = adView.get().toString()
        // Parsing runs only while creativeId is blank; once a markup with a non-empty
        // "creative_id" is parsed, later calls only refresh adViewString.
        if (creativeId.isBlank()) {
            adViewString?.let { nonNullAdViewString ->
                try {
                    // A null or blank decompressed unit leaves every parsed field unchanged.
                    JSONObject(nonNullAdViewString).optString("adunit").decompress()?.let { adUnit ->
                        if (adUnit.isBlank()) return@let
                        JSONObject(adUnit).optJSONArray("ads")?.let ads@{ adsArray ->
                            if (adsArray.length() == 0) return@ads
                            // Only the first ad is read; a missing or empty "ads" array leaves the
                            // fields unchanged.
                            adsArray.optJSONObject(0)?.let { jsonObject ->
                                jsonObject.optJSONObject("ad_markup")?.let { adMarkup ->
                                    parseAdMarkup(adMarkup)
                                }
                            }
                        }
                    }
                } catch (exception: Exception) {
                    // Any exception, such as malformed JSON, ends parsing quietly, but
                    // adViewString has already taken the new value.
                    return
                }
            }
        }
    }

    override fun toAdType(): AdDataKind? = when (adFormat) {
        AdFormat.INTERSTITIAL -> AdDataKind.INTERSTITIAL_AD_JSON
        AdFormat.REWARDED -> AdDataKind.REWARDED_AD_JSON
        // A banner counts as native only after the native or video branch set JSON; MRAID markup
        // or an unparsed banner gives null.
        AdFormat.BANNER -> if (dataType == AdDataType.JSON) AdDataKind.NATIVE_AD else null
        AdFormat.NATIVE -> AdDataKind.NATIVE_AD
        else -> null
    }


    /**
     * Ids, render type and data type are kept, so with a non-blank creativeId a later parseAdView
     * does not parse again.
     */
    override fun clear() {
        vmMarkup = null
        adData = null
        adViewString = null
    }

    override fun onRelease() = Unit

    fun parseAdMarkup(adMarkup: JSONObject) {
        creativeId = adMarkup.optString("creative_id", "")
        // A missing "id" gives an empty string, not null.
        adId = adMarkup.optString("id", "")
        val templateType = adMarkup.optString("template_type", "")
        if (templateType == "native") {
            renderType = RenderType.NORMAL
            dataType = AdDataType.JSON
            parseNativeData(adMarkup)
        } else {
            // A non-blank "videoUrl" wins; otherwise findValue looks up "ORIGINAL_VIDEO_URL", and
            // a null or blank result selects the MRAID branch.
            val videoUrl = adMarkup.optString("videoUrl").takeIf { it.isNotBlank() }
                ?: adMarkup.findValue("ORIGINAL_VIDEO_URL") as String?

            if (!videoUrl.isNullOrBlank()) {
                renderType = RenderType.VIDEO
                parseVideoData(adMarkup, videoUrl)
                dataType = AdDataType.JSON
            } else {
                renderType = RenderType.NORMAL
                dataType = AdDataType.MRAID
                parseVmMarkup(adMarkup)
            }
        }
    }

    /**
     * A non-blank "vm_url" is kept verbatim; otherwise "adm", or "adMarkup" when "adm" is empty,
     * is decompressed when "isCompressed" is true and decoded when it is not. If both sources are
     * blank, vmMarkup keeps its previous value.
     */
    fun parseVmMarkup(adMarkup: JSONObject) {
        val vmUrl = adMarkup.optString("vm_url", "")
        if (vmUrl.isNotBlank()) {
            // VM url is stored as is
            vmMarkup = vmUrl
        } else {
            // ifEmpty falls back only on an empty string, so a whitespace-only "adm" blocks the
            // fallback and nothing is stored.
            val adm = adMarkup.optString("adm").ifEmpty { adMarkup.optString("adMarkup") }
            if (adm.isNotBlank()) {
                if (adMarkup.optBoolean("isCompressed", false)) {
                    vmMarkup = adm.decompress()
                } else {
                    vmMarkup = adm.decode()
                }
            }
        }
    }

    fun parseVideoData(adMarkup: JSONObject, videoUrl: String) {
        // Either lookup can yield null; org.json's put with a null value removes the key, so
        // "landingPage" is then absent from the data.
        val landingPage = (adMarkup.findValue("landingPage") as String?) ?: adMarkup.findValue("CTA_BUTTON_URL") as String?
        val iconUrl = adMarkup.optString("iconUrl").ifEmpty { adMarkup.optString("icon") }

        // Trackers are copied one by one as strings into a fresh array; a missing "trackingUrls"
        // yields an empty array.
        val trackersJsonArray = JSONArray()
        val trackersArray = adMarkup.optJSONArray("trackingUrls")
        trackersArray?.let {
            for (y in 0 until trackersArray.length()) {
                trackersJsonArray.put(trackersArray.optString(y))
            }
        }

        val description = adMarkup.optString("description")

        val data = JSONObject()
        data.put("landingPage", landingPage)
        data.put("videoUrl", videoUrl)
        data.put("iconUrl", iconUrl)
        data.put("description", description)
        data.put("trackers", trackersJsonArray)

        adData = data
    }

    /**
     * Title, description and landing page come from "normal_replacements", and the image from the
     * "APP_ICON" url with "MAIN_IMAGE" as fallback. Missing keys leave empty strings, and the
     * landing page and image have further fallbacks below.
     */
    fun parseNativeData(adMarkup: JSONObject) {
        val templateSettings = adMarkup.optJSONObject("template_settings")
        var title: String = ""
        var description: String = ""
        var landingPage: String = ""
        var imageUrl: String = ""

        templateSettings?.let { settings ->
            val normalReplacements = settings.optJSONObject("normal_replacements")
            normalReplacements?.let { replacements ->
                title = replacements.optString("APP_NAME", "")
                description = replacements.optString("APP_DESCRIPTION", "")
                landingPage = replacements.optString("CTA_BUTTON_URL", "")
            }
            val cacheableReplacements = settings.optJSONObject("cacheable_replacements")
            cacheableReplacements?.let { cacheable ->
                val appIcon = cacheable.optJSONObject("APP_ICON")
                imageUrl = appIcon?.optString("url", "") ?: ""
                if (imageUrl.isBlank()) {
                    val mainImage = cacheable.optJSONObject("MAIN_IMAGE")
                    mainImage?.let {
                        imageUrl = mainImage.optString("url", "")
                    }
                }
            }
        }

        // The landing page falls back to the first "clickUrl" in "tpat", then to the first
        // "download.ctaClick", which is one key containing a dot, not a nested path.
        if (landingPage.isBlank()) {
            val tpat = adMarkup.optJSONObject("tpat")
            tpat?.let {
                val clickUrl = tpat.optJSONArray("clickUrl")
                if (clickUrl != null && clickUrl.length() > 0) {
                    landingPage = clickUrl.optString(0, "")
                }
                if (landingPage.isBlank()) {
                    val ctaClicks = tpat.optJSONArray("download.ctaClick")
                    if (ctaClicks != null && ctaClicks.length() > 0) {
                        landingPage = ctaClicks.optString(0, "")
                    }
                }
            }
        }
        if (imageUrl.isBlank()) {
            imageUrl = adMarkup.optString("vm_url", "")
        }
        val jsonData = JSONObject()
        // Title, description and landing page are always written, possibly empty; image_link is
        // written only when some source gave an image.
        jsonData.put("landingPage", landingPage)
        jsonData.put("description", description)
        jsonData.put("title", title)
        if (imageUrl.isNotBlank()) {
            jsonData.put("image_link", imageUrl)
        }
        adData = jsonData
    }
}
