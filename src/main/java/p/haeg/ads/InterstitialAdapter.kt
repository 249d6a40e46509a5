/*
 * Bigo Ads interstitial adapter that tracks VAST media through a player config keyed by
 * BIGO_INTERSTITIAL_MEDIA. The constructor builds the FeatureManager with two Bigo activity
 * classes and the player params, then registers the ad object. loadAd later builds an
 * AdLoadingTask from the load params, those activity classes and the session's metadata extractor.
 * showAd hands off to handleAdShow. Verification does not wait on load.
 */
package p.haeg.ads

import android.app.Activity
import com.mibefen.sdk.adapter.VerificationStatus
import com.mibefen.sdk.configuration.model.adnetworks.player.PlayerConfigOwner
import com.mibefen.sdk.engine.AdSdk
import com.mibefen.sdk.engine.adformat.AdDataType
import com.mibefen.sdk.engine.adformat.AdFormat

internal class InterstitialAdapter(adNetworkParams: AdNetworkParams) :
    BaseRewardedAdapter(adNetworkParams, buildAdData(adNetworkParams), false)
{

    override fun loadAd(loadParams: Any?, adData: AdData2?) {
        // Null load params, null ad data, or an extractor that is not an AdDataBase all leave
        // adTracker unchanged.
        if (loadParams == null) return
        if (adData == null) return

        val adComponent =
            getAdSession().getMetaDataExtractor() as? AdDataBase ?: return
        // This is null when the FeatureManager or its ad context is missing, and it is passed on
        // as null.
        val adActivityClasses = getFeatureManager()?.getAdContext()?.getAdActivityClasses()

        adTracker = AdLoadingTask(
            loadParams,
            adActivityClasses,
            AdFormat.INTERSTITIAL,
            adData,
            adComponent,
            (getEventBus()),
        )
    }


    override fun showAd(showParams: Any?) {
        handleAdShow(showParams)
    }

    init {
        registerAd(adNetworkParams.adObject, adNetworkParams.mediatorExtraData, null)
    }

    override fun attachActivity(activity: Activity?) {
        super.attachActivity(activity)
        // The player-data event is posted on every attach, with the activity as given, even when
        // it is null.
        getEventBus().notifyEvent(AdEvent2.ON_AD_PLAYER_DATA_READY, activity)
    }

    override fun getVerificationStatusOnLoad(): VerificationStatus {
        return VerificationStatus.DO_NOT_WAIT
    }

    companion object {


        /**
         * These names are passed as adActivityClasses when buildAdData creates the config.
         */
        fun getActivityClasses() =
            listOf(
                "sg.bigo.ads.api.AdActivity",
                "sg.bigo.ads.api.CompanionAdActivity",
            )


        private fun buildAdData(adNetworkParams: AdNetworkParams): FeatureManager {
            val config = AdConfig2(
                adNetwork = (adNetworkParams.eventBus),
                adNetworkVersion = adNetworkParams.adapterVersion,
                customAdNetwork = AdSdk.BIGO_ADS,
                adActivityClasses = getActivityClasses(),
                adFormat = AdFormat.INTERSTITIAL,
                adObjectReferenceStrength = adNetworkParams.mediatorExtraData.mediatorSdk,
                adObjectClearStrategy = adNetworkParams.mediatorExtraData.adUnitId,
                playerData = buildPlayerConfig(adNetworkParams)
            )
            return FeatureManager(config)
        }

        private fun buildPlayerConfig(adNetworkParams: AdNetworkParams): BannerPlayerConfig {
            // The same enum constant serves as the media trace and, through its name, as spKey.
            val blockMediaTrace = AdObjectKey.BIGO_INTERSTITIAL_MEDIA
            return BannerPlayerConfig(
                playerParams = PlayerParams(
                    customAdNetwork = AdSdk.BIGO_ADS,
                    adFormat = AdFormat.INTERSTITIAL,
                    adDataType = AdDataType.VAST,
                    adapterVersion = adNetworkParams.adapterVersion,
                    blockMediaTrace = blockMediaTrace,
                    mediaSampleInterval = AdSettingsHolder.Defaults.mediaSampleInterval(),
                    adProgressVideoPercent = AdSettingsHolder.Defaults.adProgressVideoPercent(),
                    spKey = blockMediaTrace.name,
                    playerConfigOwner = PlayerConfigOwner.AD
                )
            )
        }


    }
}
