/*
 * Holds Yandex banner ad params and builds the renderer through YandexAdapterFactory. When the
 * mediator is GAM, AdMob or MAX, creating the source first registers a reflection structure for
 * BannerAdView in AdStructureRegistry; other mediators get the ad type directly.
 */
package p.haeg.ads

import com.mibefen.sdk.engine.AdSdk
import com.mibefen.sdk.engine.adformat.AdFormat
import com.yandex.mobile.ads.banner.BannerAdView
import registry.AdStructureRegistry

internal class YandexBannerAdNetwork(
    private val adNetworkParams: AdNetworkParams
) : WeakAdHolder() {

    override fun getParams(): AdNetworkParams {
        return adNetworkParams
    }

    override fun createInfo(): Nothing? {
        return null
    }

    override fun createResult(): AdDataRenderer? {
        return YandexAdapterFactory().createAdapter(getParams())
    }

    override fun createSource(): Any? {
        return when (getParams().mediatorExtraData.mediatorSdk) {
            AdSdk.GAM, AdSdk.ADMOB, AdSdk.MAX -> {
                registerYandexBannerStructure()
            }

            else -> {
                getParams().adType
            }
        }
    }

    /**
     * Returns null without registering when the Yandex banner class is missing. Otherwise it
     * returns the same ad type that other mediators get.
     */
    private fun registerYandexBannerStructure(): Any? {
        if (!ClassAvailability.isAvailable("com.yandex.mobile.ads.banner.BannerAdView")) {
            return null
        }
        // Unlike the safe casts elsewhere, this cast throws if the config is not a
        // YandexBannerLoader.
        val bannerConfig =
            AdManager.getInstance().getConfig(AdSdk.YANDEX, AdFormat.BANNER) as YandexBannerLoader

        AdStructureRegistry.set(
            ReflectionUtils.createStructure(
                objectRefId = ObjectRefId.YANDEX_BANNER_STRUCTURE_DATA,
                clazz = BannerAdView::class.java,
                instance = getParams().adType,
                dynamicConfigDetails = bannerConfig.details.md
            )
        )

        return getParams().adType
    }

}
