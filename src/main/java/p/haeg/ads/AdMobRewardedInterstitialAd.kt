/*
 * Adapts AdMob rewarded interstitials on top of BaseBlockingAdAdapter. Its FeatureManager watches
 * the AdMob AdActivity and mutes audio through an AudioTrackMuter. Construction loads the config
 * and then starts loading the ad. prepareAd wraps the ad in an AdMobAdapter fed by an MRAID
 * source, and onAdLoaded locates the ad's WebView by reflection and attaches it to the blocking
 * engine. showAd starts an ExoPlayerPoller for the shown activity, which release stops before the
 * base teardown.
 */
package p.haeg.ads

import android.app.Activity
import android.webkit.WebView
import com.mibefen.sdk.engine.AdSdk
import com.mibefen.sdk.engine.adformat.AdFormat

class AdMobRewardedInterstitialAd(
    adNetworkParams: AdNetworkParams
) : BaseBlockingAdAdapter(
    adNetworkParams,
    FeatureManager(
        AdConfig2(
            context = adNetworkParams.adContext,
            details = adNetworkParams.adLoadOptions, // load options
            adNetwork = AdSdk.ADMOB,
            targetActivitiesNames = listOf(
                "com.google.android.gms.ads.AdActivity",
            ),
            adFormat = AdFormat.REWARDED_INTERSTITIAL,
            mediatorSdk = adNetworkParams.mediatorExtraData.mediatorSdk,
            appId = adNetworkParams.mediatorExtraData.adUnitId,
            volumeTracker = AudioTrackMuter(
                PlayerParams(
                    adNetwork = AdSdk.ADMOB,
                    baseAdFormat = AdFormat.REWARDED_INTERSTITIAL,
                    options = adNetworkParams.adLoadOptions,
                    refId = ObjectRefId.ADMOB_REWARDED_INTERSTITIAL_AUDIO_TRACK,
                    callbackRefId = ObjectRefId.ADMOB_REWARDED_INTERSTITIAL_AUDIO_TRACK.toString()
                )
            )
        )
    ),
    false
) {

    /**
     * This is public and mutable; reloadAd re-fetches it from AdManager.
     */
    var admobConfig: AdmobRewardedInterstitialConfig? = null

    private var playerPoller: ExoPlayerPoller? = null

    init {
        // loadConfig runs before loadAd so that admobConfig is set for callbacks such as
        // onAdLoaded, which dereferences it with !!.
        loadConfig()

        loadAd(
            adNetworkParams.adObject,
            adNetworkParams.mediatorExtraData,
            AdDataKind.REWARDED_INTERSTITIAL_AD_HTML,
            null
        )
    }

    override fun prepareAd(adObject: Any?, mediator: AdData2?) {
        // The MRAID source is built on every call, but with a null mediator it is discarded and
        // adInfo keeps its previous value.
        val mraidSource = MraidAdSource(
            mediatorSdk = adNetworkParams.mediatorExtraData.mediatorSdk,
            adFormat = AdFormat.REWARDED_INTERSTITIAL,
            mraidAdObjectRef = ObjectRefId.ADMOB_REWARDED_INTERSTITIAL_JSON,
            null
        )
        if (mediator != null) {
            this.adInfo = AdMobAdapter(
                adObject = adObject,
                adProtocol = featureManager?.adConfig?.targetActivitiesNames,
                adContext = adContext,
                adFormat = adFormat,
                mediatorData = mediator,
                adDataRetriever = mraidSource
            )
        }
    }

    override fun release() {
        // The poller is stopped and dropped before the base release, so no polling outlives the
        // ad.
        playerPoller?.stopPolling()
        playerPoller = null

        super.release()
    }

    override fun showAd(activity: Activity) {
        // Any exception from the base showAd or from poller creation is logged and not rethrown. A
        // failure in super.showAd also skips creating the poller.
        try {
            super.showAd(activity)
            // Without a config, the ad is shown with no player poller.
            admobConfig?.let {
                playerPoller = ExoPlayerPoller(
                    it.playerParams(),
                    it.pollerParams(),
                    adDataHolder.loadOptions(),
                    adDataHolder.options()
                )
                playerPoller?.onActivityResumed(activity)
            }
        } catch (e: Exception) {
            SdkLogger.log(e)
        }

    }

    override fun reloadAd() {
        // The config is refreshed first, and then the current ad is destroyed through adInfo.
        loadConfig()
        adInfo.destroyAd()
    }

    override fun onAdLoaded(adView: Any?) {
        super.onAdLoaded(adView)

        // This throws if admobConfig is null when the ad loads.
        val settings = admobConfig!!.settings
        // The reflection depth comes from the settings for the current mediator SDK and the
        // rewarded interstitial format.
        ReflectionUtils.resolveObject(
            ObjectRefId.ADMOB_REWARDED_INTERSTITIAL_WEBVIEW,
            WebView::class.java,
            adView,
            settings.getActualMd(adInfo.getMediatorSdk(), AdFormat.REWARDED_INTERSTITIAL)
        ) { blockingEngine.attach(it) }
    }

    /**
     * The cast throws unless AdManager returns an AdmobRewardedInterstitialConfig.
     */
    fun loadConfig() {
        admobConfig = AdManager.instance.getConfig(
            AdSdk.ADMOB, AdFormat.REWARDED_INTERSTITIAL
        ) as AdmobRewardedInterstitialConfig
    }

}
