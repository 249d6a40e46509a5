/*
 * Adapts OpenWrap interstitial ads on the DFP path to the shared rewarded-adapter base. The
 * companion builds the FeatureManager that is passed to the superclass constructor, including
 * player params that declare the data as VAST. Construction sets up the ad data and stores the
 * response's ad info. loadInterstitial then builds the data source, showAd delegates to the base,
 * and a ready activity posts the player-data event.
 */
package p.haeg.ads

import android.app.Activity
import com.mibefen.sdk.configuration.model.adnetworks.player.PlayerConfigOwner
import com.mibefen.sdk.engine.AdSdk
import com.mibefen.sdk.engine.adformat.AdDataType
import com.mibefen.sdk.engine.adformat.AdFormat
import kotlinx.coroutines.Dispatchers

class OpenWrapInterstitialAdNetwork(adNetworkParams: AdNetworkParams) : BaseRewardedAdapter(
    adNetworkParams, createAdData(adNetworkParams), false
) {
    companion object {

        /**
         * Creates a FeatureManager configured for OpenWrap interstitial ads.
         *
         * @param adNetworkParams The AdNetworkParams instance containing various parameters related to the ad network.
         * @return A FeatureManager instance configured with the provided ad network parameters.
         */
        fun createAdData(adNetworkParams: AdNetworkParams): FeatureManager {
            val config = AdConfig(
                eventBus = adNetworkParams.eventBus,
                loadOptions = adNetworkParams.loadOptions,
                adSdk = AdSdk.OPEN_WRAP_DFP,
                activityNames = listOf("com.pubmatic.sdk.webrendering.ui.POBFullScreenActivity"),
                adFormat = AdFormat.INTERSTITIAL,
                mediatorSdk = adNetworkParams.mediatorExtraData.mediatorSdk,
                adUnitId = adNetworkParams.mediatorExtraData.adUnitId,
                featureHolder = createPlayerParams(adNetworkParams),
                )
            return FeatureManager(config)
        }

        /**
         * Player data for these ads is declared VAST, with ObjectRefId.UNCACHEABLE as its
         * reference id and AD as its config owner.
         */
        private fun createPlayerParams(adNetworkParams: AdNetworkParams): PlayerConfigHolder {
            return PlayerConfigHolder(
                PlayerParams(
                    AdSdk.OPEN_WRAP_DFP,
                    AdFormat.INTERSTITIAL,
                    AdDataType.VAST,
                    adNetworkParams.loadOptions,
                    ObjectRefId.UNCACHEABLE,
                    Dispatchers.IO,
                    Dispatchers.Default,
                    null,
                    PlayerConfigOwner.AD
                )
            )
        }
    }

    init {
        setupAdData(adNetworkParams.adType, adNetworkParams.mediatorExtraData, null)
        // A missing response stores null as the ad info.
        adDataHolder.setAdInfo(adNetworkParams.adResponse?.adData)
    }

    /**
     * Leaves dataSource unchanged when the store data, the mediator data, or a response castable
     * to AdDataSource is missing. The cast is checked only after the first two are present.
     */
    override fun loadInterstitial(storeData: Any?, mediatorExtraData: MediatorExtraData?) {
        val adView = storeData ?: return
        val adData = mediatorExtraData ?: return
        dataSource = RewardedAdData(
            adView,
            featureManager?.adContext?.activityNames,
            AdFormat.INTERSTITIAL,
            adData,
            metaDataExtractor.adResponse as? AdDataSource<Any> ?: return,
            eventBus
        )
    }

    override fun showAd(storeData: Any?) {
        showAdInternal(storeData)
    }

    override fun onActivityReady(activity: Activity) {
        super.onActivityReady(activity)
        // The event is posted after the base has handled the activity, and it carries the activity
        // itself.
        eventBus.post(AdTask.ON_AD_PLAYER_DATA_READY, activity)
    }
}
