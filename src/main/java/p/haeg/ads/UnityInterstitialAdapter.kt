/*
 * Adapts a Unity interstitial ad: analytics watch two Unity activity classes, and the player is a
 * UnityVolumeTracker over MRAID-typed params. Loading and destroying each call notifyEvent with
 * the mediator instance hash before the base work runs. setupAdapter builds a
 * UnityInterstitialExtractor once both the view and the ad data exist. When an activity starts,
 * ON_AD_PLAYER_DATA_READY is dispatched and the metadata collector is then asked to extract
 * webview JSON from that activity. The Unity config lives in a companion field shared by all
 * instances; it is loaded when the companion initializes and reloaded on refreshConfig.
 */
package p.haeg.ads

import android.app.Activity
import com.mibefen.sdk.configuration.model.adnetworks.player.PlayerConfigOwner
import com.mibefen.sdk.engine.AdSdk
import com.mibefen.sdk.engine.adformat.AdDataType
import com.mibefen.sdk.engine.adformat.AdFormat
import org.json.JSONObject

internal class UnityInterstitialAdapter(
    adNetworkParams: AdNetworkParams
) : AdapterBase(adNetworkParams, buildParams(adNetworkParams), false), AdInstanceNotifier {

    init {
        initAd(adNetworkParams.adObject, adNetworkParams.mediatorExtraData, null)
    }

    /**
     * Returns the ad object unchanged and ignores adMetaData.
     */
    override fun passThrough(adObject: Any?, adMetaData: String?): Any? {
        return adObject
    }

    override fun getJsonData(data: Any): JSONObject? {
        // Ignores its argument and reads the extractor's response; gives null when no extractor is
        // set up or the data is not a JSONObject.
        return adExtractor?.getResponse()?.getData() as? JSONObject
    }

    protected fun prepareLoad(clickThroughValue: Long?) {
        // The instance hash is notified before the base load starts.
        notifyEvent(getAdNetworkParams().mediatorExtraData.instanceHash)
        super.loadAd(clickThroughValue)
    }

    override fun loadAd(clickThroughValue: Long?) {
        prepareLoad(clickThroughValue)
    }

    override fun refreshConfig() {
        super.refreshConfig()
        // Reloads the shared companion config, so every Unity interstitial adapter sees the new
        // value.
        loadConfig()
    }

    override fun setupAdapter(adView: Any?, adData: AdData2?) {
        // A null view or null data leaves any previous extractor in place.
        if (adView == null) return
        if (adData == null) return
        this.adExtractor = UnityInterstitialExtractor(
            adObject = adView,
            activityState = getFeatureManager()?.getAdConfig()?.getClassNames(),
            adData = adData,
            loadedAdType = getLoadedAdInfo().getMetaData() as? AdMetaDataExtractor<Any>,
            geListener = getDispatcher(),
            adSdk = getAdNetworkParams().isMarkupAd
        )
    }

    override fun onDisplayed(loadedAd: Any?) {
        handleDisplayed(loadedAd)
    }

    override fun onActivityStarted(activity: Activity?) {
        super.onActivityStarted(activity)
        // The player-data event goes out before metadata extraction is requested for the same
        // activity.
        getDispatcher().dispatch(AdEvent2.ON_AD_PLAYER_DATA_READY, activity)
        this.notifyAdDisplayed(activity)
    }

    override fun getAdMetaData(adObject: Any?): Any? {
        return null
    }

    private fun notifyAdDisplayed(activity: Any?) {
        if (activity == null) return
        // jsonSource falls back to 0 when no config or JSON metadata setting is available.
        getMetaDataCollector().extract(
            AdEvent(
                adSdk = getAdNetworkParams().scope,
                keyData = AdObjectKey.UNITY_INTERSTITIAL_JSON_WEBVIEW,
                adObject = activity,
                jsonSource = sConfig?.getAdNetworkDetails()?.getJsonMD() ?: 0,
                callback = this.eventCallback,
                source = UnityInterstitialAdapter::class.java,
                caller = "onAdDisplayed"

            )
        )
    }

    override fun onDestroyAd() {
        // The same notification as on load, sent before the base teardown runs.
        notifyEvent(getAdNetworkParams().mediatorExtraData.instanceHash)
        super.onDestroyAd()
    }

    companion object {

        /**
         * Shared by all instances; written through loadConfig and setConfig, and read when display
         * metadata is extracted.
         */
        private var sConfig: UnityInterstitialConfig? = null

        fun getConfig(): UnityInterstitialConfig? {
            return sConfig
        }

        fun setConfig(config: UnityInterstitialConfig?) {
            sConfig = config
        }

        init {
            // Runs when the companion is first initialized, which happens before buildParams is
            // called for the first adapter, so the config is already loaded then.
            loadConfig()
        }

        fun loadConfig() {
            // The cast throws if the config is missing or has another type, including during
            // companion initialization.
            setConfig(AdManager.getInstance().getAdNetworkConfig(AdSdk.UNITY, AdFormat.INTERSTITIAL) as UnityInterstitialConfig)
        }

        fun buildParams(adNetworkParams: AdNetworkParams): FeatureManager {
            val analyticsParams = AdConfig2(
                adId = adNetworkParams.eventDispatcher,
                markupAdapter = adNetworkParams.scope,
                adSdk = AdSdk.UNITY,
                condition = listOf(
                    "com.unity3d.services.ads.adunit.AdUnitActivity",
                    "com.unity3d.ads.adplayer.FullScreenWebViewDisplay"
                ),
                adNetwork = AdFormat.INTERSTITIAL,
                loadAdType = adNetworkParams.mediatorExtraData.mediatorSdk,
                key = adNetworkParams.mediatorExtraData.mediatorKey,
                playerData = buildPlayerParams(adNetworkParams)
            )
            return FeatureManager(analyticsParams)
        }

        private fun buildPlayerParams(adNetworkParams: AdNetworkParams): PlayerData {
            // Wraps the MRAID player params, with an uncacheable object key and the AD config
            // owner, in a UnityVolumeTracker.
            return UnityVolumeTracker(
                PlayerParams(
                    AdSdk.UNITY,
                    AdFormat.INTERSTITIAL,
                    AdDataType.MRAID,
                    adNetworkParams.scope,
                    AdObjectKey.UNCACHEABLE,
                    b8.z0_2.a(),
                    b8.z0_2.c(),
                    null,
                    PlayerConfigOwner.AD,
                    null
                )
            )
        }
    }
}
