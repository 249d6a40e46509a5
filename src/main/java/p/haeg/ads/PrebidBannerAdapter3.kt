/*
 * Prebid banner adapter that loads the ad at construction and fills the tracker from the params'
 * metadata. It serves player configs and state from a PlayerConfigAdapter that is initialized on
 * onCreate. When bid data is ready it builds a native-banner view adapter over the in-app bidding
 * object, whose metadata extractor then supplies bid data as JSON. renderBanner hands a WebView to
 * the banner view: it searches the view tree first and falls back to a reflective lookup.
 */
package p.haeg.ads

import android.view.ViewGroup
import android.webkit.WebView
import com.mibefen.sdk.configuration.model.adnetworks.player.PlayerConfigOwner
import com.mibefen.sdk.configuration.model.adnetworks.player.RefPlayerConfigBase
import com.mibefen.sdk.engine.AdSdk
import com.mibefen.sdk.engine.adformat.AdDataType
import com.mibefen.sdk.engine.adformat.AdFormat
import org.json.JSONObject

internal class PrebidBannerAdapter3(
    adNetworkParams: AdNetworkParams,
) : AdapterBase(adNetworkParams, createFeatureManager(adNetworkParams), false),
    AdNetworkHandler {

    /**
     * Initialized before the init block, since initializers run in source order, so the overrides
     * that use it work during loadAd.
     */
    private val playerConfigAdapter: PlayerConfigAdapter = PlayerConfigAdapter(adNetworkParams)

    init {
        loadAd(adNetworkParams.adObject, adNetworkParams.mediatorExtraData, null)
        adTracker.update(adNetworkParams.metaDataExtractor?.getAdInfo())
    }

    override fun getPlayerConfig(
        adDataType: AdDataType,
        playerConfigOwner: PlayerConfigOwner,
    ): RefPlayerConfigBase? {
        return playerConfigAdapter.getPlayerConfig(adDataType, playerConfigOwner)
    }

    override fun onCreate() {
        super.onCreate()
        refresh()
    }

    override fun onBidReady(data: Any?, adData: AdData?) {
        // Without an in-app bidding object this becomes null. The holder's extractor is hard-cast,
        // so it throws if that extractor is not a PrebidAdapterBase.
        adViewAdapter = adDataHolder.inAppBidding?.let {
            AdViewAdapter(
                it,
                null,
                adDataHolder.metaDataExtractor as PrebidAdapterBase,
                adData,
                CreativeType.NATIVE_BANNER_AD,
                adContext
            )
        }
    }

    override fun getBidData(data: Any): JSONObject? =
        adViewAdapter.metaDataExtractor?.getData() as? JSONObject


    override fun resolveView(data: Any?): Any? = null

    override fun getPlayerState(): AdNetworkDetails = playerConfigAdapter.getPlayerState()


    override fun renderBanner(data: Any?, adObjectKey: String?): Any? {
        // The reflective fallback runs only when no WebView is found and the player state has
        // generic details. Its jsonMD is passed to the lookup, which reports to the same
        // onWebViewReady.
        VungleWebViewFactory.findWebView(data as? ViewGroup)?.let {
            bannerView.onWebViewReady(it)
        }?:  run {
            // no WebView inside the view: look it up by reflection
            getPlayerState().genericDetails?.let {
                AdReflection.loadWebView(
                    AdObjectKey.PREBID_GAM_BANNER_JSON_WEBVIEW,
                    WebView::class.java,
                    AdDataUtils.getObjectId(adDataHolder),
                    it.jsonMD,
                    bannerView::onWebViewReady
                )
            }
        }
        // Returns the given view unchanged, whichever path ran.
        return data
    }

    internal fun refresh() {
        playerConfigAdapter.initialize()
    }

    companion object {

        private fun createFeatureManager(adNetworkParams: AdNetworkParams) =
            FeatureManager(
                AdConfig(
                    adContext = adNetworkParams.adContext,
                    scope = adNetworkParams.scope,
                    sdk = AdSdk.PREBID,
                    activityNames = emptyList(),
                    adFormat = AdFormat.BANNER,
                    mediatorSdk = adNetworkParams.mediatorExtraData.mediatorSdk,
                    mediatorAdUnitId = adNetworkParams.mediatorExtraData.mediationAdUnitId,
                    playerConfig = BannerCallbacks(),
                )
            )
    }
}
