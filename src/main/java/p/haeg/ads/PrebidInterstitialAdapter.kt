/*
 * Connects Prebid interstitial ads to the blocking adapter base and names the Prebid interstitial
 * dialog class as the one to watch. Construction reads the Prebid interstitial settings and starts
 * the load. reload reads the settings again, and showing the ad registers a force-close listener.
 * After load, the MRAID web view locator from the settings searches the ad for its WebView. After
 * display, the dialog locator searches for the interstitial dialog. Both searches are asynchronous
 * and report only objects that are found.
 */
package p.haeg.ads

import android.app.Activity
import android.webkit.WebView
import com.mibefen.sdk.engine.AdSdk
import com.mibefen.sdk.engine.adformat.AdFormat
import org.prebid.mobile.rendering.interstitial.AdInterstitialDialog

class PrebidInterstitialAdapter(adNetworkParams: AdNetworkParams) :
    BaseBlockingAdAdapter(
        adNetworkParams,
        FeatureManager(
            AdConfig2(
                adNetworkParams.adContext,
                adNetworkParams.scope,
                AdSdk.PREBID,
                listOf("org.prebid.mobile.rendering.interstitial.AdInterstitialDialog"),
                AdFormat.INTERSTITIAL,
                adNetworkParams.mediatorExtraData.mediatorSdk,
                adNetworkParams.mediatorExtraData.adUnitId,
                BannerCallbacks()
            )
        ),
        false
    ) {

    /**
     * Null until loadPrebidConfig runs. The cast in that method throws if the registry returns
     * null or another config type.
     */
    var prebidInterstitialConfig: PrebidAdNetworkInterstitialConfig? = null
    val interstitialController = DialogForceCloseHandler(adNetworkParams)

    init {
        loadPrebidConfig()
        loadAd(adNetworkParams.adObject, adNetworkParams.mediatorExtraData, null, AdLoadOptions())
    }



    override fun onActivityChanged(activity: Activity) {
    }


    override fun reload() {
        super.reload()
        // Runs after the base reload so the next ad uses settings fetched again from the registry.
        loadPrebidConfig()
    }

    override fun onShow() {
        super.onShow()
        initController()
    }

    override fun createAdAdapter(ad: Any?, adData: AdData2) {
        // The metaDataExtractor cast throws ClassCastException when the parameters carry an
        // extractor that is not a PrebidAdapterBase.
        adAdapter = AdViewAdapter(
            PrebidInAppBidding(ad),
            featureManager?.adConfig?.classNames,
            networkParams.metaDataExtractor as PrebidAdapterBase,
            adData,
            null,
            adContext
        )
    }

    override fun onAdLoaded(ad: Any?) {
        super.onAdLoaded(ad)
        prebidInterstitialConfig?.mraidWebViewConfig?.let {
            ReflectionUtils.findObjectAsync(
                ObjectRefId.PREBID_INTERSTITIAL_MRAID_WEBVIEW,
                WebView::class.java, ad, it.md) {
                // The callback gets null when no WebView is found, and then nothing is reported.
                it ?: return@findObjectAsync
                webViewListener.onWebViewFound(it as WebView)
            }
        }
    }

    /**
     * Does not call the base implementation. It updates the mediator info and dispatches the
     * displayed event itself before looking for the dialog.
     */
    override fun onAdDisplayed(ad: Any?) {
        updateMediatorInfo(networkParams.mediatorExtraData.mediatorInfo)
        adContext.dispatch(AdTask.ON_AD_DISPLAYED, ad)
        // Guards the AdInterstitialDialog class reference below, which would fail with
        // NoClassDefFoundError if that Prebid class is absent.
        if (ClassUtils.isClassAvailable("org.prebid.mobile.rendering.interstitial.AdInterstitialDialog")) {
            prebidInterstitialConfig?.mraidDialogConfig?.let {
                ReflectionUtils.findObjectAsync(ObjectRefId.PREBID_INTERSTITIAL_MRAID_DIALOG, AdInterstitialDialog::class.java, ad, it.md) { interstitialDialog ->
                    if (interstitialDialog == null) {
                        return@findObjectAsync
                    }
                    adContext.dispatch(
                        AdTask.ON_AD_DIALOG_DISPLAYED,
                        interstitialDialog
                    )
                }
            }
        }
    }

    private fun loadPrebidConfig() {
        prebidInterstitialConfig = ConfigRegistry.getInstance().getConfig(
            AdSdk.PREBID,
            AdFormat.INTERSTITIAL
        ) as PrebidAdNetworkInterstitialConfig
    }

    private fun initController() {
        interstitialController.registerForceCloseListener()
    }
}
