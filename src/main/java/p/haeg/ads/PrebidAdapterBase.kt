/*
 * Holds a Prebid ad's markup in one of three forms, along with its data kind and render type. It
 * also reads values out of Prebid objects by reflection. The network details are looked up in
 * init, so config is set before any reader runs. Each reader passes config's md to AdReflection or
 * AdObjectLookup, and parseAdMarkup fills the fields that isJson and isVast test.
 */
package p.haeg.ads

import android.os.Bundle
import com.mibefen.sdk.engine.adformat.AdDataType
import org.json.JSONObject
import org.prebid.mobile.rendering.networking.BaseNetworkTask
import java.lang.ref.WeakReference

internal abstract class PrebidAdapterBase(adnetworkParams: AdNetworkParams) : AdResponse<Any?> {
    var htmlContent: String? = null
    var vastXml: String? = null
    var jsonData: JSONObject? = null
    var eventHandler: HeaderBiddingProperties? = null

    val adNetworkParams: AdNetworkParams = adnetworkParams

    /**
     * Set once in init from ConfigRegistry, and read by every reflection helper.
     */
    var config: AdNetworkDetails? = null
        private set
    var adId: String = ""
        protected set
    var contentType: RenderType = RenderType.UNKNOWN

    var adDataType: AdDataType = AdDataType.UNKNOWN

    init {
        initConfig()
    }

    override fun getData(): JSONObject? {
        return jsonData
    }

    /**
     * Reads the BaseNetworkTask from the referenced view and returns its responseString. Any null
     * along the chain, including a lost md, gives null.
     */
    public fun fetchResponseString(adView: WeakReference<Any?>): String? {
        return AdReflection.call(
            AdObjectKey.PREBID_STRING,
            BaseNetworkTask::class.java,
            adView.get(),
            config?.stringDetails?.md
        )?.get()?.responseString
    }

    /**
     * Markup is classed by its opening characters. "<?xml" gives VAST and video, "{" gives JSON
     * and normal, and anything else, such as "<div>", gives MRAID and HTML. Null markup leaves
     * every field unchanged, and exceptions are ignored.
     */
    protected fun parseAdMarkup(markup: String?) {
        try {
            markup?.let {
                when {
                    it.startsWith("<?xml") -> {
                        adDataType = AdDataType.VAST
                        vastXml = it
                        contentType = RenderType.VIDEO
                    }

                    it.startsWith("{") -> {
                        adDataType = AdDataType.JSON
                        jsonData = JSONObject(it)
                        contentType = RenderType.NORMAL
                    }

                    else -> {
                        adDataType = AdDataType.MRAID
                        htmlContent = it
                        contentType = RenderType.HTML
                    }
                }

            }

        } catch (_: Exception) {

        }
    }

    /**
     * Gets a Bundle from the Prebid object by reflection and returns its string for key, or null
     * when no bundle is found.
     */
    fun readPrebidBundleString(prebidData: Any, key: String): String? {
        return AdReflection.call(
            AdObjectKey.PREBID_UUID_BUNDLE,
            Bundle::class.java,
            prebidData,
            config?.bundleDetails?.md
        )?.getString(key)
    }

    protected fun readUncacheableValue(prebidData: Any, key: String): String? {
        val lookupResult = AdObjectLookup.lookup(
            AdObjectKey.UNCACHEABLE,
            prebidData,
            key,
            config?.bundleDetails?.md
        )
        // Returns the value of the lookup map's first entry if it is a String. For example, a map
        // of "k" to "abc" gives "abc", while an empty map or a non-string value gives null.
        return ((lookupResult?.value as? Map<*, *>)?.toList()?.firstOrNull()?.second as? String?)
    }

    open val isJson: Boolean
        get() = adDataType == AdDataType.JSON

    open val isVast: Boolean
        get() = adDataType == AdDataType.VAST

    /**
     * The cast throws ClassCastException from the constructor if the registered config is not an
     * AdNetworkHandler.
     */
    private fun initConfig() {
        config =
            (ConfigRegistry.getInstance().getConfig(
                adNetworkParams.mediatorExtraData.mediatorSdk,
                adNetworkParams.mediatorExtraData.mediatorKey
            ) as AdNetworkHandler).getAdNetworkDetails()
    }
}
