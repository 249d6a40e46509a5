/*
 * Blocking banner adapter for Yandex HTML banners. Its feature configuration is built from the
 * network params with an empty condition list. Its Yandex banner config is read at construction
 * and again on every refreshConfig. When a load arrives, the adapter looks for the banner's
 * WebView by reflection, using a detail from that config, and hands the result to the WebView
 * handler.
 */
package p.haeg.ads

import android.webkit.WebView
import com.mibefen.sdk.engine.AdSdk
import com.mibefen.sdk.engine.adformat.AdFormat

/**
 * Banner adapter with an empty condition list.
 */
internal class YandexHtmlBannerAdapter(adNetworkParams: AdNetworkParams):
    BaseBlockingAdAdapter(adNetworkParams, buildParams(adNetworkParams), false) {

    companion object{
        /**
         * Called inside the superclass constructor argument, before any instance state exists, so
         * it can use only the params.
         */
        private fun buildParams(adNetworkParams: AdNetworkParams): FeatureManager{
            return FeatureManager(AdConfig2(
                adId = adNetworkParams.eventDispatcher,
                markupAdapter = adNetworkParams.scope,
                adSdk = AdSdk.YANDEX,
                condition = emptyList(),
                adNetwork = AdFormat.BANNER,
                loadAdType = adNetworkParams.mediatorExtraData.mediatorSdk,
                key = adNetworkParams.mediatorExtraData.mediatorKey,
                playerData = BannerCallbacks(),
            ))
        }
    }

    private var yandexConfig: YandexBannerConfig? = null

    init {
        // Config is loaded before the banner is initialised, so yandexConfig is already set by
        // then.
        loadConfig()
        initBannerAd(adNetworkParams.adObject, adNetworkParams.mediatorExtraData, null, null)
    }

    /**
     * If either argument is null, no loader is created and adLoader keeps its earlier value.
     */
    override fun setupBanner(loadedAd: Any?, adData: AdData2?){
        if(loadedAd == null) return
        if(adData == null) return
        // The cast checks only AdMetaDataExtractor, not its type argument; any other adResponse
        // type throws.
        adLoader = YandexAdLoader(loadedAd=loadedAd,
            adView =null,
            adNetwork = AdFormat.BANNER,
            adData = adData,
            loadedAdType = getAdNetworkParams().adResponse as AdMetaDataExtractor<Any>,
            geListener = getDispatcher())
    }

    override fun onAdLoaded(loadedAd: Any?) {
        super.onAdLoaded(loadedAd)
        // After base handling, searches the loaded ad for a WebView and passes the result to
        // onWebViewReady. The md value is null when no config was loaded.
        ReflectionUtils.lookupObject(
            AdObjectKey.YANDEX_BANNER_WV,
            WebView::class.java,
            loadedAd, yandexConfig?.getGenericDetails()?.getMd(),
            callback = this::onWebViewReady)
    }

    private fun onWebViewReady(wv: WebView?) {
         wv ?: Unit
        // The handler is called even when no WebView was found, with null.
        webViewHandler.onWebViewFound(wv)
    }

    override fun refreshConfig() {
        super.refreshConfig()
        // The base refresh runs first, then the Yandex config is read again, so a later WebView
        // lookup uses the new md value.
        loadConfig()
    }

    private fun loadConfig(){
        // The safe cast leaves yandexConfig null, rather than throwing, when the config is missing
        // or of another type.
        yandexConfig = AdManager.getInstance()
            .getAdNetworkConfig(AdSdk.YANDEX, AdFormat.BANNER) as? YandexBannerConfig
    }
}
