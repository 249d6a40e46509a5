/*
 * Pulls a creative id and HTML markup out of an interstitial ad response for one mediation SDK,
 * using the ADMOB interstitial config from AdManager. loadAdView takes the response string and
 * passes it to parseAdResponse, but skips this once HTML is already held. parseAdResponse reads
 * media.creativeId and the nested content JSON; when no id is present, it tries each cidOptions
 * regex against debug_dialog. getAdMarkup returns a stored id first, and otherwise runs the
 * config's markup extraction and then the details regex. release only reloads the config and keeps
 * the parsed id and HTML.
 */
package p.haeg.ads

import com.mibefen.sdk.engine.AdSdk
import com.mibefen.sdk.engine.adformat.AdDataType
import com.mibefen.sdk.engine.adformat.AdFormat
import org.json.JSONObject
import java.lang.ref.WeakReference
import java.util.regex.Pattern

class AdMobInterstitialAd(private val mediatorSdk: AdSdk) : AdDataBase<Any?>() {

    private var config: AdMobInterstitialConfig? = null
    private var htmlContent: String? = null

    /**
     * An empty string means no id has been found yet; both parseAdResponse and getAdMarkup test it
     * with isBlank before searching further.
     */
    private var creativeId: String = ""
    private var adViewContent: String? = null

    init {
        loadConfig()
    }

    fun parseAdResponse(adView: String) {
        val media = JSONObject(adView).optJSONObject("media")
        // A missing creativeId becomes "", which lets the debug_dialog fallback below run.
        this.creativeId = JsonUtils.findValue(media, "creativeId") as String? ?: ""
        JsonUtils.findValue(media, "content")?.let {
            // The content value is itself a JSON string, so it is parsed a second time to reach
            // ad_html and debug_dialog.
            val content = it as String
            val json = JSONObject(content)
            this.htmlContent = JsonUtils.findValue(json, "ad_html") as String?

            if (creativeId.isBlank()) {
                val debugDialog = JsonUtils.findValue(json, "debug_dialog") as String?
                debugDialog?.let { dialog ->
                    config?.cidOptions?.forEach {
                        // The regexes are tried in list order, and the first non-blank match
                        // returns from parseAdResponse. If none match, creativeId ends as "" from
                        // the last try.
                        val cid = extractMatch(dialog, it.reg) ?: ""
                        creativeId = cid
                        if (!cid.isBlank()) return
                    }
                }
            }
        }
    }

    override fun loadAdView(adView: WeakReference<Any?>) {
        val htmlContent = this.htmlContent
        // Once ad_html has been parsed, later views are ignored until clearAdHtml resets it.
        if (htmlContent != null && !htmlContent.isBlank()) return
        adViewContent = adView.get() as? String
        adViewContent?.let {
            JsonUtils.runCatchingSafe {
                ClassUtils.asString(
                    this.adViewContent
                )?.let { safeAdContent ->
                    parseAdResponse(safeAdContent)
                }
            }
        }


    }

    override fun getAdMarkup(adObject: Any?): String? {
        // A stored id short-circuits the config-based extraction.
        if (!creativeId.isBlank()) return creativeId
        val adContent: String? =
            this.config?.extractAdMarkup(adObject, mediatorSdk, AdFormat.INTERSTITIAL)
        if (adContent != null) {
            // When nothing matches, the id is set to "", so the next call tries the extraction
            // again.
            creativeId = extractMatch(adContent, config?.details?.getReg()) ?: ""
        }
        return creativeId
    }

    /**
     * Returns the text between the first and second '=' of the first match. For example, a match
     * "cid=abc123" splits into ["cid", "abc123"] and yields "abc123". Returns null when the regex
     * is null or nothing matches.
     */
    fun extractMatch(input: String, regex: String?): String? {
        if (regex == null) return null
        // Compile the pattern
        val pattern = Pattern.compile(regex)

        // Find matches
        for (i in 0..10) {
            if (pattern.matcher(input).find()) {
                val matcher = pattern.matcher(input)
                if (!matcher.find()) {
                    return null
                }
                val matchedString = matcher.group(0)

                return matchedString?.let { match ->
                    match.split("=".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()[1]
                }
            }
        }

        return null
    }

    /**
     * Only the config is re-fetched; creativeId and htmlContent survive release.
     */
    override fun release() {
        this.loadConfig()
    }

    override val adDataType: AdDataType
        get() = AdDataType.MRAID
    override val adType: AdType?
        get() = AdType.HTML

    override val data: Void?
        get() = null

    override fun getCreativeId(): String? {
        return creativeId
    }

    override val adHtml: String?
        get() = htmlContent

    override fun clearAdHtml() {
        htmlContent = null
    }

    /**
     * The cast throws unless AdManager returns an AdMobInterstitialConfig for this key.
     */
    fun loadConfig() {
        this.config = AdManager.instance.getConfig(
            AdSdk.ADMOB, AdFormat.INTERSTITIAL
        ) as AdMobInterstitialConfig
    }
}
