/*
 * Handles Nimbus banners on the BaseRewardedAdapter path, using a FeatureManager set to the NIMBUS
 * banner format with the extra check off. Initialization runs the params' initialize and tags
 * dataHolder with the extractor's data kind. setExtraData and onAdLoaded both depend on the ad
 * object's in-app bidding object. When it exists, adHandler becomes a NimbusInAppBidding and
 * loading starts a WebView search. When it does not, adHandler is set to null and onAdLoaded
 * returns early.
 */
package p.haeg.ads

import android.webkit.WebView
import com.mibefen.sdk.adapter.VerificationStatus
import com.mibefen.sdk.engine.AdSdk
import com.mibefen.sdk.engine.adformat.AdFormat

internal class NimbusBannerAdapter(adNetworkParams: AdNetworkParams) : BaseRewardedAdapter(
    adNetworkParams = adNetworkParams,
    adResult = FeatureManager(
        AdConfig(
            eventBus = adNetworkParams.eventBus,
            scope = adNetworkParams.scope,
            sdk = AdSdk.NIMBUS,
            output = emptyList(),
            format = AdFormat.BANNER,
            mediatorSdk = adNetworkParams.mediatorExtraData.mediatorSdk,
            adUnitId = adNetworkParams.mediatorExtraData.adUnitId,
            options = AdLoaderOptions()
        )
    ),
    supportsExtraCheck = false
) {

    init {
        initialize()
    }

    override fun getVerificationStatus(): VerificationStatus = VerificationStatus.DO_NOT_WAIT

    override fun setExtraData(data: Any?, adData: AdData?) {

        adHandler = adObject().inAppBidding()?.let {

            NimbusInAppBidding(
                inAppBidding = it,
                dataExtractor = adObject().getExtractor() as NimbusMetaDataExtractor,
                adData = adData,
                adKind = AdDataKind.NATIVE_BANNER_AD,
                eventBus = eventBus
            )

        }
    }

    private fun initialize() {
        adNetworkParams.apply {
            initialize(adObject, mediatorExtraData, null)
        }
        dataHolder.setDataKind(adNetworkParams.extractor?.dataKind())
    }

    override fun onAdLoaded(adObj: Any?) {
        if (adObject().inAppBidding() == null) return

        // The base class receives the in-app bidding object rather than the adObj argument.
        super.onAdLoaded(adObject().inAppBidding())

        // Looks for a WebView in the Nimbus response and reports it to
        // webViewCallback.onWebViewReady.
        AdReflection.findObjectOfTypeAsync(
            WebView::class.java,
            NimbusResponseProvider.getResponse(adObject()),
            10,
            webViewCallback::onWebViewReady
        )
    }

    override fun onPrepared(data: Any?) {}
}
