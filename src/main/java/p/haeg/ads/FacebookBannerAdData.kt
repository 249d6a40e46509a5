/*
 * Holds banner ad data read from a Facebook banner view. The constructor and reset load the
 * Facebook banner config from the registry. bindAdView uses that config's data settings to read a
 * JSON object from the view through ReflectionAdDataReader. The getters read fields of that
 * object, and clearData drops it.
 */
package p.haeg.ads

import com.mibefen.sdk.engine.AdSdk
import com.mibefen.sdk.engine.adformat.AdDataType
import com.mibefen.sdk.engine.adformat.AdFormat
import java.lang.ref.WeakReference
import org.json.JSONObject

internal class FacebookBannerAdData(private val mediationSdk: AdSdk) : AdDataSource<Any?>() {

    private var bannerConfig: FacebookBannerConfig? = null
    private var bannerData: JSONObject? = null

    init {
        loadBannerConfig()
    }

    override fun getAdDataType(): AdDataType {
        return AdDataType.MRAID
    }

    override fun getMarkupType(): AdType {
        return AdType.HTML
    }

    override fun bindAdView(adView: WeakReference<Any?>) {
        // Without a config, bindAdView does nothing and any earlier bannerData stays.
        bannerConfig?.let { bannerConfig ->
            bannerData = ReflectionAdDataReader.readAdData(
                ObjectRefId.FACEBOOK_BANNER_JSON,
                adView.get(),
                bannerConfig.dataConfig.me,
                bannerConfig.dataConfig.keys,
                bannerConfig.dataConfig.getActualMd(mediationSdk, AdFormat.BANNER)
            )
        }
    }

    override fun reset() {
        loadBannerConfig()
    }

    override fun getData(): JSONObject? {
        return bannerData
    }

    override fun getContentType(): String {
        // Gives an empty string when no data is bound; the request-id and markup getters give null
        // in that case.
        return bannerData?.optString("ct") ?: ""
    }

    override fun getRequestId(): String? {
        return bannerData?.optString("request_id")
    }

    override fun getMarkup(): String? {
        return bannerData?.optString("markup")
    }

    override fun clearData() {
        bannerData = null
    }

    fun loadBannerConfig() {
        // The cast throws if the registry returns null or a config of another type.
        bannerConfig = AdManager.getRegistry().getConfig(AdSdk.FACEBOOK, AdFormat.BANNER) as FacebookBannerConfig
    }

}
