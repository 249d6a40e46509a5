/*
 * Supplies the source and info objects for a Moloco native ad. Under MAX mediation, the source is
 * a NativeAd found by reflection inside the real ad object; otherwise it is params.adObject as is.
 * createInfo pairs a MolocoNativeParser with a handler that weakly references params.adView, and
 * createResult gives null.
 */
package p.haeg.ads

import com.mibefen.sdk.engine.AdSdk
import com.mibefen.sdk.engine.adformat.AdFormat
import com.moloco.sdk.publisher.NativeAd
import java.lang.ref.WeakReference

internal class MolocoNativeAdapter(override val params: AdNetworkParams) : BaseAdapter() {

    override fun createSource(): Any? {
        return when (params.mediatorExtraData.mediatorSdk) {
            AdSdk.MAX -> getMolocoNativeAd()
            else -> params.adObject
        }
    }

    override fun createInfo(): MolocoInfoSource {
        val infoFactory = MolocoInfoFactory().apply {
            setReference(WeakReference(params.adView))
        }
        return MolocoInfoSource(MolocoNativeParser(), MolocoNativeHandler(params.mediatorExtraData, infoFactory))
    }

    override fun createResult() = null

    @Suppress("SameParameterValue")
    private fun getMolocoNativeAd(): NativeAd? {
        var nativeAd: NativeAd? = null
        if (ClassAvailability.isClassAvailable("com.moloco.sdk.publisher.NativeAd")) {
            // Replaces params.adObject with the real object, or clears it to null, and records
            // which in isRealAdObject. A cleared adObject is still passed to the lookup below.
            AdIdRegistry.NetworkUtils.findRealAdObject(params.adObject)?.let { realAdObject ->
                params.adObject = realAdObject
                params.isRealAdObject = true
            } ?: run {
                params.adObject = null
                params.isRealAdObject = false
            }
            nativeAd = AdReflection.getObjectByKey<NativeAd>(
                AdObjectKey.MOLOCO_NATIVE_OBJECT,
                NativeAd::class.java,
                params.adObject,
                getMolocoExtractor()?.details()?.getMd() ?: 2
            )
        }
        return nativeAd
    }

    private fun getMolocoExtractor() =
        ConfigRegistry.getInstance().getConfig(AdSdk.MOLOCO, AdFormat.NATIVE) as? MolocoExtractor
}
