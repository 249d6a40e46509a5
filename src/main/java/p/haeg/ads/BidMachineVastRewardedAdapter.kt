/*
 * Rewarded-ad adapter for BidMachine VAST ads. The companion builds the FeatureManager handed to
 * BaseRewardedAdapter; it lists the two VastActivity host classes and holds a BidMachineConfig
 * whose player params may carry polling settings from the registry. The init block calls a
 * three-argument a with the params' b() and i() and null. The two-argument override of a builds a
 * BidMachineAdWrapper into i when the data fits. c(activity) runs the base handling and then posts
 * ON_AD_PLAYER_DATA_READY through l(), the same object given to the wrapper as its eventBus.
 */
package p.haeg.ads

import android.app.Activity
import com.mibefen.sdk.configuration.model.adnetworks.player.PlayerConfigOwner
import com.mibefen.sdk.engine.AdSdk
import com.mibefen.sdk.engine.adformat.AdDataType
import com.mibefen.sdk.engine.adformat.AdFormat

class BidMachineVastRewardedAdapter(
    adNetworkParams: AdNetworkParams,
) : BaseRewardedAdapter(adNetworkParams, createFeatureManager(adNetworkParams), false) {

    companion object {
        /**
         * Two VastActivity class names are listed, one under each package root.
         */
        fun createFeatureManager(adNetworkParams: AdNetworkParams) =
            FeatureManager(
                config = AdConfig2(
                    eventBus = adNetworkParams.f(),
                    loadOptions = adNetworkParams.a(),
                    sdk = AdSdk.BID_MACHINE,
                    hostClasses = e7.q_2.m(
                        "com.explorestack.iab.vast.activity.VastActivity",
                        "io.bidmachine.iab.vast.activity.VastActivity"
                    ),
                    format = AdFormat.REWARDED,
                    adSdk = adNetworkParams.i().j(),
                    mediatorSdk = adNetworkParams.i().d(),
                    config = createBidMachineSpecificConfig(adNetworkParams)
                )
            )

        fun createBidMachineSpecificConfig(adNetworkParams: AdNetworkParams): BidMachineConfig {
            // The as? cast gives null when the registry holds no AdapterConfigLoader for this
            // pair, and then playerPoller is null as well.
            val config =
                ConfigRegistry.d().c(AdSdk.BID_MACHINE, AdFormat.REWARDED) as? AdapterConfigLoader
            return BidMachineConfig(
                playerParams = PlayerParams(
                    sdk = AdSdk.BID_MACHINE,
                    adFormat = AdFormat.REWARDED,
                    adDataType = AdDataType.VAST,
                    loadOptions = adNetworkParams.a(),
                    refName = ObjectRefId.BID_MACHINE_REWARDED_MEDIA_PLAYER,
                    b8.z0_2.a(),
                    b8.z0_2.c(),
                    null,
                    PlayerConfigOwner.AD,
                    playerPoller = config?.playerPoler?.run {
                        // The config fields are mapped by position rather than name: timeoutMS
                        // goes to periodMs and delayMultiplier to retryCount.
                        PollingConfig(
                            initialDelayMs = initialDelayMS,
                            periodMs = timeoutMS,
                            retryCount = delayMultiplier,
                            callbackDispatcher = b8.z0_2.c(),
                            coroutineScope = adNetworkParams.a(),
                            name = "javaClassBm_Shared_Pref_key",
                            detail = "javaClass"
                        )
                    }
                )
            )
        }
    }
    init {
        a(adNetworkParams.b(), adNetworkParams.i(), null)
    }

    override fun a(ad: Any?, mediatorExtraData: AdData2?) {
        // Returns without building a wrapper when ad or mediatorExtraData is null or the ad data
        // is not an AdDataBase, leaving i unchanged.
        if (ad == null || mediatorExtraData == null) {
            return
        }

        // j().j() must be an AdDataBase; any other value returns early, just like the null checks.
        val adData = j()
            .j() as? AdDataBase<*> ?: return

        // filterNames is null whenever m(), f() or d() gives null along the chain.
        i = BidMachineAdWrapper(
            adUnit = ad,
            filterNames = m()?.f()?.d(),
            adFormat = AdFormat.REWARDED,
            mediatorExtraData = mediatorExtraData,
            extractor = adData,
            eventBus = l()
        )
    }

    override fun a(ad: Any?) {
        // ad has the static type Any?, which c(Activity?) cannot take, so this call resolves to a
        // different c overload.
        c(ad)
    }

    override fun c(activity: Activity?) {
        // The player-data-ready event fires after the base c(), with the activity as its payload,
        // even when that activity is null.
        super.c(activity)
        l().a(AdEvent2.ON_AD_PLAYER_DATA_READY, activity)
    }

}
