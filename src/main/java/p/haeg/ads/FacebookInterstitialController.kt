/*
 * Picks the source for a Facebook interstitial. Under MAX, ADMOST or GRAVITE mediation it looks
 * for an InterstitialAd inside the mediator's ad object. Under any other mediator it uses the ad
 * object as given. The result side is always a FacebookAdController built from the same params.
 */
package p.haeg.ads

import com.mibefen.sdk.engine.AdSdk
import com.mibefen.sdk.engine.adformat.AdFormat
import com.facebook.ads.InterstitialAd

internal class FacebookInterstitialController(
    private val adNetworkParams: AdNetworkParams
) : BaseAdapter() {

    override fun createSource(): Any? {
        return when (getParams().mediatorExtraData.mediatorSdk) {
            AdSdk.MAX,
            AdSdk.ADMOST,
            AdSdk.GRAVITE -> {
                findInterstitialAd()
            }

            else -> {
                getParams().adObject
            }
        }
    }

    override fun getParams(): AdNetworkParams {
        return adNetworkParams
    }

    override fun createResult(): FacebookAdController {
        return FacebookAdController(getParams())
    }

    override fun createInfo(): Void? {
        return null
    }

    fun findInterstitialAd(): Any? {
        // When the Facebook class cannot be found, the method returns null without touching
        // InterstitialAd::class.java. The search uses the md value from the MAX ad view details of
        // the Facebook interstitial config.
        return if (ClassAvailability.isClassAvailable("com.facebook.ads.InterstitialAd")) {
            val config =
                AdManager.getInstance().getAdNetworkConfig(AdSdk.FACEBOOK, AdFormat.INTERSTITIAL) as InterstitialConfig
            AdReflection.findObject(
                adObjectKey = AdObjectKey.FACEBOOK_INTERSTITIAL_OBJECT,
                type = InterstitialAd::class.java,
                context = getParams().adObject,
                md = config.maxAdViewDetails.md
            )
        } else null
    }
}
