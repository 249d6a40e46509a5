/*
 * Connects a GAM rewarded interstitial ad to the blocking engine. The constructor builds a
 * FeatureManager with an audio track muter, then loads the GAM config and sets the ad up. loadAd
 * wraps the ad in a GamRewardedAdInfo, onAdLoaded passes the ad's WebView to the blocking engine,
 * and onShow starts an ExoPlayerPoller when a config is present. These steps share gamConfig;
 * refresh reloads it and destroy stops the poller.
 */
package p.haeg.ads

import android.app.Activity
import android.webkit.WebView
import com.mibefen.sdk.engine.AdSdk
import com.mibefen.sdk.engine.adformat.AdFormat

class GamRewardedInterstitialAdapter(adNetworkParams: AdNetworkParams) :
    BaseBlockingAdAdapter(
        adNetworkParams,
        featureManager = FeatureManager(
            AdConfig2(
                context = adNetworkParams.adContext,
                adManagerHashCode = adNetworkParams.scope,
                adSdk = AdSdk.GAM,
                disabledPlacementClasses = listOf("com.google.android.gms.ads.AdActivity"),
                adFormat = AdFormat.REWARDED_INTERSTITIAL,
                onPlay = adNetworkParams.mediatorExtraData.mediatorSdk,
                onStopPlay = adNetworkParams.mediatorExtraData.mediatorVersion,
                muteFunc = AudioTrackMuter(
                    PlayerParams(
                        adSdk = AdSdk.GAM,
                        adFormat = AdFormat.REWARDED_INTERSTITIAL,
                        instanceId = adNetworkParams.scope,
                        objectRefId = ObjectRefId.GAM_REWARDED_INTERSTITIAL_AUDIO_TRACK,
                        impId = ObjectRefId.GAM_REWARDED_INTERSTITIAL_AUDIO_TRACK.toString()
                    )
                )
            )
        ),
        oneStepLookUp = false
    ) {

    /**
     * This is declared above the init block so its null initializer runs before loadConfig. If it
     * were moved below, it would reset the loaded config to null.
     */
    var gamConfig: GamRewardedInterstitialConfig? = null
    /**
     * Set only in onShow, and only when gamConfig exists; destroy stops it and clears it.
     */
    var exoPlayerPoller: ExoPlayerPoller? = null

    init {
        // The config loads before setupAd, so gamConfig is already set for anything setupAd
        // triggers.
        loadConfig()
        setupAd(
            adNetworkParams.adObject,
            adNetworkParams.mediatorExtraData,
            AdDataKind.REWARDED_INTERSTITIAL_AD_HTML,
            null
        )
    }

    override fun loadAd(ad: Any?, refGenericAd: AdInfo2?) {
        // Each call replaces adInfo and passes gamConfig as it stands at that moment.
        adInfo = GamRewardedAdInfo(
            ad,
            impressionReporter = featureManager?.adConfig?.disabledPlacementClasses,
            playerStateProvider = refGenericAd,
            sharedConfig = gamConfig,
            adFormat = AdFormat.REWARDED_INTERSTITIAL,
            objectRefId = ObjectRefId.GAM_REWARDED_INTERSTITIAL_JSON,
            context = adContext
        )
    }

    override fun onShow(activity: Activity?) {
        try {
            // Base show handling runs first. Any exception from it or from starting the poller is
            // logged rather than thrown to the caller.
            super.onShow(activity)

            // With no config, no poller starts. The new poller is stored before onActivityResumed
            // is called with the showing activity.
            gamConfig?.let { config ->
                ExoPlayerPoller(
                    config.exoPlayerSettings,
                    config.exoPlayerRefs,
                    networkParams.scope,
                    networkParams.adContext
                ).also { exoPlayerPoller = it }.onActivityResumed(activity)
            }
        } catch (error: Exception) {
            SdkLogger.log(error)
        }
    }

    override fun destroy() {
        // The poller is stopped and cleared before the base teardown runs.
        exoPlayerPoller?.stopPolling()
        exoPlayerPoller = null
        super.destroy()
    }

    override fun refresh() {
        // The config reloads first, so adInfo.onConfigUpdated runs after gamConfig holds the new
        // value.
        loadConfig()
        adInfo.onConfigUpdated()
    }

    override fun onAdLoaded(adThatGoesIntoBlockedView: Any?) {
        // Base handling runs before the WebView lookup. If gamConfig is null, the lookup gets a
        // null last argument.
        super.onAdLoaded(adThatGoesIntoBlockedView)

        // Looks up the ad's WebView and hands it to the blocking engine
        ReflectionUtils.findObjectOfType(
            ObjectRefId.GAM_REWARDED_INTERSTITIAL_WEBVIEW,
            WebView::class.java,
            adThatGoesIntoBlockedView,
            gamConfig?.adNetworksDetails?.getActualMd(adInfo.mediatorSdk, AdFormat.REWARDED_INTERSTITIAL)
        ) { webView ->
            blockingEngine.attachWebView(webView)
        }
    }

    fun loadConfig() {
        // Takes the registry's config for GAM rewarded interstitial and casts it to
        // GamRewardedInterstitialConfig.
        gamConfig =
            ConfigRegistry.getInstance().getAdNetworkConfig(AdSdk.GAM, AdFormat.REWARDED_INTERSTITIAL) as GamRewardedInterstitialConfig
    }
}
