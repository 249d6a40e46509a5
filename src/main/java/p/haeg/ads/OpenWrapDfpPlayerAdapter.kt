/*
 * Rewarded-style adapter for OpenWrap DFP banner ads that carry VAST video. Its FeatureManager is
 * built by createMediatorAd before the base constructor runs, setupAdProvider is called in init,
 * and it owns a PubmaticVideoAdapter that is released together with the base class. setExtraData
 * packs the ad, placements and response into RewardedAdData, and onAdLoaded also posts
 * ON_AD_PLAYER_DATA_READY.
 */
package p.haeg.ads

import com.mibefen.sdk.adapter.VerificationStatus
import com.mibefen.sdk.configuration.model.adnetworks.player.PlayerConfigOwner
import com.mibefen.sdk.engine.AdSdk
import com.mibefen.sdk.engine.adformat.AdDataType
import com.mibefen.sdk.engine.adformat.AdFormat

internal class OpenWrapDfpPlayerAdapter(
    adNetworkParams: AdNetworkParams
) : BaseRewardedAdapter(
    adNetworkParams,
    createMediatorAd(adNetworkParams),
    needVerification = true
) {
    /**
     * The player is created in init and set to null in release, so it lives exactly as long as the
     * adapter.
     */
    private var vastPlayer: PubmaticVideoAdapter? = null

    init {
        // No ad id is passed at construction.
        setupAdProvider(
            adNetworkParams.ad,
            adNetworkParams.mediatorExtraData,
            null,
        )
        adDataHolder.adSource = adNetworkParams.adResponse?.adSource
        vastPlayer = PubmaticVideoAdapter(
            adContext = adContext,
            playerParams = PlayerParams(
                adSdk = AdSdk.OPEN_WRAP_DFP,
                adFormat = AdFormat.BANNER,
                dataType = AdDataType.VAST,
                scope = adNetworkParams.coroutineScope,
                adKey = AdObjectKey.UNCACHEABLE,
            )
        )
    }

    override fun setExtraData(ad: Any?, adData: AdData2?) {
        if (ad == null || adData == null) return
        // If the response is not an AdDataBase, rewardedAdData is left unchanged.
        val adResponse = adNetworkParams.adResponse as? AdDataBase ?: return
        val placements = featureManager?.adConfig?.placementList
        rewardedAdData = RewardedAdData(
            ad,
            placements,
            AdFormat.BANNER,
            adData,
            adResponse,
            adContext
        )
    }

    companion object {
        /**
         * This sits in the companion object because it is called in the superclass constructor
         * arguments, before the instance exists.
         */
        internal fun createMediatorAd(adNetworkParams: AdNetworkParams): FeatureManager {
            return AdConfig2(
                adContext = adNetworkParams.adContext,
                scope = adNetworkParams.coroutineScope,
                adSdk = AdSdk.OPEN_WRAP_DFP,
                adFormat = AdFormat.BANNER,
                mediatorSdk = adNetworkParams.mediatorExtraData.mediatorSdk,
                mediatorAdId = adNetworkParams.mediatorExtraData.mediatorAdId,
                playerConfig = createPlayerConfig(adNetworkParams),
                features = listOf("com.pubmatic.sdk.webrendering.ui.POBFullScreenActivity"),
            ).let {
                FeatureManager(it)
            }
        }

        private fun createPlayerConfig(adNetworkParams: AdNetworkParams): PlayerConfigHolder {
            return PlayerParams(
                adSdk = AdSdk.OPEN_WRAP_DFP,
                adFormat = AdFormat.BANNER,
                dataType = AdDataType.VAST,
                scope = adNetworkParams.coroutineScope,
                adKey = AdObjectKey.UNCACHEABLE,
                backgroundDispatcher = b8.z0_2.a(),
                foregroundDispatcher = b8.z0_2.c(),
                playerCallback = null,
                owner = PlayerConfigOwner.AD,
            ).let {
                PlayerConfigHolder(
                    playerParams = it,
                )
            }
        }
    }

    /**
     * The status reported is DO_NOT_WAIT, even though needVerification = true is passed to the
     * base constructor.
     */
    override val verificationStatus: VerificationStatus
        get() = VerificationStatus.DO_NOT_WAIT

    override fun release() {
        // The base resources are released first, then the owned video player.
        super.release()
        vastPlayer?.release()
        vastPlayer = null
    }

    override fun onAdLoaded(ad: Any?) {
        super.onAdLoaded(ad)
        // This event comes after the base onAdLoaded and carries the same ad object.
        adNetworkParams.adContext.post(AdEvent2.ON_AD_PLAYER_DATA_READY, ad)
    }
}
