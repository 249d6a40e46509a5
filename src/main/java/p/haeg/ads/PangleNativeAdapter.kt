/*
 * Turns a Pangle PAGNativeAd into a native ad load result. createSource picks the ad object,
 * loading it by reflection when the mediator is AdMob, GAM or MAX. createInfo resolves a source
 * and, for a PAGNativeAd, builds a NativeAdInfo whose kind depends on its media type. Any other
 * source yields an empty AdLoadResult.
 */
package p.haeg.ads

import com.mibefen.sdk.engine.AdSdk
import com.mibefen.sdk.engine.adformat.AdFormat
import com.bytedance.sdk.openadsdk.api.nativeAd.PAGNativeAd
import com.bytedance.sdk.openadsdk.api.nativeAd.PAGNativeAdData

class PangleNativeAdapter(
    override val params: AdNetworkParams
) : WeakAdHolder() {

    override fun createSource(): Any? {
        return when (params.i().j()) {
            AdSdk.ADMOB, AdSdk.GAM, AdSdk.MAX -> {
                loadPangleNative()
            }

            else -> {
                // Other mediators get params.b() returned directly, without reflection.
                params.b()
            }
        }
    }

    override fun createInfo(): AdLoadResult {
        val any = resolveSource()
        return if (any is PAGNativeAd) {
            val type =
                if (any.nativeAdData?.mediaType == PAGNativeAdData.PAGNativeMediaType.PAGNativeMediaTypeVideo) {
                    AdDataKind.NATIVE_VAST
                } else {
                    AdDataKind.NATIVE_AD
                }
            AdLoadResult(
                NativeAdRequest(), NativeAdInfo(
                    params.i(), type, AdFormat.NATIVE,
                    PangleNativeWrapper(any), null, params.f()
                )
            )
        } else {
            AdLoadResult(null, null)
        }

    }

    private fun loadPangleNative(): Any? {
        // Returns null before touching Pangle types when ClassUtils.d rejects the PAGNativeAd
        // class name.
        if (!ClassUtils.d("com.bytedance.sdk.openadsdk.api.nativeAd.PAGNativeAd")) {
            return null
        }
        val config = ConfigRegistry.d().c(AdSdk.PANGLE, AdFormat.NATIVE) as PangleNativeConfig
        return ReflectionUtils.a(
            ObjectRefId.PANGLE_NATIVE_OBJECT,
            PAGNativeAd::class.java,
            params.b(),
            3
        )
    }

    override fun createResult(): Void? = null
}
