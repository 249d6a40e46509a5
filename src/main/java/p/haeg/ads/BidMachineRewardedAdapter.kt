/*
 * Adapts a BidMachine rewarded ad to the blocking ad-adapter base. The companion builds the
 * feature config, which names the two full-screen activity classes. Construction loads the
 * BidMachine rewarded settings and then starts the ad load. Load and show events pass the ad to
 * the web view extractor with the getMd value from those settings, and a refresh reloads the
 * settings so later events use the new value. setupRenderer replaces the full-screen ad info only
 * when the ad, the extra data and the data source are all present.
 */
package p.haeg.ads

import android.app.Activity
import android.webkit.WebView
import com.mibefen.sdk.engine.AdSdk
import com.mibefen.sdk.engine.adformat.AdFormat

class BidMachineRewardedAdapter(adNetworkParams: AdNetworkParams) :
    BaseBlockingAdAdapter(adNetworkParams, BidMachineConfigFactory.createConfig(adNetworkParams), false) {

    private var bidMachineSettings: BaseNativeConfig? = null

    companion object BidMachineConfigFactory {
        fun createConfig(adNetworkParams: AdNetworkParams): FeatureManager {
            return FeatureManager(
                AdConfig2(
                    adNetworkParams.source,
                    adNetworkParams.scope,
                    AdSdk.BID_MACHINE,
                    listOf("com.explorestack.iab.mraid.MraidActivity","io.bidmachine.rendering.ad.fullscreen.FullScreenActivity"),
                    AdFormat.REWARDED,
                    adNetworkParams.mediatorExtraData.mediatorSdk,
                    adNetworkParams.mediatorExtraData.adUnitId,
                    extras = ConfigExtras()
                )
            )
        }
    }

    init {
        // The settings are loaded before loadAd so they are in place for the load's events.
        loadBidMachineSettings()
        loadAd(
            adNetworkParams.ad,
            adNetworkParams.mediatorExtraData,
            null,
            null
        )
    }

    override fun onShow(activity: Activity) {
        super.onShow(activity)

        // The processor is a no-op lambda, so nothing extra is done with the extracted web view.
        notifyEvent(activity, "onAdDisplayed") { }
    }

    override fun onRefresh() {
        super.onRefresh()
        loadBidMachineSettings()
    }

    override fun onAdLoaded(ad: Any?) {
        super.onAdLoaded(ad)

        notifyEvent(ad, "onAdLoaded") { }
    }


    fun loadBidMachineSettings() {
        // This becomes null when the config is missing or is not a BaseNativeConfig, and
        // notifyEvent then passes 0.
        bidMachineSettings = AdManager.getInstance()
            .getConfig(AdSdk.BID_MACHINE, AdFormat.REWARDED) as? BaseNativeConfig?
    }

    override fun setupRenderer(adObject: Any?, mediatorExtraData: AdData2?) {
        // Returns without touching adInfo when the ad object, extra data or data source is
        // missing, so any earlier adInfo stays.
        if (null == adObject) return
        if (null == mediatorExtraData) return
        val source = (getParams().dataProvider as? AdDataSource) ?: return
        val classNames = getFeatureManager()?.getAdContext()?.getClassNames()
        adInfo = FullScreenAdInfo(
            adObject,
            classNames,
            AdFormat.REWARDED,
            mediatorExtraData,
            source,
            getSource()
        )
    }

    // Passes the ad's web view event to the extractor; the reflection depth comes from the BidMachine settings
    fun notifyEvent(
        ad: Any?,
        msg: String,
        processor: (WebView) -> Unit
    ) {
        // With no ad there is nothing to extract from, so the event is dropped.
        ad ?: return
        getWebViewExtractor().extract(
            AdEvent(
                getParams().scope,
                ObjectRefId.BID_MACHINE_REWARDED_WV,
                ad,
                bidMachineSettings?.adDetails()?.getMd() ?: 0,
                blockingEngine,
                BidMachineRewardedAdapter::class.java,
                msg,
                processor
            )
        )
    }
}
