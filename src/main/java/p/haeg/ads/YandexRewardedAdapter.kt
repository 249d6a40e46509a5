/*
 * Wraps a Yandex rewarded ad for the shared rewarded-ad flow in BaseRewardedAdapter. The
 * constructor hands the base a FeatureManager built from the params, with Yandex's ad activity
 * class and VAST player settings. init then loads the YandexManager network config and prepares
 * the ad object. loadRewardedAd builds a YandexAdLoader only once ad data is present, and
 * onRefresh reloads the manager config.
 */
package p.haeg.ads

import android.app.Activity
import com.mibefen.sdk.adapter.VerificationStatus
import com.mibefen.sdk.configuration.model.adnetworks.player.PlayerConfigOwner
import com.mibefen.sdk.engine.AdSdk
import com.mibefen.sdk.engine.adformat.AdDataType
import com.mibefen.sdk.engine.adformat.AdFormat

class YandexRewardedAdapter(
    adNetworkParams: AdNetworkParams,
) : BaseRewardedAdapter(
    adNetworkParams,
    buildAdConfig(adNetworkParams),
    false
) {

    @JvmField
    var yandexManager: YandexManager? = null

    init {
        // Runs before prepareAd so that yandexManager is already set during preparation.
        loadYandexManager()

        prepareAd(adNetworkParams.adObject, adNetworkParams.mediatorExtraData, null)
    }

    override fun loadAd(activity: Any?) {
        processAdObject(activity)
    }

    override fun onShow(activity: Activity?) {
        // The base handling runs first, and the player-data event is posted only when an activity
        // is given.
        super.onShow(activity)
        activity?.let {
            eventBus.post(AdEvent2.ON_AD_PLAYER_DATA_READY, it)
        }
    }

    override fun onRefresh() {
        super.onRefresh()
        loadYandexManager()
    }

    override fun getVerificationStatus(): VerificationStatus {
        return VerificationStatus.DO_NOT_WAIT
    }

    fun loadYandexManager() {
        // The as? cast leaves yandexManager null when no config is registered for Yandex rewarded
        // or it is of another type.
        yandexManager = AdManager.getInstance().getNetworkConfig(
            AdSdk.YANDEX,
            AdFormat.REWARDED
        ) as? YandexManager
    }

    override fun loadRewardedAd(ad: Any?, adData: AdData2?) {
        if (ad == null) {
            return
        }
        if (adData == null) {
            return
        }
        // Any missing input ends the method without touching adLoader, so an earlier loader stays
        // in place.
        val currentAdData = adInfo.adData as? AdDataBase ?: return
        adLoader = YandexAdLoader(
            ad,
            featureManager?.getAdContext()?.activityNames,
            AdFormat.REWARDED,
            adData,
            currentAdData,
            eventBus
        )
    }

    companion object {
        private fun buildAdConfig(
            adNetworkParams: AdNetworkParams,
        ): FeatureManager {
            val config = AdConfig2(
                adNetworkParams.eventBus,
                adNetworkParams.adSettings,
                AdSdk.YANDEX,
                ClassNameUtils.listOf("com.yandex.mobile.ads.common.AdActivity"),
                AdFormat.REWARDED,
                adNetworkParams.mediatorExtraData.mediatorSdk,
                adNetworkParams.mediatorExtraData.mediatorInfo,
                buildVastParams(
                    adNetworkParams
                )
            )
            return FeatureManager(config)
        }

        private fun buildVastParams(
            adNetworkParams: AdNetworkParams,
        ) = VastParams(
            PlayerParams(
                AdSdk.YANDEX,
                AdFormat.REWARDED,
                AdDataType.VAST,
                adNetworkParams.adSettings,
                ObjectRefId.YANDEX_REWARDED_AUDIO_TRACK,
                AdSettingsHolder.Defaults.defaultPlayerConfig(),
                AdSettingsHolder.Defaults.defaultPlayerOptions(),
                ObjectRefId.YANDEX_REWARDED_AUDIO_TRACK.name,
                PlayerConfigOwner.AD
            )
        )
    }

}
