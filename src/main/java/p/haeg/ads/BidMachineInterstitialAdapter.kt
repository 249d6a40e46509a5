/*
 * Connects an interstitial ad from AdSdk.BID_MACHINE to the blocking ad adapter base. The
 * companion builds the FeatureManager passed to the superclass, and the constructor loads the
 * per-SDK config and starts tracking at once. When the base class reports a load or a show, the
 * adapter asks the extractor for the ad's WebView through sendAdEvent. On load, it reports to the
 * event sink when no WebView comes back. loadAd builds adInfo from the current AdDataBase
 * response, and onAdReset reloads the config so the next ad uses the registry's current entry.
 */
package p.haeg.ads

import android.app.Activity
import android.webkit.WebView
import com.mibefen.sdk.adapter.DirectMediationAdNotVerifyReason
import com.mibefen.sdk.engine.AdSdk
import com.mibefen.sdk.engine.adformat.AdFormat

internal class BidMachineInterstitialAdapter(adNetworkParams: AdNetworkParams) :
    BaseBlockingAdAdapter(
        adNetworkParams, createFeatureManager(adNetworkParams), false
    ) {

    /**
     * Filled by loadBidMachineConfig from ConfigRegistry; it stays null when the registry entry is
     * absent or is not a BaseNativeConfig, and sendAdEvent then passes 0 for md.
     */
    private var bidMachineConfig: BaseNativeConfig? = null

    companion object {
        /**
         * Runs inside the superclass argument list, before any instance state exists, so it can
         * read only adNetworkParams; the two activity class names it sets in activityList are what
         * loadAd later hands to BidMachineAdInfo.
         */
        fun createFeatureManager(adNetworkParams: AdNetworkParams): FeatureManager {
            return FeatureManager(
                AdConfig2(
                    adContext = adNetworkParams.adContext,
                    scope = adNetworkParams.scope,
                    mediationSdk = AdSdk.BID_MACHINE,
                    activityList = listOf(
                        "com.explorestack.iab.mraid.MraidActivity",
                        "io.bidmachine.rendering.ad.fullscreen.FullScreenActivity"
                    ),
                    adFormat = AdFormat.INTERSTITIAL,
                    mediatorSdk = adNetworkParams.mediatorExtraData.mediatorSdk,
                    mediationSource = adNetworkParams.mediatorExtraData.mediationSource,
                    options = AdConfigOptions(),
                )
            )
        }
    }

    /**
     * The config is loaded before startTracking so that it is already in place for any sendAdEvent
     * call that follows.
     */
    init {
        loadBidMachineConfig()
        startTracking(
            adNetworkParams.adObject,
            adNetworkParams.mediatorExtraData,
            null,
            null
        )
    }

    override fun loadAd(adObject: Any?, mediatorExtraData: AdData2?) {
        adObject ?: return
        mediatorExtraData ?: return
        // adInfo is replaced only when the object, the extra data and an AdDataBase response are
        // all present. Otherwise the previous value stays.
        val dataSource = adConfig().response as? AdDataBase<*> ?: return

        this.adInfo = BidMachineAdInfo(
            adObject,
            featureManager()?.getAdConfig2()?.activityList,
            AdFormat.INTERSTITIAL,
            mediatorExtraData,
            dataSource,
            adContext(),
        )
    }

    /**
     * Builds an AdEvent tagged with ObjectRefId.BID_MACHINE_INTERSTITIAL_WV and this adapter's
     * class and passes it to the extractor; the callback gets whatever WebView the extraction
     * yields, possibly null, and a null adObject makes the whole call a no-op so the callback
     * never runs.
     */
    fun sendAdEvent(
        adObject: Any?,
        endEventName: String?,
        webViewCallback: (WebView?) -> Unit,
    ) {
        adObject ?: return
        extractor().extract(
            AdEvent(
                scope = adConfig().scope,
                refId = ObjectRefId.BID_MACHINE_INTERSTITIAL_WV,
                adObject = adObject,
                md = bidMachineConfig?.details?.md ?: 0,
                webObserveMode = webObserveMode,
                returningAdapterClass = BidMachineInterstitialAdapter::class.java,
                endEventName = endEventName,
                webViewCallback = webViewCallback,
            )
        )
    }

    override fun onAdShown(activity: Activity?) {
        super.onAdShown(activity)
        // Here the displayed Activity is the object handed to the extractor, and the extracted
        // WebView is ignored.
        sendAdEvent(activity, "onAdDisplayed") {}
    }

    override fun onAdReset() {
        super.onAdReset()
        // Reloads after the base reset so that a changed registry entry applies to the next ad.
        loadBidMachineConfig()
    }

    override fun onAdLoaded(adObject: Any?) {
        super.onAdLoaded(adObject)
        sendAdEvent(adObject, "onAdLoaded",) { webView ->
            if (webView == null) {
                adConfig().eventSink?.report(
                    adHash = adConfig().mediatorExtraData.adHash,
                    adFormat = AdFormat.INTERSTITIAL,
                    sdk = AdSdk.BID_MACHINE,
                    mediationSource = adConfig().mediatorExtraData.mediationSource,
                    adNotVerifyReason = DirectMediationAdNotVerifyReason.AD_VALIDATED_ON_DISPLAY,
                    memorySource = adConfig().memorySource
                )
            }
        }
    }

    fun loadBidMachineConfig() {
        bidMachineConfig = ConfigRegistry.getInstance().getAdConfig(
            AdSdk.BID_MACHINE,
            AdFormat.INTERSTITIAL
        ) as? BaseNativeConfig
    }

}
