/*
 * Chooses the Yandex banner adapter for one load: it wraps the configured banner loader in a
 * NativeBannerAd bound to the ad view and registers that as the extractor.
 */
package p.haeg.ads

import com.mibefen.sdk.engine.AdSdk
import com.mibefen.sdk.engine.adformat.AdFormat
import java.lang.ref.WeakReference

internal class YandexAdapterFactory : AdFactory {
    override fun createAdapter(adNetworkParams: AdNetworkParams): AdCallback {
        val yandexBannerLoader = AdManager.getInstance()
            .getAdNetworkConfig(AdSdk.YANDEX, AdFormat.BANNER) as? YandexBannerLoader
        val nativeBannerAd = NativeBannerAd(yandexBannerLoader)
        nativeBannerAd.attachAdView(WeakReference(adNetworkParams.adView))
        adNetworkParams.attachExtractor(nativeBannerAd)
        // Only HTML content selects YandexHtmlBannerAdapter.
        return if (nativeBannerAd.isHtmlContent) {
            YandexHtmlBannerAdapter(adNetworkParams)
        } else {
            YandexBannerAdapter(adNetworkParams)
        }
    }
}
