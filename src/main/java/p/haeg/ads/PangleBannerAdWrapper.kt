/*
 * Wraps a Pangle ad for the native-adapter base. It answers placement, size, SDK and container
 * queries from the mediator data and delegates metadata work to the shared AdDataSource. For
 * banners, a PAGBannerAd is unwrapped to its inner banner view, both when a loaded ad is handed to
 * the extractor and when the container is looked up.
 */
package p.haeg.ads

import android.view.ViewGroup
import com.mibefen.sdk.engine.AdSdk
import com.mibefen.sdk.engine.adformat.AdFormat
import com.bytedance.sdk.openadsdk.api.banner.PAGBannerAd
import java.lang.ref.WeakReference

internal class PangleBannerAdWrapper(
    private val mediatorExtraData: MediatorExtraData,
    private val nativeFormatClass: AdDataKind,
    private val adFormat: AdFormat,
    private val metaDataExtractor: AdDataSource<Any>,
    activityNames: List<String>?,
    eventBus: EventBus,
) : BaseNativeAdapter(activityNames, eventBus),
    NativeAdContract<AdDataSource<Any>, Any, PlaybackControlsView, Void, Void> {

    override fun getMetaData(adView: Any?): String {
        return metaDataExtractor.extractMeta()
    }

    override fun destroy() {
        super.destroy()
        metaDataExtractor.clear()
    }

    private fun isPangleBanner(adView: Any?): Boolean {
        // The availability check runs first, so the is-check is skipped when the Pangle banner
        // class is absent.
        return ClassAvailability.isAvailable("com.bytedance.sdk.openadsdk.api.banner.PAGBannerAd") &&
            adView is PAGBannerAd
    }

    override fun getAdSdk(): AdSdk? {
        return AdSdk.PANGLE
    }

    override fun refresh() {
        metaDataExtractor.refresh()
    }

    override fun getAdInfo(): AdType = metaDataExtractor.adType()
    override fun getContainerView(): ViewGroup? {
        // A view that is already a ViewGroup is returned for any format. A PAGBannerAd is
        // unwrapped only for BANNER, and anything else yields null.
        val view = mediatorExtraData.view ?: return null
        if (view is ViewGroup) {
            return view
        }
        if (adFormat == AdFormat.BANNER && isPangleBanner(view)) {
            val adView = (view as PAGBannerAd).bannerView ?: return null
            if (adView is ViewGroup) {
                return adView
            }
        }
        return null
    }

    override fun getAdUnitId(): String? {
        return mediatorExtraData.adUnitId
    }

    override fun getMediatorPlacement(): String? {
        return mediatorExtraData.placement
    }

    override fun getAdSize(): AdSizeInfo? {
        return mediatorExtraData.getAdSize(AdFormat.BANNER)
    }

    override fun getMediatorSdk(): AdSdk? {
        return mediatorExtraData.mediatorSdk
    }

    override fun getMetaDataExtractor(): AdDataSource<Any> {
        return metaDataExtractor
    }

    override fun getNativeFormat(): AdDataKind? {
        // For banner and full-screen formats the extractor's own kind wins; other formats fall
        // back to the nativeFormatClass given at construction.
        return when (adFormat) {
            AdFormat.BANNER, AdFormat.INTERSTITIAL, AdFormat.REWARDED -> metaDataExtractor.dataKind
            else -> nativeFormatClass
        }
    }


    /**
     * Synchronized so that concurrent load calls set the extractor's ad view one at a time. A
     * banner PAGBannerAd hands over its inner banner view. Every other case, including a
     * non-Pangle banner, hands over the ad view itself.
     */
    @Synchronized
    override fun onAdLoaded(adView: Any?) {
        when (adFormat) {
            AdFormat.BANNER -> {
                if (isPangleBanner(adView)) {
                    metaDataExtractor.setAdView(WeakReference<Any>((adView as PAGBannerAd).bannerView))
                    return
                }
            }

            else -> {}
        }
        metaDataExtractor.setAdView(WeakReference<Any>(adView))
    }


    override fun getNullBannerView(): Void? {
        return null
    }

    override fun getNullPlaybackView(): Void? {
        return null
    }

    override fun getNullNativeView(): Void? {
        return null
    }

    override fun getNullRewardView(): Void? {
        return null
    }
}
