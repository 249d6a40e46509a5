/*
 * Builds a rewarded adapter for OpenWrap ads. The companion assembles a feature manager whose
 * player reads VAST data and whose class list names the full-screen activity to watch.
 * Construction sets up the ad and hands any stored response value to the metadata observer. When
 * the activity shows, a player-data-ready event fires with the activity. onAdDataReady builds
 * RewardedAdData only when the view, the VAST info and an extractor-typed response are all
 * present.
 */
package p.haeg.ads

import android.app.Activity
import com.mibefen.sdk.configuration.model.adnetworks.player.PlayerConfigOwner
import com.mibefen.sdk.engine.AdSdk
import com.mibefen.sdk.engine.adformat.AdDataType
import com.mibefen.sdk.engine.adformat.AdFormat

internal class OpenWrapRewardedAdapter(
    adNetworkParams: AdNetworkParams
) : BaseRewardedAdapter(adNetworkParams, createConfig(adNetworkParams), false) {

    /**
     * Runs from the constructor, after the base class has received the config from createConfig; a
     * missing response passes null to the observer.
     */
    init {
        setupAd(adNetworkParams.adObject, adNetworkParams.mediatorExtraData, null)
        metaDataObserver.update(adNetworkParams.response?.value)
    }

    override fun onActivityShown(activity: Activity) {
        super.onActivityShown(activity)
        // Sent only after the base handling, with the activity as the event payload.
        adContext.sendEvent(AdEvent.ON_AD_PLAYER_DATA_READY, activity)
    }

    override fun onAdDataReady(adView: Any?, vastInfo: VastInfo?) {
        adView ?: return
        vastInfo ?: return
        // A response of any other type leaves adData unchanged, as does a null view or null VAST
        // info.
        val extractor = dataSource.response as? AdMetaDataExtractor<*> ?: return
        adData = RewardedAdData(
            adType = adView,
            features = featureManager?.config?.classNames,
            adFormat = AdFormat.REWARDED,
            vastInfo = vastInfo,
            rewardedCallback = extractor,
            context = adContext
        )
    }

    override fun onAdReady(adPlayer: Any?) {
        handleAdReady(adPlayer)
    }

    companion object Factory {
        /**
         * Vendor and format are fixed to OpenWrap rewarded, while the mediator SDK, id, context
         * and load options come from the params.
         */
        fun createConfig(adNetworkParams: AdNetworkParams): FeatureManager {
            val config = AdConfig(
                vendorSdk = AdSdk.OPEN_WRAP_DFP,
                adFormat = AdFormat.REWARDED,
                mediatorSdk = adNetworkParams.mediatorExtraData.mediatorSdk,
                mediatorId = adNetworkParams.mediatorExtraData.mediatorId,
                context = adNetworkParams.context,
                featureLoadOptions = adNetworkParams.adLoadOptions,

                playerParams = createPlayerParams(adNetworkParams),
                classNames = listOf(
                    "com.pubmatic.sdk.webrendering.ui.POBFullScreenActivity"
                )
            )

            return FeatureManager(config)
        }

        /**
         * The two default dispatchers and the null fill positional slots between named arguments;
         * UNCACHEABLE and the AD owner are fixed for every instance.
         */
        fun createPlayerParams(adNetworkParams: AdNetworkParams): RewardedPlayerParams =
            RewardedPlayerParams(
                PlayerParams(
                    vendorSdk = AdSdk.OPEN_WRAP_DFP,
                    adFormat = AdFormat.REWARDED,
                    vendorAdType = AdDataType.VAST,
                    loadOptions = adNetworkParams.adLoadOptions,
                    refId = ObjectRefId.UNCACHEABLE,
                    AdSettingsHolder.Defaults.workDispatcher,
                    AdSettingsHolder.Defaults.resultDispatcher,
                    null,
                    playerConfigOwner = PlayerConfigOwner.AD
                )
            )
    }
}
