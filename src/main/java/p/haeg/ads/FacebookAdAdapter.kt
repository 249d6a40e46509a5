/*
 * Adapter for a Facebook ad that answers queries from two sources. Fixed details such as ad unit,
 * placement and mediator come from mediatorExtraData, while content, media and payloads come from
 * the optional adWrapper. After release both are dropped, so the wrapper-backed getters return
 * null.
 */
package p.haeg.ads

import android.app.Activity
import android.view.ViewGroup
import com.mibefen.sdk.engine.AdSdk
import com.mibefen.sdk.engine.adformat.AdFormat
import java.lang.ref.WeakReference

internal class FacebookAdAdapter(
    adView: Any,
    private val mediatorExtraData: AdInfo2,
    private var adWrapper: AdDataSource<*>?,
) : BaseAdAdapter(),
    AdAdapter {

    private val adViewRef: WeakReference<Any?> = WeakReference(adView)

    override fun getAdDataSource(): AdDataSource<*>?=
        adWrapper

    override fun onActivityAttached(activity: Activity) = Unit

    /**
     * Uses the mediator's creative id unless it is null or blank, then the wrapper's, and finally
     * an empty string.
     */
    override fun getCreativeId(object2Check: Any?): String {
        return mediatorExtraData.getCreativeId(getMediatorSdk(), getAdSdk())?.takeIf { !it.isBlank() }
            ?: adWrapper?.getCreativeId().orEmpty()
    }

    override fun release() {
        adViewRef.clear()
        mediatorExtraData.clear()
        adWrapper = null
    }

    override fun getMediaView(): Nothing? = null

    override fun onStop() {
        adWrapper?.stop()
    }

    /**
     * Falls back to the base class result when there is no wrapper or the wrapper returns null.
     */
    override fun getContentData() = adWrapper?.getContentData() ?: super.getContentData()

    /**
     * The size is always requested for the BANNER format.
     */
    override fun getAdSize() = mediatorExtraData.getAdSize(AdFormat.BANNER)

    override fun getAdSdk() = AdSdk.FACEBOOK

    override fun getNativeAd(): Nothing? = null

    override fun getAdView() = mediatorExtraData.adView as? ViewGroup

    override fun getAdUnitId() = mediatorExtraData.adUnitId

    override fun onAdDisplayed() = Unit

    override fun getMediaInfo() = adWrapper?.getMediaInfo()

    override fun getAdPayload() = adWrapper?.getAdPayload()

    /**
     * Returns null unless the wrapper is a FacebookBannerAdData.
     */
    override fun getBannerPayload() = (adWrapper as? FacebookBannerAdData)?.getBannerPayload()

    override fun getPlacementId() = mediatorExtraData.placementId

    override fun getMediatorSdk() = mediatorExtraData.mediatorSdk

    override fun onAdLoaded(adObject: Any?) = Unit
}
