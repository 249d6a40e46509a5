/*
 * Unity interstitial adapter on BaseRewardedAdapter that also listens for ad events. Its feature
 * manager watches Unity's two fullscreen activities and tracks volume with a UnityVolumeTracker
 * set up for VAST. Loading starts in init. Ad-data and destroy callbacks dispatch the placement
 * event before deferring to the base class. A started activity posts a player-ready event and is
 * passed to the web view extractor.
 */
package p.haeg.ads

import android.app.Activity
import com.mibefen.sdk.configuration.model.adnetworks.player.PlayerConfigOwner
import com.mibefen.sdk.engine.AdSdk
import com.mibefen.sdk.engine.adformat.AdDataType
import com.mibefen.sdk.engine.adformat.AdFormat

class UnityInterstitialAd(adNetworkParams: AdNetworkParams) : BaseRewardedAdapter(
    adNetworkParams = adNetworkParams,
    featureManager = createFeatureManager(adNetworkParams),
    shouldTrackObjects = false
), AdEventListener {

    init {
        loadAd(
            adNetworkParams.adObject, adNetworkParams.mediatorExtraData, null
        )
    }

    /**
     * These builders live in the companion so they can run inside the superclass constructor call,
     * before the instance exists.
     */
    companion object {
        /**
         * Builds the feature manager configuration for the Unity interstitial ad format.
         */
        fun createFeatureManager(adNetworkParams: AdNetworkParams): FeatureManager {
            return FeatureManager(
                AdConfig2(
                    context = adNetworkParams.adContext,
                    details = adNetworkParams.adLoadOptions,
                    adNetwork = AdSdk.UNITY,
                    targetActivitiesNames = listOf(
                        "com.unity3d.services.ads.adunit.AdUnitActivity",
                        "com.unity3d.ads.adplayer.FullScreenWebViewDisplay"
                    ),
                    adFormat = AdFormat.INTERSTITIAL,
                    mediatorSdk = adNetworkParams.mediatorExtraData.mediatorSdk,
                    appId = adNetworkParams.mediatorExtraData.adUnitId,
                    volumeTracker = createVastConfig(adNetworkParams)
                )
            )
        }

        /**
         * Fixes the player to the VAST data type, the UNCACHEABLE ref id and the AD config owner.
         */
        fun createVastConfig(adNetworkParams: AdNetworkParams): PlayerData {
            return UnityVolumeTracker(
                PlayerParams(
                    AdSdk.UNITY,
                    AdFormat.INTERSTITIAL,
                    AdDataType.VAST,
                    adNetworkParams.adLoadOptions,
                    ObjectRefId.UNCACHEABLE,
                    b8.z0_2.a(),
                    b8.z0_2.c(),
                    null,
                    PlayerConfigOwner.AD,
                    null
                )
            )
        }
    }

    override fun onAdDataReceived(timeout: Long?) {
        updateTimer(timeout)
    }

    override fun onAdReady(adObject: Any?) {
        // Ready ads are displayed at once, with no further checks here.
        displayAd(adObject)
    }

    override fun onActivityStarted(activity: Activity) {
        super.onActivityStarted(activity)
        // The player-ready event is posted before trackAdDisplayed, so listeners see the activity
        // before extraction starts.
        adContext.post(AdEvent2.ON_AD_PLAYER_DATA_READY, activity)
        trackAdDisplayed(activity)
    }

    override fun prepareAdData(adObject: Any?, adData: AdData2?) {
        // If either argument is null, adPayload keeps its previous value.
        if (adObject == null) return
        if (adData == null) return
        // The response is passed only when it is an AdDataBase; otherwise the payload gets null.
        adPayload = AdPayload(
            adObject,
            featureManager?.adConfig?.targetActivitiesNames,
            adData,
            adDataHolder.adResponse as? AdDataBase<*>,
            adContext,
            adNetworkParams.isVast
        )
    }

    fun updateTimer(timeOut: Long?) {
        dispatchEvent(adNetworkParams.mediatorExtraData.placementId)
        // This calls super because onAdDataReceived is overridden to call updateTimer, and calling
        // it without super would recurse.
        super.onAdDataReceived(timeOut)
    }

    fun trackAdDisplayed(interstitialAd: Any?) {
        if (interstitialAd == null) return
        // The VAST md falls back to 0 when the Unity interstitial config is missing, and the
        // extractor is given this class and "onAdDisplayed" as the callback target.
        val event = AdEvent(
            adNetworkParams.adLoadOptions,
            ObjectRefId.UNCACHEABLE,
            interstitialAd,
            UnityInterstitialAdapter.getConfig()?.details?.getVastMD() ?: 0,
            webViewCallback,
            UnityInterstitialAd::class.java,
            "onAdDisplayed"
        )
        webViewExtractor.extract(event)
    }


    override fun onDestroyAd() {
        // The placement event is dispatched before the base destroy runs.
        dispatchEvent(adNetworkParams.mediatorExtraData.placementId)
        super.onDestroyAd()
    }
}
