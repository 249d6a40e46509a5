package p.haeg.ads

import android.app.Activity
import com.mibefen.sdk.adapter.VerificationStatus
import com.mibefen.sdk.configuration.model.adnetworks.player.PlayerConfigOwner
import com.mibefen.sdk.engine.AdSdk
import com.mibefen.sdk.engine.adformat.AdDataType
import com.mibefen.sdk.engine.adformat.AdFormat

/**
 * Adapter for Moloco Interstitial Ads
 */
internal class MolocoInterstitialAdapter(adNetworkParams: AdNetworkParams) :
    BaseRewardedAdapter(adNetworkParams, ConfigFactory.createConfig(adNetworkParams), false) {

    private var molocoAd: MolocoAdHandler? = null

    /**
     * Initializes the adapter and sets up the main [molocoAd] delegate.
     */
    init {
        // molocoAd is declared above this block, so its null initializer has already run and the
        // handler set here is not overwritten.
        initMolocoAd()
        initAdObject(adNetworkParams.adObject, adNetworkParams.mediatorExtraData, null)
    }

    /**
     * createConfig is called in the superclass constructor arguments, before any instance exists,
     * so it lives in the companion and may use only adNetworkParams.
     */
    companion object ConfigFactory {
        /**
         * Creates the [FeatureManager] for this adapter.
         */
        fun createConfig(adNetworkParams: AdNetworkParams): FeatureManager {
            // Class names of the Moloco ad activities.
            val trackedActivities = listOf(
                "com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast.VastActivity",
                "com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.mraid.MraidActivity",
                "com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.staticrenderer.StaticAdActivity",
            )

            // Build the AdConfig object from network parameters
            val adConfig = AdConfig2(
                eventBus = adNetworkParams.eventBus,
                coroutineScope = adNetworkParams.coroutineScope,
                adSdk = AdSdk.MOLOCO,
                classNames = trackedActivities,
                adFormat = AdFormat.INTERSTITIAL,
                mediatorSdk = adNetworkParams.mediatorExtraData.mediatorSdk,
                placementId = adNetworkParams.mediatorExtraData.placementId,
                playerConfig = createNetworkConfig(adNetworkParams)
            )
            return FeatureManager(adConfig)
        }

        /**
         * Creates player configuration for video ads.
         */
        private fun createNetworkConfig(adNetworkParams: AdNetworkParams): BannerPlayerConfig {
            // The preference key is derived from the enum name, giving
            // "MOLOCO_INTERSTITIAL_EXOPLAYER_Pref_Key"; renaming the constant changes the stored
            // key.
            val mainObjectKey = AdObjectKey.MOLOCO_INTERSTITIAL_EXOPLAYER
            return BannerPlayerConfig(
                playerParams = PlayerParams(
                    adSdk = AdSdk.MOLOCO,
                    adFormat = AdFormat.INTERSTITIAL,
                    adType = AdDataType.VAST,
                    coroutineScope = adNetworkParams.coroutineScope,
                    key = mainObjectKey,
                    ioDispatcher = b8.z0_2.a(),
                    mainDispatcher = b8.z0_2.c(),
                    sharedPrefKey = mainObjectKey.name + "_Pref_Key",
                    playerOwner = PlayerConfigOwner.AD,
                )
            )
        }
    }

    /**
     * Stores the captured ad together with its response data in `currentParams`.
     *
     * @param adObject The captured ad object.
     * @param adData Initial ad data wrapper.
     */
    override fun loadAd(adObject: Any?, adData: AdData2?) {
        // A null ad object or null ad data returns at once and leaves currentParams unchanged.
        if (adObject == null) return
        adData ?: return

        JsonUtils.runCatchingSafe {
            // Get the ad response data kept in the network params
            val fullMolocoAdResponse = getAdNetworkParams().adDataSource
            // currentParams is replaced only when the data source is an AdDataBase; any other
            // source keeps the previous value.
            if (fullMolocoAdResponse is AdDataBase) {

                // These are the tracked activity class names from createConfig; they are null when
                // there is no feature manager or config.
                val trackedActivities = getFeatureManager()?.adConfig?.classNames

                currentParams = MolocoInterstitialAdParams(
                    ad = adObject,
                    allowedPackages = trackedActivities,
                    adFormat = AdFormat.INTERSTITIAL,
                    evData = adData,
                    adResponse = fullMolocoAdResponse,
                    eventBus = getEventBus(),
                    )
            }
        }
    }

    /**
     * Main entry point for showing an ad.
     */
    override fun showAd(adObjectFullHolder: Any?) {
       handleShowAd(adObjectFullHolder)
    }

    /**
     * Publishes that the ad player data is ready for the resumed activity.
     */
    override fun onResume(activity: Activity) {
        super.onResume(activity)
        // The event is published after the superclass has handled the resume and carries the
        // resumed activity as payload.
        getEventBus().publish(AdEventType.ON_AD_PLAYER_DATA_READY, activity)
    }

    /**
     * Fetches the Moloco handler again after the adapter is destroyed.
     */
    override fun onDestroy() {
        super.onDestroy()
        // The handler is looked up again after teardown, so molocoAd follows whatever AdManager
        // currently returns.
        initMolocoAd()
    }

    override fun getVerificationStatus(): VerificationStatus {
        return VerificationStatus.DO_NOT_WAIT
    }

    private fun initMolocoAd() {
        // The safe cast leaves molocoAd null when there is no handler or the handler is not a
        // MolocoAdHandler.
        molocoAd = AdManager.getInstance().getAdHandler(AdSdk.MOLOCO, AdFormat.INTERSTITIAL) as? MolocoAdHandler
    }
}
