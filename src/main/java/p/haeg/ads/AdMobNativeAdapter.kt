/*
 * Picks the object that stands for an AdMob native ad. Under MAX mediation, createSource resolves
 * params.adObject through AdIdRegistry and then searches it by reflection for a NativeAd or a
 * NativeCustomFormatAd; for any other mediator it returns params.adObject unchanged. createInfo
 * gives null and createResult hands the params to a BannerAdapterFactory.
 */
package p.haeg.ads

import com.mibefen.sdk.engine.AdSdk
import com.mibefen.sdk.engine.adformat.AdFormat
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeCustomFormatAd

internal class AdMobNativeAdapter(override val params: AdNetworkParams) : BaseAdapter() {

    override fun createSource(): Any? {
        return when (params.mediatorExtraData.mediatorSdk) {
            AdSdk.MAX -> getAdObjectFromSdk()
            else -> params.adObject
        }
    }

    override fun createInfo() = null

    override fun createResult() = BannerAdapterFactory().createAdapter(params)

    @Suppress("KotlinConstantConditions")
    private fun getAdObjectFromSdk(): Any? {
        return try {
            // Overwrites params.adObject, so the lookups below and both fallbacks use the resolved
            // object rather than the one passed in.
            params.adObject = AdIdRegistry.NetworkUtils.findAdObject(params.adObject)

            // The search depth falls back to 2 when no GAM banner extractor is registered or the
            // chain yields null.
            val configMd = getGamExtractor()?.details()?.getMd() ?: 2

            when {
                (params.isRealAdObject && isClassAvailable("com.google.android.gms.ads.nativead.NativeAd")) -> {
                    // A null NativeAd result falls through to the custom-format lookup, so either
                    // type can come back.
                    getNativeAd(configMd) ?: getNativeCustomFormatAd(configMd)
                }

                (params.isRealAdObject && isClassAvailable("com.google.android.gms.ads.nativead.NativeCustomFormatAd")) -> {
                    getNativeCustomFormatAd(configMd)
                }

                else -> params.adObject
            }
        } catch (e: Exception) {
            // Any exception during the lookup yields the current params.adObject instead of
            // propagating.
            params.adObject
        }
    }

    private fun getGamExtractor() = ConfigRegistry.getInstance().getConfig(AdSdk.GAM, AdFormat.BANNER) as? GamExtractor

    private fun isClassAvailable(className: String) = ClassAvailability.isClassAvailable(className)

    private fun getNativeAd(searchDepth: Int) =
        AdReflection.getObjectByKey<NativeAd>(
            AdObjectKey.ADMOB_BANNER_NATIVE_OBJECT,
            NativeAd::class.java,
            params.adObject,
            searchDepth
        )

    private fun getNativeCustomFormatAd(searchDepth: Int) =
        AdReflection.getObjectByKey<NativeCustomFormatAd>(
            AdObjectKey.ADMOB_BANNER_CUSTOM_FORMAT_NATIVE_OBJECT,
            NativeCustomFormatAd::class.java,
            params.adObject,
            searchDepth
        )

}
