/*
 * Adapts Bigo interstitials to the blocking pipeline. Construction loads the Bigo interstitial
 * config before loading the ad, and that config supplies the md value for the later WebView
 * lookups. When the ad loads, its WebView is found by reflection and handed to blockingEngine.
 * When the ad or its activity is displayed, an AdEvent goes to webViewExtractor with
 * blockingEngine as the callback. reloadConfig refreshes bigoConfig after the base reload.
 */
package p.haeg.ads

import android.app.Activity
import android.webkit.WebView
import com.mibefen.sdk.configuration.model.adnetworks.player.PlayerConfigOwner
import com.mibefen.sdk.engine.AdSdk
import com.mibefen.sdk.engine.adformat.AdDataType
import com.mibefen.sdk.engine.adformat.AdFormat

class BigoInterstitialAdapter(adNetworkParams: AdNetworkParams):
    BaseBlockingAdAdapter(
        adNetworkParams,
        createFeatureManager(adNetworkParams), false) {

    var bigoConfig: BigoInterstitialConfig? = null

    init {
        loadConfig()
        loadAd(adNetworkParams.getAd(), adNetworkParams.mediatorExtraData,  null, null)
    }

    override fun loadAd(adObject: Any?, mediatorExtraData: AdData2?) {
        // Returns without building adInfo when either the ad object or its extra data is missing.
        if(adObject == null || mediatorExtraData == null) return
        // adInfo is built only when the response is an AdDataBase and bigoConfig is loaded;
        // otherwise the previous adInfo stays.
        val adResponse = adDataSource.getAdResponse() as? AdDataBase<*> ?: return
        bigoConfig?.let {
            // activityClassNames come from the feature manager, so they are the two Bigo activity
            // names set in createFeatureManager.
            this.adInfo = BigoInterstitialAdInfo(
                ad = adObject,
                activityClassNames = featureManager?.adConfig2?.activityClassNames,
                adFormat = AdFormat.INTERSTITIAL,
                adDetails = mediatorExtraData,
                adData = adResponse,
                adContext = adContext,
                ) }

    }

    private fun onWebViewReady(ad: Any?, webView: WebView?) {
             blockingEngine.onReady(webView)

    }

    override fun onAdDisplayed(ad: Any?) {
        super.onAdDisplayed(ad)
        notifyListener(ad, "onAdDisplayed")
    }

    /**
     * A null ad sends nothing. The md value falls back to 7 when the config or its network details
     * are absent.
     */
    private fun notifyListener(ad: Any?, methodName: String) {
        if(ad == null) return
        webViewExtractor.extract(
            AdEvent(
                coroutineScope = adDataSource.coroutineScope,
                refId = ObjectRefId.BIGO_INTERSTITIAL_WV,
                adObject = ad,
                md = bigoConfig?.adNetworkDetails?.md ?: 7,
                callback = blockingEngine,
                adapterClass = BidMachineInterstitialAdapter::class.java,
                methodName = methodName
            ){ result ->
            }
        )
    }

    override fun onActivityDisplayed(activity: Activity) {
        super.onActivityDisplayed(activity)
        // The player-data task is posted before the listener event, with the activity as its
        // payload.
        adContext.post(AdTask.ON_AD_PLAYER_DATA_READY, activity)
        notifyListener(activity, "onAdActivityDisplayed")
    }

    override fun reloadConfig() {
        super.reloadConfig()
        loadConfig()
    }

    override fun onAdLoaded(data: Any?) {
        super.onAdLoaded(data)
        // Looks up the WebView under BIGO_INTERSTITIAL_WV with the config's md, which is null when
        // no config is loaded. The callback forwards the WebView to blockingEngine.onReady.
        AdReflection.getWebViewWithReflection(
            ObjectRefId.BIGO_INTERSTITIAL_WV,
            WebView::class.java,
            data,
            bigoConfig?.adNetworkDetails?.md
        ) {
            onWebViewReady(data, it)
        }
    }

    /**
     * Replaces bigoConfig with AdManager's Bigo interstitial entry. Init runs this before loading
     * the ad, so loadAd and the md lookups can read it.
     */
    private fun loadConfig() {
        bigoConfig = AdManager.getInstance().getConfig(
            AdSdk.BIGO_ADS,
            AdFormat.INTERSTITIAL
        ) as BigoInterstitialConfig

    }

    companion object {
        private fun createFeatureManager(adNetworkParams: AdNetworkParams) = FeatureManager(
            AdConfig2(
                adContext = adNetworkParams.adContext,
                coroutineScope = adNetworkParams.coroutineScope,
                adNetwork = AdSdk.BIGO_ADS,
                activityClassNames = getActivityClassNames(),
                adFormat = AdFormat.INTERSTITIAL,
                mediatorSdk = adNetworkParams.mediatorExtraData.mediatorSdk,
                adData = adNetworkParams.mediatorExtraData.mediationAdUnitId,
                playerConfig = createMediaConfig(adNetworkParams),

                )
        )

        private fun getActivityClassNames() = listOf(
            "sg.bigo.ads.api.AdActivity",
            "sg.bigo.ads.api.CompanionAdActivity"
        )

        /**
         * Describes the media player as MRAID content for Bigo interstitials, tagged with the
         * BIGO_INTERSTITIAL_MEDIA name and owned by the ad.
         */
        private fun createMediaConfig(adNetworkParams: AdNetworkParams): PlayerConfig {
            val playerParams = PlayerParams(
                adNetwork = AdSdk.BIGO_ADS,
                adFormat = AdFormat.INTERSTITIAL,
                renderType = AdDataType.MRAID,
                coroutineScope = adNetworkParams.coroutineScope,
                refId = ObjectRefId.BIGO_INTERSTITIAL_MEDIA,
                callbackDispatcher = b8.z0_2.a(),
                extractionDispatcher = b8.z0_2.c(),
                conditionTag = ObjectRefId.BIGO_INTERSTITIAL_MEDIA.name,
                owner = PlayerConfigOwner.AD
            )
            return PlayerConfig(playerParams)
        }
    }
}
