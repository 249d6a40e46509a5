/*
 * Adapts a Prebid VAST interstitial to the rewarded-adapter base, configured for Prebid, the
 * interstitial format and the AdActivity class name. Player config, network details and release
 * are delegated to a PlayerConfigAdapter. On load, the Prebid data is mapped before it is passed
 * up. When VAST details exist, the ad's WebView is then fetched by reflection and handed to
 * webViewCallback.
 */
package p.haeg.ads

import android.webkit.WebView
import com.mibefen.sdk.adapter.VerificationStatus
import com.mibefen.sdk.configuration.model.adnetworks.player.PlayerConfigOwner
import com.mibefen.sdk.configuration.model.adnetworks.player.RefPlayerConfigBase
import com.mibefen.sdk.engine.AdSdk
import com.mibefen.sdk.engine.adformat.AdDataType
import com.mibefen.sdk.engine.adformat.AdFormat

internal class PrebidVastInterstitialAdapter(adNetworkParams: AdNetworkParams) :
    BaseRewardedAdapter(
        adNetworkParams,
        FeatureManager(
            AdConfig(
                adNetworkParams.eventBus,
                adNetworkParams.scope,
                AdSdk.PREBID,
                listOf("com.google.android.gms.ads.AdActivity"),
                AdFormat.INTERSTITIAL,
                adNetworkParams.mediatorExtraData.mediatorSdk,
                adNetworkParams.mediatorExtraData.mediatorName,
                BannerCallbacks()
            )
        ),
        false
    ),
    AdNetworkHandler {
    /**
     * Declared before init, so it is already built when initialize runs. All player config and
     * network details come from it.
     */
    private val prebidDelegate: PlayerConfigAdapter = PlayerConfigAdapter(adNetworkParams)

    init {
        initialize(adNetworkParams.ad, adNetworkParams.mediatorExtraData, null)
        // Header bidding may be null when the Prebid response has none.
        adDataHolder.setHeaderBidding(adNetworkParams.prebidResponse?.headerBidding)
    }

    override fun getPlayerConfig(
        adDataType: AdDataType,
        playerConfigOwner: PlayerConfigOwner
    ): RefPlayerConfigBase {
        return prebidDelegate.getPlayerConfig(adDataType, playerConfigOwner)
    }

    override fun setupVastBidding(adView: Any?, adData: AdData?) {
        // adViewAdapter becomes null when there is no bidding data. The cast throws if
        // metaDataExtractor is not a PrebidAdapterBase.
        adViewAdapter = getPrebidData().bidding?.let { bidding ->
            AdViewAdapter(
                bidding,
                featureManager?.adContext?.classNames,
                getPrebidData().metaDataExtractor as PrebidAdapterBase,
                adData,
                AdDataKind.INTERSTITIAL_VAST,
                eventBus
            )
        }
    }

    override fun loadAd(ad: Any?) {
        startLoad(ad)
    }

    override fun releaseAdapter() {
        prebidDelegate.release()
    }

    /**
     * The base releases first, then the delegate is released.
     */
    override fun release() {
        super.release()
        releaseAdapter()
    }

    override fun getAdNetworkDetails(): AdNetworkDetails {
        return prebidDelegate.getAdNetworkDetails()
    }

    override val verificationStatus: VerificationStatus
        get() = VerificationStatus.DO_NOT_WAIT

    override fun onAdLoaded(ad: Any?) {
        // The base receives the mapped Prebid data rather than the raw ad. The raw ad is still
        // used below as the target of the WebView lookup.
        val mappedAd = AdDataMapper.map(getPrebidData())
        super.onAdLoaded(mappedAd)
        // The WebView lookup runs only when vastDetails is non-null.
        getAdNetworkDetails().vastDetails?.apply {
            AdReflection.call(
                AdObjectKey.PREBID_GAM_INTERSTITIAL_VAST_WEBVIEW,
                WebView::class.java,
                ad,
                vastMD,
                webViewCallback::onWebViewReady
            )
        }
    }
}
