/*
 * Presents one ad-quality extractor through the AdAdapter and AdQualityProvider interfaces for ads
 * reported under VIBER_EXCHANGE. The creative id and ad unit id come from the ad-quality
 * properties given at construction. The keys, ad type, data kind and cleanup all go to the
 * extractor. onAdLoaded and clear are the only calls that pass anything on to the extractor.
 * Requests are declined, and every view getter except adView returns null.
 */
package p.haeg.ads

import android.app.Activity
import android.view.ViewGroup
import com.mibefen.sdk.adapter.AdQualityAdNetworkProperties
import com.mibefen.sdk.engine.AdSdk
import com.mibefen.sdk.engine.adformat.AdDataType
import java.lang.ref.WeakReference

/**
 * Adapter backed entirely by the extractor. Lifecycle hooks are no-ops, and it always reports data
 * and an available ad.
 */
class ViberExchangeAdAdapter(
    mediation: AdSdk,
    private val adObject: Any?,
    private val adQualityProperties: AdQualityAdNetworkProperties,
    private val extractor: AdDataSource<Any>,
) : AdAdapter,
    AdQualityProvider {

    /**
     * Kept apart from getMediation, which answers a fixed value; only getMediationSdk reads this
     * field.
     */
    private val sdk: AdSdk = mediation

    override fun onActivityCreated(activity: Activity) {
    }

    override fun onError(error: String) {
    }

    /**
     * Returning false declines every request, and the params are never read.
     */
    override fun onRequest(params: AdRequestParams): Boolean {
        return false
    }

    override fun hasAdData(): Boolean {
        return true
    }

    /**
     * The argument is ignored, so every ad object gets the same id from the properties given at
     * construction.
     */
    override fun getCreativeId(adObject: Any?): String? {
        return adQualityProperties.creativeId
    }

    override fun onAdLoaded(adObject: Any?) {
        // Only a weak reference is passed, so the extractor does not keep the ad object from being
        // collected.
        extractor.setAdReference(WeakReference(adObject))
    }

    /**
     * Always reports VIBER_EXCHANGE, while getMediationSdk returns the mediation given at
     * construction.
     */
    override fun getMediation(): AdSdk {
        return AdSdk.VIBER_EXCHANGE
    }

    override fun getMediationSdk(): AdSdk {
        return sdk
    }

    override fun getAdUnitId(): String? {
        return adQualityProperties.mediationAdUnitId
    }

    override fun getAdUnitKey(): String {
        return extractor.adUnitKey()
    }

    override fun getAdKey(): String {
        return extractor.adKey()
    }

    /**
     * Uses the ad unit key as the extractor key.
     */
    override fun getExtractorKey(): String {
        return extractor.adUnitKey()
    }

    override fun isAdAvailable(): Boolean {
        return true
    }

    override val sizeInfo: AdSizeInfo
        get() {
            return AdSizeInfo(adQualityProperties.adFormat)
        }

    override val adView: ViewGroup?
        get() {
            // Null when the ad object is not a ViewGroup.
            return adObject as? ViewGroup
        }

    override val bannerView: Void?
        get() {
            return null
        }

    override val interstitialView: Void?
        get() {
            return null
        }

    override val nativeView: Void?
        get() {
            return null
        }

    override val adType: AdType
        get() {
            return extractor.adType()
        }

    override fun getExtractor(): AdDataSourceBase<Any> {
        return extractor
    }

    override fun start() {
    }

    override fun release() {
    }

    /**
     * Only the extractor is cleared; the adapter keeps its properties and adObject.
     */
    override fun clear() {
        extractor.clear()
    }

    override fun getDataKind(): AdDataKind? {
        // Only JSON data is treated as a native ad. Any other data type gives null.
        return if (extractor.dataType() == AdDataType.JSON) AdDataKind.NATIVE_AD else null
    }
}
