/*
 * Pulls a creative id out of an ad object and keeps it for later reads. extractCreativeId builds a
 * JSON object from the ad view through ClassNameUtils, using the network config's keys and the
 * ADCOLONY metadata path for this format. It then walks info, then metadata, to read
 * raw_ad_creative_id. Every other accessor returns a fixed empty value.
 */
package p.haeg.ads

import com.mibefen.sdk.engine.AdSdk
import com.mibefen.sdk.engine.adformat.AdFormat
import java.lang.ref.WeakReference

class AdCreativeTracker(
    private val adFormat: AdFormat,
    private val config: AdNetworkConfig,
    private val cidReflectionId: ObjectRefId
) : AdMetaDataExtractor<Any?>() {

    /**
     * Stays null until an info.metadata object is found; reset leaves it as is, and getCreativeId
     * reports null as an empty string.
     */
    private var creativeId: String? = null

    override fun reset() {
    }

    override fun getAdType(): AdType = AdType.UNKNOWN
    override fun getData(): Void? = null
    override fun getCreativeId(): String = creativeId ?: ""
    override fun getExtra(): Void? = null
    override fun release() {}

    override fun extractCreativeId(adView: WeakReference<Any?>) {
        val details = config.jsonConfig
        val jsonObject = ClassNameUtils.getJsonObject(
            cidReflectionId, adView.get(), details.me, details.keys, details.getActualMd(
                AdSdk.ADCOLONY, adFormat
            )
        )
        // If either nested object is missing, the earlier value stays; if only the key is missing,
        // optString stores an empty string.
        jsonObject?.optJSONObject("info")?.optJSONObject("metadata")?.let {
            creativeId = it.optString("raw_ad_creative_id")
        }
    }
}
