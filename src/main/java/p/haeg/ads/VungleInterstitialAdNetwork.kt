/*
 * Adapts Vungle interstitial ads to AdapterBase, using the rewarded load and show hooks with the
 * INTERSTITIAL format. The companion holds one renderer config shared by all instances; it is
 * loaded when the companion initializes and reloaded on every reset. When the ad activity becomes
 * ready and that config has details, a WebView built for the activity is polled and handed to the
 * web-view callback.
 */
package p.haeg.ads

import android.app.Activity
import com.mibefen.sdk.engine.AdSdk
import com.mibefen.sdk.engine.adformat.AdFormat
import org.json.JSONObject

internal class VungleInterstitialAdNetwork(adNetworkParams: AdNetworkParams) :
    AdapterBase(adNetworkParams, createFeatureManager(adNetworkParams), false) {


    /**
     * Passes the ad data through unchanged; the placement id is ignored.
     */
    override fun transformData(adData: Any?, placementId: String?): Any? {
        return adData
    }

    override fun getJsonPayload(data: Any): JSONObject? {
        // The payload comes from the data source's response, not from the data argument, and a
        // non-JSONObject response gives null.
        return dataSource?.adResponse?.data as? JSONObject
    }

    override fun getFallbackResult(cachedObject: Any?): Any? {
        return null
    }

    init {
        setupAdData(adNetworkParams.adType, adNetworkParams.mediatorExtraData, null)
    }

    companion object {
        /**
         * Companion state shared by every instance, so a reset in one instance reloads it for all.
         */
        private var vungleRenderer: VungleRenderer? = null

        init {
            loadRenderer()
        }

        fun setVungleRenderer(renderer: VungleRenderer?) {
            vungleRenderer = renderer
        }

        fun loadRenderer() {
            // A config of another type, or none, sets the renderer to null, which turns off the
            // polling in onActivityReady.
            setVungleRenderer(AdManager.getInstance().getConfig(AdSdk.VUNGLE, AdFormat.INTERSTITIAL) as? VungleRenderer)
        }

        fun createFeatureManager(adNetworkParams: AdNetworkParams): FeatureManager {
            val config = AdConfig(
                eventBus = adNetworkParams.eventBus,
                adSdk = AdSdk.VUNGLE,
                loadOptions = adNetworkParams.loadOptions,
                adFormat = AdFormat.INTERSTITIAL,
                activityNames = listOf("com.vungle.ads.internal.ui.VungleActivity"),
                featureHolder = BannerCallbacks(),
                mediatorSdk = adNetworkParams.mediatorExtraData.mediatorSdk,
                adUnitId = adNetworkParams.mediatorExtraData.adUnitId,
            )
            return FeatureManager(config)
        }
    }

    override fun onReset() {
        super.onReset()
        loadRenderer()
    }

    override fun loadRewarded(storeData: Any?, mediatorExtraData: MediatorExtraData?) {
        val adView = storeData ?: return
        val adData = mediatorExtraData ?: return
        // The cast to VungleMetaDataExtractor throws if the response is null or of another type.
        dataSource = VungleAdData(
            adView,
            featureManager?.adContext?.activityNames,
            adData,
            AdFormat.INTERSTITIAL,
            networkParams.adResponse as VungleMetaDataExtractor,
            eventBus
        )
    }

    override fun showRewarded(storeData: Any?) {
        showAdInternal(storeData)
    }

    override fun onActivityReady(activity: Activity) {
        super.onActivityReady(activity)
        // The period comes from timeoutMS, the retry count from delayMultiplier, and the coroutine
        // scope from the extractor.
        vungleRenderer?.details?.let { details ->
            DynamicPoller.factory.startPolling(
                PollingConfig(
                    initialDelayMs = details.initialDelayMS,
                    periodMs = details.timeoutMS,
                    retryCount = details.delayMultiplier,
                    coroutineScope = metaDataExtractor.coroutineScope(),
                    detail = "VungleInterstitialJsonAdNetwork",
                    name = "VungleInterstitialJsonAdNetwork_dmp_pref_key"
                ),
                WebViewSupplier(activity),
                { view -> webViewCallback.onWebViewReady(view) }
            )
        }
    }

}
