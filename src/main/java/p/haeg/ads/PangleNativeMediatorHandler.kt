/*
 * Adapts a PAGNativeAd to the native ad pipeline. setupNativeAd classes the ad as video or plain
 * native and builds a fresh extractor and PangleBannerAdWrapper around it. buildAdInfo reports the
 * placement and the SDK taken from that wrapper.
 */
package p.haeg.ads

import com.mibefen.sdk.engine.AdSdk
import com.mibefen.sdk.engine.adformat.AdFormat
import com.bytedance.sdk.openadsdk.api.nativeAd.PAGNativeAd
import com.bytedance.sdk.openadsdk.api.nativeAd.PAGNativeAdData
import org.json.JSONObject

internal class PangleNativeMediatorHandler(mediationParams: MediationParams) :
    BaseNativeAdapter2<PAGNativeAd>(mediationParams) {

    override fun buildAdInfo(nativeAd: PAGNativeAd, info: JSONObject?): AdResult2? {
        // "tag_id" is optional, and a missing or non-string value gives a null placement.
        val networkPlacement = nativeAd.mediaExtraInfo?.get("tag_id") as? String
        // adSdk is read from adWrapper, which setupNativeAd assigns, so the info reflects the
        // wrapper from the last setup.
        return AdResult2(networkPlacement = networkPlacement, adSdk = adWrapper.getAdSdk())
    }

    override fun getNullAdObject(): Nothing? = null

    override fun setupNativeAd(nativeAd: PAGNativeAd) {

        // Only the video media type maps to NATIVE_VAST; every other type is treated as a plain
        // native ad.
        val adDataKind = if (nativeAd.nativeAdData.mediaType == PAGNativeAdData.PAGNativeMediaType.PAGNativeMediaTypeVideo) {
            AdDataKind.NATIVE_VAST
        } else {
            AdDataKind.NATIVE_AD
        }
        // The helper and wrapper are replaced on each setup, so the latest native ad always wins.
        nativeAdHelper = PangleNativeAdExtractor()

        // The wrapper's placement comes from "tag_id" the same way as in buildAdInfo, so both
        // report the same value for one ad.
        adWrapper = PangleBannerAdWrapper(
            AdData2(
                adSdk = AdSdk.PANGLE,
                adObject = nativeAd,
                adFormat = AdFormat.NATIVE,
                networkPlacement = nativeAd.mediaExtraInfo?.get("tag_id") as? String
            ),
            adDataKind,
            AdFormat.NATIVE,
            PangleMediaViewProvider(nativeAd),
            null,
            eventBus
        )
    }
}
