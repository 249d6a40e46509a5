/*
 * Adapts Prebid banner ads to the SDK's ad-handling pipeline. It reuses BaseRewardedAdapter with a
 * FeatureManager set up for Prebid banners and an empty feature list. Construction runs setup and
 * stores the metadata from the params' extractor. On load, the ad object is resolved from the
 * network params rather than taken from the argument, then passed to the base class. When player
 * config has ad network details, a VAST WebView is extracted by reflection and handed to
 * webViewProcessor. Player config queries are delegated to PlayerConfigAdapter, which release
 * frees after the base release.
 */
package p.haeg.ads

import android.app.Activity
import android.webkit.WebView
import com.mibefen.sdk.adapter.VerificationStatus
import com.mibefen.sdk.configuration.model.adnetworks.player.PlayerConfigOwner
import com.mibefen.sdk.configuration.model.adnetworks.player.RefPlayerConfigBase
import com.mibefen.sdk.engine.AdSdk
import com.mibefen.sdk.engine.adformat.AdDataType
import com.mibefen.sdk.engine.adformat.AdFormat

internal class PrebidBannerHandler(
    adNetworkParams: AdNetworkParams,
) : BaseRewardedAdapter(
    adNetworkParams,
    FeatureManager(
        FeatureManagerParams(
            adNetworkParams.eventBus,
            adNetworkParams.coroutineScope,
            AdSdk.PREBID,
            emptyList(),
            AdFormat.BANNER,
            adNetworkParams.mediatorExtraData.mediatorSdk,
            adNetworkParams.mediatorExtraData.adUnitId,
            FeatureManagerOptions()
        )
    ),
    false
), PlayerConfigProvider {
    /**
     * Serves the player configs used by getPlayerConfig and onAdLoaded until releasePlayerConfig
     * frees it.
     */
    private val playerConfigAdapter = PlayerConfigAdapter(adNetworkParams)

    init {
        setup(adNetworkParams.mediatorInfo, adNetworkParams.mediatorExtraData, null)
        metaDataHolder.setMetaData(adNetworkParams.metaDataExtractor?.metaData())
    }

    override fun attachAd(ad: Any?) {

    }

    /**
     * Reports DO_NOT_WAIT as this adapter's verification status.
     */
    override val verificationStatus: VerificationStatus
        get() = VerificationStatus.DO_NOT_WAIT

    /**
     * The adapter is built only when inAppBidding is present, and is otherwise set to null. The
     * cast throws if metaDataExtractor is not a PrebidMetaDataExtractor, including when it is
     * null.
     */
    override fun createAHAdapter(holder: Any?, adData: AdData2?) {
        adapter = networkParams.inAppBidding?.let { bidding ->
            AdViewAdapter(
                bidding,
                null,
                networkParams.metaDataExtractor as PrebidMetaDataExtractor,
                adData,
                AdDataKind.NATIVE_BANNER_AD,
                eventBus
            )
        }
    }

    override fun getPlayerConfig(adDataType: AdDataType, playerConfigOwner: PlayerConfigOwner): RefPlayerConfigBase {
        return playerConfigAdapter.getPlayerConfig(adDataType, playerConfigOwner)
    }

    override fun onAdLoaded(ad: Any?) {
        // The ad argument is ignored. Both the base class and the WebView extraction get the
        // object resolved from networkParams.
        val loadedAd = AdObjectResolver.resolve(networkParams)
        super.onAdLoaded(loadedAd)
        val details = playerConfigs().adNetworksDetails()
        // With no ad network details, the VAST WebView lookup is skipped.
        details?.let {
            // Looks for a WebView under the PREBID_GAM_BANNER_VAST_WEBVIEW key using vastMD and
            // passes it to webViewProcessor.process.
            AdReflection.extractAndNotify(
                AdObjectKey.PREBID_GAM_BANNER_VAST_WEBVIEW, WebView::class.java, loadedAd, it.vastMD,
                webViewProcessor::process
            )
        }
    }

    override fun playerConfigs() = playerConfigAdapter.playerConfigs()

    override fun real(a: Activity?) {

    }

    /**
     * The base release runs before the player config is freed.
     */
    override fun release() {
        super.release()
        releasePlayerConfig()
    }

    /**
     * Public, so the player config can be freed without a full release.
     */
    fun releasePlayerConfig() {
        playerConfigAdapter.release()
    }
}
