/*
 * Passes a native ad's network properties into the mediation flow. initialize must run first,
 * because it sets the JSON metadata extractor and the exchange ad adapter whose ad unit id and SDK
 * createResult later reads. The JSON argument of createResult is ignored, and no placeholder is
 * offered.
 */
package p.haeg.ads

import com.mibefen.sdk.adapter.AdQualityAdNetworkProperties
import org.json.JSONObject

internal class AdQualityNativeAdAdapter(private val mediationParams: MediationParams) :
    BaseNativeAdapter2<AdQualityAdNetworkProperties>(mediationParams) {

    override fun initialize(nativeAd: AdQualityAdNetworkProperties) {
        metaDataExtractor = NativeJsonMetaDataExtractor()
        adAdapter = ViberExchangeAdAdapter(
            mediationParams.adUnitId, mediationParams.adSdk,
            nativeAd, AdQualityListener(nativeAd)
        )
    }

    override fun createResult(nativeAd: AdQualityAdNetworkProperties, obj: JSONObject?): AdResult2 {
        return AdResult2(adAdapter.adUnitId, adAdapter.sdk)
    }

    override fun getAdPlaceholder(): Void? {
        return null
    }
}
