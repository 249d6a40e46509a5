/*
 * Bridges a myTarget native ad into the shared native-ad pipeline. showAd casts the ad and hands
 * it to onNativeAdLoaded. That method wraps the ad in AdData2 with its source name and builds the
 * ad holder through AdHolderFactory. Unless the adapter error check stops it, it then copies the
 * holder's version and format info into the mediator fields that createAdData reads later.
 */
package p.haeg.ads

import com.mibefen.sdk.engine.AdSdk
import com.mibefen.sdk.engine.adformat.AdFormat
import com.my.target.nativeads.NativeAd
import org.json.JSONObject

internal class MyTargetNativeAdapter(mediationParams: MediationParams) :
    BaseNativeAdapter2(mediationParams) {

    override fun getNativeAdOrNull(): Any? {
        return null
    }

    override fun showAd(adObject: Any?) {
        onNativeAdLoaded(adObject as NativeAd)
    }

    override fun createAdDataFromObject(
        adObject: Any?,
        json: JSONObject?
    ): AdResult2? {
        return createAdData(adObject as NativeAd, json)
    }

    fun getAdSourceName(nativeAd: NativeAd?): String {
        // A missing ad or a missing source both yield an empty name.
        return nativeAd?.adSource ?: ""
    }

    fun onNativeAdLoaded(nativeAd: NativeAd) {
        val adData = AdData2(
            adSdk = AdSdk.MYTARGET,
            adObject = nativeAd,
            adFormat = AdFormat.NATIVE,
            sourceName = getAdSourceName(nativeAd)
        ).apply {
            setSourceName(getAdSourceName(nativeAd))
        }
        adHolder =
            AdHolderFactory
                .create(createAdNetworkParams(nativeAd, adData, "MyTargetMediationAdapter"))
        // Returning here leaves the mediator fields with their earlier values.
        if (handleAdapterError(adHolder, "MyTargetMediationAdapter")) return
        adHolder?.adInfo?.let { info ->
            mediatorVersion = info.version
            mediatorInfo = info.formatInfo
        }
    }

    fun createAdData(
        nativeAd: NativeAd,
        json: JSONObject?
    ): AdResult2 {
        // The format comes from mediatorInfo, so it reflects the last onNativeAdLoaded that passed
        // the error check.
        return AdResult2(
            sourceName = getAdSourceName(nativeAd),
            mediatedAdFormat = mediatorInfo.adFormat
        )
    }
}
