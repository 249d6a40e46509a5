/*
 * Pulls JSON and an asset string out of a GAM native ad, using reflection and a config that is
 * fetched from ConfigRegistry at construction and on reloadConfig. bindAdView does the work: it
 * extracts nativeData with the config's package, keys and depth, then classifies the ad as video
 * or normal, and then fills assetText from a regex match on the config's raw data. Later binds
 * return early while nativeData is set. clearState drops the data, the text and the config, so
 * reloadConfig must run before another bind can yield data.
 */
package p.haeg.ads

import com.mibefen.sdk.engine.AdSdk
import com.mibefen.sdk.engine.adformat.AdDataType
import com.mibefen.sdk.engine.adformat.AdFormat
import org.json.JSONObject
import java.lang.ref.WeakReference

internal class GamNativeAdapter(
    private val mediationSdk: AdSdk,
    private val adFormat: AdFormat,
    private val reflectionIds: AdmobGamNativeAdReflectionIds
) : AdMetaDataExtractor<Any>() {

    private var nativeData: JSONObject? = null
    private var nativeConfig: GamNativeConfig? = null
    private var assetText: String? = null
    private var assetType: RenderType = RenderType.UNKNOWN

    init {
        loadNativeConfig()
    }

    // Returns the part after '=' in the first match of the configured pattern.
    private fun extractRegValue(realWebViewContent: String): String? {
        val details = nativeConfig?.stringDetails ?: return null
        val pattern = Regex(details.reg)
        val groups = pattern.find(realWebViewContent)?.groupValues ?: return null
        // groupValues[0] is the whole match. Splitting a match such as id=42 on '=' gives [id,
        // 42], and index 1 is returned.
        val extractedValue = groups[0]
        return extractedValue.split("=").dropLastWhile { it.isEmpty() }[1]
    }

    fun loadAssetText(data: Any?) {
        // Runs only while assetText is null or empty. A failed match stores an empty string, so a
        // later call tries again.
        if (assetText.isNullOrEmpty()) {
            nativeConfig?.getRawData(data, mediationSdk, adFormat)?.let { realWebViewContent ->
                assetText = extractRegValue(realWebViewContent) ?: ""
            }
        }
    }

    override fun bindAdView(adView: WeakReference<Any>) {
        // Once extraction has produced data, rebinding is skipped. A null result lets the next
        // bind retry.
        if (nativeData != null) return
        val actualMd = nativeConfig?.jsonDetails?.getActualMd(mediationSdk, adFormat)
        nativeConfig?.let { config ->
            nativeData = JsonUtils.extractJsonData(
                reflectionId = reflectionIds.jsonReflectionId,
                adId = adView.get(),
                packageName = config.jsonDetails.me,
                keys = config.jsonDetails.keys,
                depth = actualMd
            )
        }
        // Classification reads nativeData, so it must come after extraction. If extraction gave
        // null, assetType keeps its previous value.
        parseAssetType()
        loadAssetText(adView.get())
    }

    override fun getDataType(): AdDataType = AdDataType.JSON

    override fun reloadConfig() {
        loadNativeConfig()
    }

    override fun getAssetText(): String {
        return assetText ?: ""
    }

    override fun getAdType(): AdDataKind {
        // Only VIDEO maps to the video kind. NORMAL and the initial UNKNOWN both report a plain
        // unified native ad.
        return when (assetType) {
            RenderType.VIDEO -> AdDataKind.UNIFIED_NATIVE_AD_WITH_VIDEO
            else -> AdDataKind.UNIFIED_NATIVE_AD
        }
    }

    override fun clearState() {
        // assetType is not reset here, so getAdType keeps the last classification until a later
        // bind parses new data.
        this.nativeData = null
        this.assetText = null
        this.nativeConfig = null
    }

    private fun parseAssetType() = nativeData?.let { data ->
        JsonUtils.runCatchingSafe {
            val video = data.optJSONObject("video")
            // Video means a "video" object that itself holds a "vast_xml" key. A "video" entry
            // that is not an object counts as normal.
            val containVideo = data.has("video") && video?.has("vast_xml") == true

            assetType = if (containVideo) {
                RenderType.VIDEO
            } else {
                RenderType.NORMAL
            }
            data
        }
    }

    override fun getData(): JSONObject? {
        return nativeData
    }

    private fun loadNativeConfig() {
        nativeConfig = ConfigRegistry.getInstance().getConfig(
            AdSdk.GAM,
            AdFormat.NATIVE
        ) as GamNativeConfig
    }

}
