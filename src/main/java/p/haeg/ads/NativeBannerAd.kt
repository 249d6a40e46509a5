/*
 * Holds content taken from a Yandex banner ad and reports it either as HTML or as native data. The
 * parser walks the ad's asset list and collects the image, title, body and landing page into a
 * JSONObject. It switches to HTML mode when a media asset carries markup containing the loader's
 * configured key. contentType drives the getters: HTML makes the markup the returned data, only
 * NORMAL reports the native-banner kind, and reset goes back to UNKNOWN.
 */
package p.haeg.ads

import android.util.Base64
import java.lang.ref.WeakReference
import java.nio.charset.StandardCharsets
import org.json.JSONObject

class NativeBannerAd(val yandexBannerLoader: YandexBannerLoader?) : AdDataSource<Any>() {

    private var nativeData: Any? = null
    private var htmlContent: String? = null
    private var contentType: RenderType = RenderType.UNKNOWN
    private var title = ""

    override fun extractData(adView: WeakReference<Any>) {
        // Extraction runs once per ad; reset clears nativeData so another pass can run.
        if (nativeData != null) return

        // Stops quietly when the Yandex banner view class is not on the classpath.
        if (!ClassUtils.isClassAvailable("com.yandex.mobile.ads.banner.BannerAdView")) return
        adView.get()
    }

    override fun dispose() {}
    /**
     * title is not cleared here.
     */
    override fun reset() {
        nativeData = null
        htmlContent = null
        contentType = RenderType.UNKNOWN
    }
    override fun getAdDataKind() = if (contentType == RenderType.NORMAL) AdDataKind.NATIVE_BANNER_AD else null
    override fun getRenderType() = contentType
    override fun getAdTitle(): String = title
    override fun getData(): Any? = if (isHtmlContent()) htmlContent else nativeData

    private fun isHtmlContent() = contentType == RenderType.HTML

    private fun parseNativeAd(adJson: String): JSONObject {
        val native = JSONObject()
        // Only the first entry of native.ads is read.
        JSONObject(adJson).optJSONObject("native")?.optJSONArray("ads")?.get(0).let { adObjectValue ->
            (adObjectValue as JSONObject).optJSONArray("assets")?.let { assetsArray ->
                for (i in 0 until assetsArray.length()) {
                    assetsArray.optJSONObject(i)?.let { assetObj ->
                        when (assetObj.optString("name")) {
                            "media" ->
                                assetObj.optJSONObject("value")?.let { value ->
                                    if (value.has("media")) {
                                        htmlContent = extractHtml(value)
                                        if (htmlContent != null) {
                                            contentType = RenderType.HTML
                                            // Returns at once, so assets after the HTML one are
                                            // skipped and no landing_page is added.
                                            return native
                                        }
                                    } else {
                                        value.optJSONObject("image")?.let { imgObj ->
                                            native.put("image", imgObj.optString("url"))
                                            // In org.json, put with a null value removes the key,
                                            // so a missing width or height leaves no entry.
                                            native.put("imageW", imgObj.opt("w"))
                                            native.put("imageH", imgObj.opt("h"))
                                        }
                                    }
                                }
                            "title" -> native.put("title", assetObj.getString("value"))
                            "body" -> native.put("description", assetObj.getString("value"))
                        }
                    }
                }
            }
            native.put("landing_page", adObjectValue.optJSONObject("link")?.optString("url"))
        }
        return native
    }

    private fun extractHtml(value: JSONObject): String? {
        // Without a loader or an HTML config, nothing is treated as HTML.
        yandexBannerLoader?.getHtmlConfig()?.let { config ->
            val data = value.optJSONObject("media")?.optString("html")
            if (data != null) {
                // Try Direct String
                if (data.contains(config.key)) {
                    return data
                }

                // Try Decoded 64
                val decoded = (Base64.decode(data, Base64.DEFAULT)).toString(StandardCharsets.UTF_8)
                if (decoded.contains(config.key)) {
                    return decoded
                }
            }
        }
        return null
    }

}
