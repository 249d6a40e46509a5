/*
 * Builds an interstitial adapter from the interstitial WebView config, if one exists. It stores
 * the new interstitial on the params and returns a ready or fallback ad depending on isReady at
 * that moment.
 */
package p.haeg.ads

import com.mibefen.sdk.engine.AdSdk
import com.mibefen.sdk.engine.adformat.AdFormat
import java.lang.ref.WeakReference

class InterstitialAdNetworkFactory : AdNetworkAdapterFactory {
    override fun createInterstitialAd(adNetworkParams: AdNetworkParams): AdCallback {
        // The safe cast leaves config null when the stored config is not a WebViewConfig.
        val config = AdManager.getInstance().getConfig(AdSdk.MYTARGET, AdFormat.INTERSTITIAL) as? WebViewConfig
        // The weak reference lets the caller's context be collected even while this interstitial
        // still exists.
        val interstitial = MyTargetInterstitial(AdFormat.INTERSTITIAL, config).apply { attachContext(WeakReference<Any>(adNetworkParams.context)) }

        adNetworkParams.setAd(interstitial)

        return if (interstitial.isReady()) {
            ReadyInterstitialAd(adNetworkParams = adNetworkParams)

        } else {
            FallbackInterstitialAd(adNetworkParams = adNetworkParams)
        }
    }
}
