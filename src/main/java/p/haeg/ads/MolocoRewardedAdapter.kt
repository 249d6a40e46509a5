/*
 * Moloco rewarded adapter that looks for the MRAID WebView of a loaded ad and reports the ad as
 * unverified when none is found. The init block must set config before trackEvent runs, because
 * trackEvent reads config.details. A null ad or a missing WebView sets the status to
 * WAIT_FOR_DIAGNOSING, and onAttach then retries the search from the activity. Once data and ad
 * data are both present, onVerifyReady replaces adInfo with a rewarded tracker.
 */
package p.haeg.ads

import android.app.Activity
import android.webkit.WebView
import com.mibefen.sdk.adapter.DirectMediationAdNotVerifyReason
import com.mibefen.sdk.adapter.VerificationStatus
import com.mibefen.sdk.configuration.model.adnetworks.player.PlayerConfigOwner
import com.mibefen.sdk.engine.AdSdk
import com.mibefen.sdk.engine.adformat.AdDataType
import com.mibefen.sdk.engine.adformat.AdFormat

internal class MolocoRewardedAdapter internal constructor(
    adNetworkParams: AdNetworkParams,
) : BaseBlockingAdAdapter(adNetworkParams, createFeatureManager(adNetworkParams), false) {

    /**
     * Does nothing unless data and adData are non-null and the holder's extractor is an
     * AdDataBase; otherwise adInfo keeps its current value.
     */
    override fun onVerifyReady(data: Any?, adData: AdData?) {
        if (data == null) return
        if (adData == null) return
        val adDataHolder = adDataHolder.metaDataExtractor as? AdDataBase ?: return
        adInfo = RewardedAdTracker(
            data,
            featureManager?.adConfig?.activityNames,
            AdFormat.REWARDED,
            adData,
            adDataHolder,
            adContext
        )
    }

    /**
     * Declared before the init block, and Kotlin runs initializers in source order, so this
     * already holds DO_NOT_WAIT when loadAd runs.
     */
    private var verificationStatus: VerificationStatus = VerificationStatus.DO_NOT_WAIT
    private lateinit var config: MolocoRewardedConfig

    init {
        initConfig()
        loadAd(adNetworkParams.adObject, adNetworkParams.mediatorExtraData, null, null)
    }

    override fun getVerificationStatus(): VerificationStatus {
        return verificationStatus
    }

    override fun release() {
        adInfo.release()
    }

    override fun onAttach(activity: Activity?) {
        super.onAttach(activity)
        activity?.let {

            // A WebView not found at load time is searched for again from the activity, under the
            // default key onAdDisplayed.
            if (verificationStatus == VerificationStatus.WAIT_FOR_DIAGNOSING) {
                trackEvent(it)
            }
            // Posted for every non-null activity, whatever the verification status.
            adContext.post(AdEvent2.ON_AD_PLAYER_DATA_READY, it)
        }
    }

    override fun onAdLoaded(ad: Any?) {
        super.onAdLoaded(ad)
        ad?.let {
            trackEvent(it, "onAdLoaded") { webView ->
                if (webView == null) {
                    reportWebViewMissing()
                }
            }
        } ?: run {
            reportWebViewMissing()
        }
    }

    /**
     * Starts WebView extraction for the ad, with md from the config or 6 when unset. The key
     * labels the event, and the callback, if given, receives the found WebView or null.
     */
    fun trackEvent(ad: Any?, key: String = "onAdDisplayed", callback: ((WebView?) -> Unit)? = null) {
        webViewExtractor.extract(
            AdEvent(
                adDataHolder.scope,
                AdObjectKey.MOLOCO_REWARDED_MRAID_WEBVIEW,
                ad,
                config.details.md ?: 6,
                blockingEngine,
                MolocoRewardedAdapter::class.java,
                key,
                callback = callback
            )
        )
    }

    private fun reportWebViewMissing() {
        // Set before reporting so that a later onAttach retries the search. The refresh handler,
        // if present, gets the creative and placement IDs and the verification time from the
        // holder.
        verificationStatus = VerificationStatus.WAIT_FOR_DIAGNOSING
        adDataHolder.refreshHandler?.notifyNotVerified(
            adDataHolder.adResponse.creativeId,
            AdFormat.REWARDED,
            AdSdk.MOLOCO,
            adDataHolder.adResponse.placementId,
            DirectMediationAdNotVerifyReason.AD_VALIDATED_ON_DISPLAY,
            adDataHolder.verificationTime
        )
    }

    private fun initConfig() {
        this.config = ConfigRegistry.getInstance().getConfig(
            AdSdk.MOLOCO,
            AdFormat.REWARDED
        ) as MolocoRewardedConfig
    }

    companion object {
        /**
         * Lives in the companion because its result goes to the superclass constructor, before any
         * instance member can be used.
         */
        private fun createFeatureManager(adNetworkParams: AdNetworkParams) =
            FeatureManager(
                AdConfig(
                    adContext = adNetworkParams.adContext,
                    scope = adNetworkParams.scope,
                    sdk = AdSdk.MOLOCO,
                    activityNames = listOf(
                        "com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast.VastActivity",
                        "com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.mraid.MraidActivity",
                        "com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.staticrenderer.StaticAdActivity",
                    ),
                    adFormat = AdFormat.REWARDED,
                    mediatorSdk = adNetworkParams.mediatorExtraData.mediatorSdk,
                    mediatorAdUnitId = adNetworkParams.mediatorExtraData.mediationAdUnitId,
                    playerConfig = createPlayerConfig(adNetworkParams)
                )
            )

        /**
         * Describes MRAID data under the Moloco rewarded ExoPlayer key; the storage key is that
         * key's name followed by Mraid_Pref_Key.
         */
        private fun createPlayerConfig(adNetworkParams: AdNetworkParams): BannerPlayerConfig {
            return BannerPlayerConfig(
                playerParams = PlayerParams(
                    sdk = AdSdk.MOLOCO,
                    adFormat = AdFormat.REWARDED,
                    adDataType = AdDataType.MRAID,
                    scope = adNetworkParams.scope,
                    objectKey = AdObjectKey.MOLOCO_REWARDED_EXOPLAYER,
                    dispatcher = b8.z0_2.a(),
                    extractorDispatcher = b8.z0_2.c(),
                    storageKey = AdObjectKey.MOLOCO_REWARDED_EXOPLAYER.name + "Mraid_Pref_Key",
                    playerConfigOwner = PlayerConfigOwner.AD,
                )
            )
        }
    }
}
