/*
 * Supplies a BaseAdapter with an AppLovin banner source and result, and no info object. Under MAX
 * mediation the source is the AppLovinAdView pulled out of the ad object by reflection; under any
 * other mediator it is the ad object itself.
 */
package p.haeg.ads

import com.mibefen.sdk.engine.AdSdk
import com.mibefen.sdk.engine.adformat.AdFormat
import com.applovin.adview.AppLovinAdView

class AppLovinBannerAdapter(override val adNetworkParams: AdNetworkParams) : BaseAdapter() {

    override fun createInfo(): Void? = null

    override fun createSource(): Any? {
        return adNetworkParams.run {
            when (mediatorExtraData.mediatorSdk) {
                AdSdk.MAX -> createBannerObject()

                else -> adObject
            }
        }
    }

    override fun createResult(): AdCallback {
        return AppLovinBannerResult(adNetworkParams)
    }

    private fun createBannerObject(): Any? {
        // Checked first so AppLovinAdView::class.java is not touched when the AppLovin SDK is
        // absent from the app.
        if (!ClassAvailability.isAvailable("com.applovin.adview.AppLovinAdView")) return null

        return AdReflection.findInstance(
            AdObjectKey.APPLOVIN_BANNER_OBJECT,
            AppLovinAdView::class.java,
            adNetworkParams.adObject,
            (AdManager.getInstance()
                .getConfig(AdSdk.APPLOVIN, AdFormat.BANNER) as ApplovinBannerConfig).details.md
        )

    }
}
