/*
 * Rewarded VAST adapter for Moloco ads. The companion builds the FeatureManager before the
 * superclass constructor runs, combining the ad activity class names with an ExoPlayerConfig set
 * to VAST. init then reads the MolocoRewardedAd config and registers the ad object. loadAd later
 * builds a MolocoRewardedLoader as adTracker from the load parameters, the session's AdDataBase
 * extractor and the activity classes. showAd hands off to handleAdShow.
 */
package p.haeg.ads

import android.app.Activity
import com.mibefen.sdk.adapter.VerificationStatus
import com.mibefen.sdk.configuration.model.adnetworks.player.PlayerConfigOwner
import com.mibefen.sdk.engine.AdSdk
import com.mibefen.sdk.engine.adformat.AdDataType
import com.mibefen.sdk.engine.adformat.AdFormat

/**
 * Rewarded adapter that keeps its own rewardedAd config, read at construction and again on every
 * reload.
 */
internal class MolocoRewardedVastAdapter(adNetworkParams: AdNetworkParams) :
    BaseRewardedAdapter(adNetworkParams, buildAdData(adNetworkParams), false) {
    var rewardedAd: MolocoRewardedAd? = null

    init {
        // Runs before registerAd, so rewardedAd is already set, or null, when the ad is
        // registered.
        loadRewardedAd()
        registerAd(adNetworkParams.adObject, adNetworkParams.mediatorExtraData, null)
    }

    /**
     * Each successful call replaces adTracker. An early return leaves any previous tracker in
     * place.
     */
    override fun loadAd(loadParams: Any?, adData: AdData2?) {
        if (loadParams == null) return
        if (adData == null) return
        // Returns without building a tracker when parameters, ad data or an AdDataBase extractor
        // are missing.
        val adComponent = getAdSession().getMetaDataExtractor() as? AdDataBase<*> ?: return

        // Null when there is no feature manager or ad context.
        val adActivityClasses = getFeatureManager()?.getAdContext()?.getAdActivityClasses()
        // adActivityClasses may be null and is passed on as is. The event bus is the same one that
        // attachActivity notifies.
        adTracker = MolocoRewardedLoader(
            loadParams,
            adActivityClasses,
            AdFormat.REWARDED,
            adData,
            adComponent,
            (getEventBus()),
        )
    }

    /**
     * Show parameters are passed on unchanged, with no null check here.
     */
    override fun showAd(showParams: Any?) {
        handleAdShow(showParams)
    }

    override fun attachActivity(activity: Activity?) {
        super.attachActivity(activity)
        // Sent after the base attach, and sent even when the activity is null.
        getEventBus().notifyEvent(AdEvent2.ON_AD_PLAYER_DATA_READY, activity)
    }

    override fun getVerificationStatusOnLoad(): VerificationStatus {
        // Always DO_NOT_WAIT, unlike AdQualityAdapter2, whose waiting flag is a constructor
        // argument.
        return VerificationStatus.DO_NOT_WAIT
    }

    override fun reload() {
        // The base reload runs first, and rewardedAd is then read again from the current config.
        super.reload()
        loadRewardedAd()
    }

    /**
     * init and reload both call this, so rewardedAd reflects the config as of the latest such
     * call, and null is a valid result.
     */
    fun loadRewardedAd() {
        // The as? cast gives null instead of throwing when the config is missing or of another
        // type.
        rewardedAd = AdManager.getInstance().getAdNetworkConfig(
            AdSdk.MOLOCO,
            AdFormat.REWARDED
        ) as? MolocoRewardedAd
    }

    companion object {


        /**
         * Kept in the companion because it runs as a superclass constructor argument, before any
         * instance member can be used.
         */
        private fun buildAdData(adNetworkParams: AdNetworkParams): FeatureManager {
            val config = AdConfig2(
                adNetwork = (adNetworkParams.eventBus),
                adNetworkVersion = adNetworkParams.adapterVersion,
                customAdNetwork = AdSdk.MOLOCO,
                adActivityClasses = listOf(
                    "com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast.VastActivity",
                    "com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.mraid.MraidActivity",
                    "com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.staticrenderer.StaticAdActivity"
                ),
                adFormat = AdFormat.REWARDED,
                adObjectReferenceStrength = adNetworkParams.mediatorExtraData.mediatorSdk,
                adObjectClearStrategy = adNetworkParams.mediatorExtraData.adUnitId,
                playerData = buildPlayerConfig(adNetworkParams)
            )
            return FeatureManager(config)
        }

        private fun buildPlayerConfig(adNetworkParams: AdNetworkParams): ExoPlayerConfig {
            // The key also gives the preference key: MOLOCO_REWARDED_EXOPLAYER yields spKey
            // "MOLOCO_REWARDED_EXOPLAYER_Pref_Key".
            val blockMediaTrace = AdObjectKey.MOLOCO_REWARDED_EXOPLAYER
            // Sample interval and progress percent come from AdSettingsHolder defaults, not from
            // the ad network params.
            return ExoPlayerConfig(
                playerParams = PlayerParams(
                    customAdNetwork = AdSdk.MOLOCO,
                    adFormat = AdFormat.REWARDED,
                    adDataType = AdDataType.VAST,
                    adapterVersion = adNetworkParams.adapterVersion,
                    blockMediaTrace = blockMediaTrace,
                    mediaSampleInterval = AdSettingsHolder.Defaults.mediaSampleInterval(),
                    adProgressVideoPercent = AdSettingsHolder.Defaults.adProgressVideoPercent(),
                    spKey = blockMediaTrace.name + "_Pref_Key",
                    playerConfigOwner = PlayerConfigOwner.AD
                )
            )
        }

    }
}
