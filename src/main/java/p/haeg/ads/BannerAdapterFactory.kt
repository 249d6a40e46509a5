/*
 * Builds the callback adapter for a banner ad. It picks a data extractor by whether the ad is
 * native, attaches that extractor to the params and gives it a weak reference to the ad object. It
 * then chooses the returned adapter from the extractor's data type.
 */
package p.haeg.ads

import com.mibefen.sdk.engine.AdSdk
import com.mibefen.sdk.engine.adformat.AdDataType
import com.mibefen.sdk.engine.adformat.AdFormat
import java.lang.ref.WeakReference

class BannerAdapterFactory : AdNetworkAdapterFactory {

    override fun createAdapter(adNetworkParams: AdNetworkParams): AdCallback {
        // Native ads read their data through reflection ids for the GAM native JSON. All other
        // banners go through a markup task driven by the GAM banner unit config.
        val extractor: AdDataExtractor = if (adNetworkParams.isNativeAd) {
            GamNativeAdapter(
                network = adNetworkParams.mediatorExtraData.adNetwork,
                adFormat = AdFormat.BANNER,
                reflectionIds = AdmobGamNativeAdReflectionIds(AdObjectKey.GAM_NATIVE_JSON)
            )
        } else {
            // The cast throws if the registry holds a config of another type for GAM banners.
            val adUnitConfig =
                ConfigRegistry.getRegistry().getAdUnitConfig(AdSdk.GAM, AdFormat.BANNER) as GamBannerConfig

            JsAdMarkupTask(
                adUnitConfig,
                adNetworkParams.mediatorExtraData.adNetwork,
                AdFormat.BANNER,
                AdObjectKey.GAM_BANNER_JSON
            )
        }

        adNetworkParams.attachExtractor(extractor)
        // A weak reference lets the extractor read the ad without keeping the ad object alive.
        extractor.setAdReference(WeakReference(adNetworkParams.adObject))

        // Only the JSON data type yields GamBannerAdapter. Every other type falls to
        // GamNativeRenderer.
        return when (extractor.dataType){
            AdDataType.JSON -> GamBannerAdapter(adNetworkParams)
            else -> GamNativeRenderer(adNetworkParams)
        }
    }
}
