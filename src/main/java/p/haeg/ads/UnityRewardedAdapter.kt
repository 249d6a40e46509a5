/*
 * Provides a Unity rewarded adapter on top of AdapterBase. The companion builds a FeatureManager
 * that names Unity's two full-screen activity classes and a volume tracker over JSON player
 * params. It also holds a shared Unity rewarded config, loaded when the companion initialises and
 * reloaded on config change. When the ad activity is shown, the adapter dispatches
 * ON_AD_PLAYER_DATA_READY, then passes the activity to the data extractor with the webview
 * reference and the config's jsonMD. Both finishing and release notify the ad unit id.
 */
package p.haeg.ads

import android.app.Activity
import com.mibefen.sdk.configuration.model.adnetworks.player.PlayerConfigOwner
import com.mibefen.sdk.engine.AdSdk
import com.mibefen.sdk.engine.adformat.AdDataType
import com.mibefen.sdk.engine.adformat.AdFormat
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import org.json.JSONObject

class UnityRewardedAdapter(adNetworkParams: AdNetworkParams) :
    AdapterBase(adNetworkParams, buildAdapterParams(adNetworkParams), false), EventNotifier {

    companion object {

        /**
         * Shared by all instances; the cast in loadUnityConfig throws if the manager returns
         * another type.
         */
        var unityConfig: UnityRewardedConfig? = null

        /**
         * Runs on first companion access, so the config is loaded before the first constructor
         * call builds its params.
         */
        init {
            loadUnityConfig()
        }

        fun loadUnityConfig() {
            unityConfig = AdManager.getInstance()
                .getConfig(AdSdk.UNITY, AdFormat.REWARDED) as UnityRewardedConfig
        }

        /**
         * Called in the superclass constructor argument, before this class's init, so it reads
         * only from the given params.
         */
        fun buildAdapterParams(adNetworkParams: AdNetworkParams): FeatureManager {
            return FeatureManager(
                AdConfig2(
                    context = adNetworkParams.eventDispatcher,
                    executor = adNetworkParams.coroutineScope,
                    adSdk = AdSdk.UNITY,
                    adActivityClasses = listOf(
                        "com.unity3d.services.ads.adunit.AdUnitActivity",
                        "com.unity3d.ads.adplayer.FullScreenWebViewDisplay"
                    ),
                    adFormat = AdFormat.REWARDED,
                    networkAdSdkVersion = adNetworkParams.mediatorExtraData.mediatorSdk,
                    adapterVersion = adNetworkParams.mediatorExtraData.adapterVersion,
                    tpAdSpec = buildAdSpec(adNetworkParams)
                )
            )
        }

        fun buildAdSpec(adNetworkParams: AdNetworkParams): PlayerData {
            return UnityVolumeTracker(
                getUnityPlayerParams(adNetworkParams.coroutineScope)
            )
        }

        private fun getUnityPlayerParams(scope: CoroutineScope): PlayerParams {
            return PlayerParams(
                AdSdk.UNITY,
                AdFormat.REWARDED,
                AdDataType.JSON,
                scope,
                ObjectRefId.UNCACHEABLE,
                Dispatchers.Default,
                Dispatchers.Main,
                null,
                PlayerConfigOwner.AD,
                null
            )
        }
    }

    init {
        setup(adNetworkParams.ad, adNetworkParams.mediatorExtraData, null)
    }

    /**
     * Ignores its argument and returns the current holder's data; the result is null if there is
     * no holder or the data is not a JSONObject.
     */
    override fun getJsonData(data: Any): JSONObject? {
        val adData = this.adDataHolder?.adData
        return adData?.data as? JSONObject
    }

    override fun onAdFinished(id: Long?) {
        notifyEvent(adNetworkParams.mediatorExtraData.adUnitId)
        super.onAdFinished(id)
    }

    override fun onConfigChanged() {
        super.onConfigChanged()
        loadUnityConfig()
    }

    /**
     * Always null; transformAd below returns the ad unchanged.
     */
    override fun resolveAd(ad: Any?): Any? {
        return null
    }

    override fun transformAd(ad: Any?, key: String?): Any? {
        return ad
    }

    override fun createAdDataHolder(ad: Any?, payload: AdData2?) {
        // Returns early and keeps the existing holder when either input is missing or the current
        // data is not an AdDataBase.
        if (ad == null || payload == null) return
        val currentAdData = requireAdDataHolder().adData
        if (currentAdData !is AdDataBase) return
        this.adDataHolder = UnityRewardedDataHolder(
            ad,
            featureManager?.config?.adActivityClasses,
            payload,
            eventDispatcher,
            currentAdData,
            adNetworkParams.isEnabled
        )
    }

    override fun onAdDisplayed(ad: Any?) {
        handleAdDisplayed(ad)
    }

    fun notifyAdDisplayed(activity: Any?) {
        // A null activity leaves nothing to extract.
        activity ?: return
        dataExtractor.extract(
            AdEvent(
                adNetworkParams.coroutineScope,
                ObjectRefId.UNITY_REWARDED_WEBVIEW,
                activity,
                unityConfig?.adNetworkDetails?.jsonMD ?: 0,
                eventListener,
                UnityRewardedAdapter::class.java,
                "onAdDisplayed"
            )
        )
    }

    override fun onAdActivityShown(ad: Activity?) {
        // Order: base handling, then the player-data event, then extraction.
        super.onAdActivityShown(ad)
        eventDispatcher.dispatch(AdTask.ON_AD_PLAYER_DATA_READY, ad)
        notifyAdDisplayed(ad)
    }

    override fun onRelease() {
        // Notifies the ad unit id before the base release runs, as onAdFinished does.
        notifyEvent(adNetworkParams.mediatorExtraData.adUnitId)
        super.onRelease()
    }
}
