/*
 * Resolves the Bigo banner object behind a mediated ad. createSource picks the lookup by mediation
 * SDK. The MAX path reports bidding data and reflects once from the ad object. The GAM and AdMob
 * path reflects twice through a CustomEventAdapter. Other SDKs get the ad object unchanged. Both
 * reflection paths read their field details from the Bigo banner config in ConfigRegistry, and
 * both return null when the BannerAd class is missing.
 */
package p.haeg.ads

import com.mibefen.sdk.engine.AdSdk
import com.mibefen.sdk.engine.adformat.AdFormat
import com.google.android.gms.ads.mediation.customevent.CustomEventAdapter
import sg.bigo.ads.api.BannerAd

internal class BigoBannerAdHolder(private val adNetworkParams: AdNetworkParams) : WeakAdHolder() {
    override fun getParams(): AdNetworkParams = adNetworkParams
    /**
     * A new adapter is built on each call, always from the params given to the constructor.
     */
    override fun createResult(): BigoBannerAdapter = BigoBannerAdapter(getParams())
    override fun createInfo(): Void? = null

    /**
     * MAX holds the banner directly on the adapter object. GAM and AdMob wrap it in a
     * CustomEventAdapter. Other SDKs pass the ad object through unchanged.
     */
    override fun createSource(): Any? =
        when (getParams().getAdDetails().getMediationSdk()) {
            AdSdk.MAX -> getBigoDirectBanner()
            AdSdk.GAM, AdSdk.ADMOB -> getCustomEventAdObject()
            else -> getParams().getAdObject()
        }


    /**
     * Two reflection hops: from the ad object to the CustomEventAdapter, then to the BannerAd.
     * Returns null if the Bigo class is absent or the first hop finds nothing.
     */
    private fun getCustomEventAdObject(): Any? {
        if (!ClassUtils.isClassAvailable("sg.bigo.ads.api.BannerAd")) {
            SdkLogger.logSevere("Bigo class [sg.bigo.ads.api.BannerAd] does not exists, please check!")
            return null
        }
        val details = getBigoConfig()
        // This first hop uses the mediator details from the config and returns null when no
        // adapter is found, so the second hop never gets a null source.
        val customEventAdapter = AdReflection.getObject(
            ObjectRefId.BIGO_MEDIATOR_OBJECT,
            CustomEventAdapter::class.java,
            getParams().getAdObject(),
            details.getMediatorDetails().md
        ) ?: return null
        return AdReflection.getObject(
            ObjectRefId.BIGO_BANNER_OBJECT, BannerAd::class.java, customEventAdapter, details.getBannerDetails().md
        )
    }

    private fun getBigoDirectBanner(): Any? {
        // Bidding data is reported before the class check, so it is sent even when the Bigo SDK is
        // absent.
        BiddingDataReporter.reportBiddingData(getParams())
        // Unlike getCustomEventAdObject, a missing class returns null here without logging.
        if (!ClassUtils.isClassAvailable("sg.bigo.ads.api.BannerAd")) {
            return null
        }
        // Single hop: the ad object itself is searched with the banner details, with no mediator
        // hop in between.
        val mediationAdapterObject = getParams().getAdObject()
        val details = getBigoConfig()
        return AdReflection.getObject(
            ObjectRefId.BIGO_BANNER_OBJECT, BannerAd::class.java, mediationAdapterObject, details.getBannerDetails().md
        )
    }

    private fun getBigoConfig(): BigoBannerConfig {
        // Throws if the registered Bigo banner config is missing or not a BigoBannerConfig.
        return ConfigRegistry.getInstance().getConfig(AdSdk.BIGO_ADS, AdFormat.BANNER) as BigoBannerConfig
    }
}
