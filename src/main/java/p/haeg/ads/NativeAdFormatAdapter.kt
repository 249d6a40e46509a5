/*
 * Builds native-ad info for Vungle from the held ad. createInfo wraps either a markup parser or an
 * ad-object data source, together with a JSON extractor, in NativeAdInfo. createSource rewrites
 * adObject and adObjectExtracted on the shared params according to the mediator. createResult
 * yields no callback.
 */
package p.haeg.ads

import com.mibefen.sdk.engine.AdSdk
import com.mibefen.sdk.engine.adformat.AdFormat
import java.lang.ref.WeakReference

internal class NativeAdFormatAdapter(private val adNetworkParams: AdNetworkParams) : WeakAdHolder() {

    override fun getParams(): AdNetworkParams {
        return adNetworkParams
    }

    override fun createInfo(): NativeAdInfo? {
        // hasAdMarkup picks the source: with markup, AdMarkupParser reads the markup, and
        // otherwise VungleAdDataSource reads the ad object. Each holds only a weak reference to
        // what it reads.
        val vungleAdData = if (getParams().hasAdMarkup) {
            AdMarkupParser(AdFormat.NATIVE).apply {
                setAdReference(WeakReference(getParams().adMarkup))
            }
        } else {
            VungleAdDataSource(AdFormat.NATIVE).apply {
                setAdReference(WeakReference(getParams().adObject))
            }
        }
        return NativeAdInfo(
            NativeAdJsonExtractor(),
            VungleAdData(
                getAdObjectReference(),
                null,
                getParams().mediatorExtraData,
                AdFormat.NATIVE,
                vungleAdData,
                getParams().eventBus
            )
        )
    }

    override fun createResult(): Nothing? {
        return null
    }

    override fun createSource(): Any? {
        return when (getParams().mediatorExtraData.mediatorSdk) {
            // For MAX, the unwrapped ad replaces adObject; when unwrapping fails, adObject becomes
            // null and adObjectExtracted false. That value is then passed to extractNativeAd with
            // the VUNGLE_NATIVE_OBJECT key.
            AdSdk.MAX -> {
                val maxAdObject = NetworkUtils.extractMaxAdObject(adObject = getParams().adObject)
                if (maxAdObject != null) {
                    getParams().adObjectExtracted = true
                    getParams().adObject = maxAdObject
                } else {
                    getParams().adObjectExtracted = false
                    getParams().adObject = null
                }
                VungleAdProvider.extractNativeAd(getParams().adObject, AdFormat.NATIVE, AdObjectKey.VUNGLE_NATIVE_OBJECT)
            }
            AdSdk.ADMOB, AdSdk.GAM -> {
                getParams().adObjectExtracted = false
                getParams().adObject = null
                VungleAdProvider.extractNativeAd(getParams().adObject, AdFormat.NATIVE, AdObjectKey.VUNGLE_NATIVE_OBJECT)
            }
            else -> getParams().adObject
        }
    }

}
