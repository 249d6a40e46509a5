/*
 * Supplies the Chartboost interstitial ad object that WeakAdHolder works with, choosing how to get
 * it by the mediating SDK. For AdMob, GAM, AdMost and Gravite it builds the object from the
 * adapter. For MAX it first records in adNetworkParams whether MaxAdHelper yields an ad ID, then
 * builds the object the same way. Any other SDK gets the adapter itself.
 */
package p.haeg.ads

import com.mibefen.sdk.engine.AdSdk
import com.mibefen.sdk.engine.adformat.AdFormat

internal class ChartboostInterstitialNetwork(
    override val adNetworkParams: AdNetworkParams
) : WeakAdHolder() {

    override fun createInfo(): Void? = null

    override fun createResult(): AdCallback = ChartboostHandler().build(adNetworkParams)

    override fun createSource(): Any? {
        return when (adNetworkParams.networkInfo.sdk) {
            AdSdk.ADMOB, AdSdk.GAM, AdSdk.ADMOST, AdSdk.GRAVITE -> {
                ChartboostAdObjectFactory.create(adNetworkParams.adapter, getConfig()?.details?.md)
            }
            AdSdk.MAX -> getChartboostAd()
            else -> {
                adNetworkParams.adapter
            }
        }
    }

    private fun getChartboostAd(): Any? {
        // As a side effect, this sets isAdReady and ad on adNetworkParams before the object is
        // built.
        MaxAdHelper.getAdId(adNetworkParams.adapter)
            ?.also { adId ->
                adNetworkParams.isAdReady = true
                adNetworkParams.ad = adId
            }
            ?: run {
                adNetworkParams.isAdReady = false
                adNetworkParams.ad = null
            }
        return ChartboostAdObjectFactory.create(adNetworkParams.adapter, getConfig()?.details?.md)
    }

    private fun getConfig(): ChartboostInterstitialConfig? {
        return AdManager.getInstance().getConfig(AdSdk.CHARTBOOST, AdFormat.INTERSTITIAL) as? ChartboostInterstitialConfig
    }
}
