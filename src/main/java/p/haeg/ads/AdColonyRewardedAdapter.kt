/*
 * Checks an AdColony rewarded ad under mediation: the constructor builds a feature request for the
 * superclass, reads the rewarded config and starts loading. loadAd wraps the ad object and config
 * in a load task. showAd finds the shown AdColonyInterstitial by reflection and polls it for its
 * WebView. onAdLoaded reports the ad as validated on display, and destroy releases the load task.
 */
package p.haeg.ads

import android.webkit.WebView
import com.adcolony.sdk.AdColonyInterstitial
import com.mibefen.sdk.adapter.DirectMediationAdNotVerifyReason
import com.mibefen.sdk.engine.AdSdk
import com.mibefen.sdk.engine.adformat.AdFormat

class AdColonyRewardedAdapter(adNetworkParams: AdNetworkParams) :
    BaseBlockingAdAdapter(adNetworkParams, createAdRequest(adNetworkParams), false) {
    private lateinit var config: RewardedAdInfo

    /**
     * loadConfig runs before startLoading because config is lateinit: loadAd and showAd read it,
     * and a read before assignment throws UninitializedPropertyAccessException.
     */
    init {
        loadConfig()
        startLoading(adNetworkParams.adObject, adNetworkParams.mediatorExtraData, null, null)
    }

    override fun loadAd(adObject: Any?, adData: AdData) {
        adInfo = AdLoadTask(
            source = adObject,
            featureNames = featureManager?.requestData?.featureNames,
            options = adData,
            requestConfig = AdObjectRequest(
                key = AdObjectKey.ADCOLONY_REWARDED_DATA,
                adObjectConfig = config
            ),
            adContext = adContext
        )
    }

    override fun showAd(adObject: Any?) {
        super.showAd(adObject)
        val showedAd = AdReflection.findInstance(AdColonyInterstitial::class.java, adObject, config.objectConfig.md)
        // If no interstitial is found in adObject, the block is skipped and no polling starts.
        showedAd?.let { ad ->
            val startTime = System.currentTimeMillis()
            val pollerConfig = config.dynamicPollerConfig

            // Timings come from the config's poller settings and run in the tracker's scope;
            // onConditionMet always forwards the result to the WebView callback, even null, and
            // only a null WebView also logs an extraction failure.
            DynamicPoller.factory.startPolling(
                pollingConfig = PollingConfig(
                    initialDelay = pollerConfig.initialDelayMS,
                    timeout = pollerConfig.timeoutMS,
                    multiplier = pollerConfig.delayMultiplier,
                    scope = tracker.coroutineScope,
                    tag = AdColonyRewardedAdapter::class.java.simpleName,
                    name = "Adcolony Webview"
                ),
                action = { AdReflection.findInstance(AdObjectKey.ADCOLONY_REWARDED_WEBVIEW, WebView::class.java, showedAd, config.webViewConfig.md) },
                onConditionMet = { webView ->
                    webViewCallback.onWebViewReady(webView)
                    webView ?: getWebViewExtractor().logExtractionFailure(
                        ad, config.webViewConfig.md, AdColonyRewardedAdapter::class.java, "onAdDisplayed", (System.currentTimeMillis() - startTime)
                    )
                }
            )
        }
    }

    override fun destroy() {
        adInfo.destroy()
    }

    override fun onAdLoaded(adObject: Any?) {
        tracker.refreshHandler?.reportAdValidated(
            adUnitId = tracker.info.adUnitId,
            adNetworkSdk = AdSdk.ADCOLONY,
            adFormat = AdFormat.REWARDED,
            instanceId = tracker.info.placementId,
            issue = DirectMediationAdNotVerifyReason.AD_VALIDATED_ON_DISPLAY,
            adKey = tracker.adKey
        )
    }

    private fun loadConfig() {
        // The cast throws if getConfig returns anything but a RewardedAdInfo, null included.
        config = AdManager.getInstance().getConfig(AdSdk.ADCOLONY, AdFormat.REWARDED) as RewardedAdInfo
    }

    companion object {
        /**
         * Lives in the companion object because the constructor calls it in the superclass call,
         * before the instance exists.
         */
        fun createAdRequest(adNetworkParams: AdNetworkParams): FeatureManager {
            return FeatureManager(
                AdRequestData(
                    adContext = adNetworkParams.adContext,
                    scope = adNetworkParams.scope,
                    adNetworkSdk = AdSdk.ADCOLONY,
                    adDisplayClassNames = listOf("com.adcolony.sdk.AdColonyInterstitialActivity"),
                    adFormat = AdFormat.REWARDED,
                    mediatorSdk = adNetworkParams.mediatorExtraData.mediatorSdk,
                    placementId = adNetworkParams.mediatorExtraData.placementId
                )
            )
        }
    }
}
