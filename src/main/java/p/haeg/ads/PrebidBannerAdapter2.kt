/*
 * Wraps a Prebid banner in a blocking ad adapter with a banner data source and no watched classes.
 * Both the player config and the ad player come from one PlayerConfigAdapter built from the same
 * params, and release resets it after the base release. When data is ready, an AdViewAdapter is
 * built from the data source's in-app bidding info. After load, a web-view-ready hook is installed
 * on the loaded player using the player config's md value.
 */
package p.haeg.ads

import android.webkit.WebView
import com.mibefen.sdk.configuration.model.adnetworks.player.PlayerConfigOwner
import com.mibefen.sdk.configuration.model.adnetworks.player.RefPlayerConfigBase
import com.mibefen.sdk.engine.AdSdk
import com.mibefen.sdk.engine.adformat.AdDataType
import com.mibefen.sdk.engine.adformat.AdFormat

internal class PrebidBannerAdapter2(
    adNetworkParams: AdNetworkParams,
    private val reflectionIdParams: ReflectionIdParams
) : BaseBlockingAdAdapter(
    adNetworkParams,
    FeatureManager(
        AdConfig(
            context = adNetworkParams.context,
            featureLoadOptions = adNetworkParams.adLoadOptions,
            vendorSdk = AdSdk.PREBID,
            classNames = emptyList(),
            adFormat = AdFormat.BANNER,
            mediatorSdk = adNetworkParams.mediatorExtraData.mediatorSdk,
            mediatorId = adNetworkParams.mediatorExtraData.mediatorId,
            playerParams = AdDataSourceBanner()
        )
    ),
    false
), BannerCallbacks {
    /**
     * Property initializers and init blocks run in declaration order, so this exists before
     * setupAd is called; getPlayerConfig, getAdPlayer and releasePlayer all share it.
     */
    val playerAdapter = PlayerConfigAdapter(adNetworkParams)

    init {
        setupAd(adNetworkParams.adObject, adNetworkParams.mediatorExtraData, null, AdDataOptions())
    }

    override fun getPlayerConfig(
        adDataType: AdDataType,
        playerConfigOwner: PlayerConfigOwner,
    ): RefPlayerConfigBase? {
        return playerAdapter.getPlayerConfig(adDataType, playerConfigOwner)
    }

    override fun onAdDataReady(adView: Any?, vastInfo: VastInfo?) {
        val inAppBidding = dataSource.inAppBidding
        // Without in-app bidding data, adData becomes null and replaces any earlier value.
        adData = inAppBidding?.let {
            AdViewAdapter(
                inAppBidding = it,
                paidEventHelper = null,
                adDataProvider = PrebidAdDataProvider(dataSource),
                vastInfo = vastInfo,
                null,
                context = adContext
            )
        }
    }
    override fun release() {
        // The qualified super selects the base adapter's release among the supertypes, and the
        // player is reset only afterwards.
        super<BaseBlockingAdAdapter>.release()
        releasePlayer()
    }
    override fun getAdPlayer(): NativeBannerAdapter {
        return playerAdapter.getAdPlayer()
    }
    override fun onAdLoaded(adPlayer: Any?) {
        super<BaseBlockingAdAdapter>.onAdLoaded(adPlayer)
        // Without a player config no hook is set; otherwise webViewCallback receives the WebView
        // that is found on adPlayer.
        getAdPlayer().getConfig()?.let { config ->
            ReflectionHelper.hookWebViewReadyListener(reflectionIdParams.reflectionId, WebView::class.java,
                adPlayer, config.md, webViewCallback::onWebViewReady)
        }
    }

    fun releasePlayer() {
        playerAdapter.reset()
    }
}
