/*
 * Adapts a Prebid interstitial VAST ad to the rewarded-adapter base, with analytics set up for
 * Prebid's InterstitialVideo class and a VAST player keyed for ExoPlayer. Construction loads the
 * Prebid interstitial config, builds a PrebidInterstitialVastExtractor with it, and only then
 * calls initAd. On display, it records display info, dispatches ON_AD_DISPLAYED and starts async
 * extraction on the displayed view. Release cancels that extraction and unregisters the
 * force-close listener.
 */
package p.haeg.ads

import android.app.Activity
import com.mibefen.sdk.adapter.VerificationStatus
import com.mibefen.sdk.engine.AdSdk
import com.mibefen.sdk.engine.adformat.AdDataType
import com.mibefen.sdk.engine.adformat.AdFormat

internal class PrebidInterstitialVastAdapter(adNetworkParams: AdNetworkParams) :
    BaseRewardedAdapter(
        adNetworkParams, analyticsParams = buildParams(adNetworkParams), hasSkAdNetwork = false
    ) {

    private val dialogForceCloseHandler: DialogForceCloseHandler = DialogForceCloseHandler(adNetworkParams)
    private var adConfig: PrebidAdNetworkInterstitialConfig? = null
    private var vastExtractor: PrebidInterstitialVastExtractor? = null

    init {
        // Must come first so the extractor is built with the loaded config rather than null.
        loadConfig()
        vastExtractor = PrebidInterstitialVastExtractor(adNetworkParams, adConfig)
        initAd(adNetworkParams.adObject, adNetworkParams.mediatorExtraData, null)
    }

    override fun setupVastRenderer(ad: Any?, adData: AdData2?) {
        // The ad response is cast to PrebidMetaDataExtractor, so a response of any other type
        // throws here.
        adExtractor = AdViewAdapter(
            PrebidInAppBidding(ad),
            getFeatureManager()?.getAdConfig()?.getClassNames(),
            getAdNetworkParams().adResponse as PrebidMetaDataExtractor,
            adData,
            AdDataKind.INTERSTITIAL_VAST,
            getDispatcher()
        )
    }

    override fun onDisplayed(displayView: Any?) {
        // Display info is taken from the mediator extra data before the event is dispatched.
        setDisplayInfo(getAdNetworkParams().mediatorExtraData.extraInfo)
        getDispatcher().dispatch(AdEvent2.ON_AD_DISPLAYED, displayView)
        vastExtractor?.extractAsync(displayView)
    }

    override fun release() {
        // After the base release, the extractor is cancelled and dropped, so later display calls
        // skip extractAsync.
        super.release()
        unregisterForceCloseListener()
        vastExtractor?.cancel()
        vastExtractor = null
    }

    override fun onActivityStarted(activity: Activity?) {

    }

    override fun refreshConfig() {
        super.refreshConfig()
        // The existing extractor keeps the adConfig reference it was built with.
        loadConfig()
    }

    override fun getVerificationStatus(): VerificationStatus {
        // Returns DO_NOT_WAIT on every call, whatever the ad's state.
        return VerificationStatus.DO_NOT_WAIT
    }

    private fun unregisterForceCloseListener() {
        dialogForceCloseHandler.unregisterForceCloseListener()
    }

    private fun loadConfig() {
        // A hard cast: a missing or differently typed config throws instead of leaving adConfig
        // null.
        adConfig = AdManager.getInstance().getAdNetworkConfig(AdSdk.PREBID, AdFormat.INTERSTITIAL) as PrebidAdNetworkInterstitialConfig
    }

    companion object {

        /**
         * Runs before the instance exists, as a superclass constructor argument, so it reads only
         * the passed params: dispatcher, scope, mediator SDK and key, plus the fixed
         * InterstitialVideo class name and the VAST player config.
         */
        private fun buildParams(adNetworkParams: AdNetworkParams): FeatureManager {
            val analyticsParams = AdConfig2(
                adNetworkParams.eventDispatcher,
                adNetworkParams.scope,
                AdSdk.PREBID,
                listOf("org.prebid.mobile.rendering.views.interstitial.InterstitialVideo"),
                AdFormat.INTERSTITIAL,
                adNetworkParams.mediatorExtraData.mediatorSdk,
                adNetworkParams.mediatorExtraData.mediatorKey,
                BannerPlayerConfig(
                    PlayerParams(
                        AdSdk.PREBID,
                        AdFormat.INTERSTITIAL,
                        AdDataType.VAST,
                        adNetworkParams.scope,
                        AdObjectKey.PREBID_INTERSTITIAL_VAST_EXOPLAYER,
                    )
                )
            )
            return FeatureManager(analyticsParams)
        }
    }
}
