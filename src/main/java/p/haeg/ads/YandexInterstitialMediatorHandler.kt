/*
 * Bridges a loaded Yandex interstitial into the mediation layer. The internal load listener stores
 * the ad, attaches the event listener and builds ad info and network parameters. It then creates
 * the network handler and its adapter callback in a coroutine. Shown, dismissed and clicked events
 * go to that callback, and the app's load listener is notified on the main thread afterwards.
 */
package p.haeg.ads

import com.mibefen.sdk.engine.AdSdk
import com.mibefen.sdk.engine.adformat.AdFormat
import com.yandex.mobile.ads.common.AdError
import com.yandex.mobile.ads.common.AdRequestError
import com.yandex.mobile.ads.common.ImpressionData
import com.yandex.mobile.ads.interstitial.InterstitialAd
import com.yandex.mobile.ads.interstitial.InterstitialAdEventListener
import com.yandex.mobile.ads.interstitial.InterstitialAdLoadListener
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import java.lang.ref.WeakReference

class YandexInterstitialMediatorHandler(mediationParams: MediationParams) :
    AdController<InterstitialAd>(mediationParams) {

    /**
     * Null when the supplied listener is not an InterstitialAdLoadListener, in which case the app
     * is never told of loads.
     */
    private var loadListener = mediationParams.getListener() as? InterstitialAdLoadListener

    override fun onPrepare() {
        // no-op
    }

    override fun onReset() {
        // no-op
    }

    override fun onRelease() {
        // no-op
    }

    init {
        initialize()
    }

    private val internalListener = object : InterstitialAdLoadListener {
        override fun onAdLoaded(interstitialAd: InterstitialAd) {
            markLoaded()
            // Held weakly, so adRef.get() can return null once the ad is collected.
            adRef = WeakReference(interstitialAd)
            interstitialAd.setAdEventListener(eventListener)
            val info = createAdInfo(adRef.get() as InterstitialAd?, null, null)
            val adNetworkParams = createAdNetworkParams(interstitialAd, info, "YandexMediationAdapter")
            // Handler creation runs in this coroutine, so mediationAdapterCallback is set only
            // after onAdLoaded has returned.
            adNetworkParams.getScope().launch {
                adNetworkHandler = AdNetworkHandlerFactory.create(adNetworkParams)
                // Aborting skips assigning mediationAdapterCallback, so later show, dismiss and
                // click events reach no new callback.
                if (shouldAbortLoad(adNetworkHandler, AdFormat.INTERSTITIAL)) {
                    return@launch
                }
                mediationAdapterCallback = adNetworkHandler.getMediationAdapterCallback()
                mediationAdapterCallback?.onAdLoaded(adNetworkHandler.getAd())
            }.invokeOnCompletion {
                ScopeProvider.defaultScope.launch(Dispatchers.Main) {
                    loadListener?.onAdLoaded(interstitialAd)
                }
            }
        }

        override fun onAdFailedToLoad(error: AdRequestError) {
            // no-op
        }
    }

    override fun createLoadListener(): InterstitialAdLoadListener? {
        return internalListener
    }

    private val eventListener = object : InterstitialAdEventListener {
        override fun onAdShown() {
            mediationAdapterCallback?.onShown(adRef.get())
        }

        override fun onAdDismissed() {
            mediationAdapterCallback?.onAdClosed()
        }

        override fun onAdFailedToShow(adError: AdError) {
            // no-op
        }

        override fun onAdClicked() {
            mediationAdapterCallback?.onAdClicked()
        }

        override fun onAdImpression(impressionData: ImpressionData?) {
            // no-op
        }
    }

    override fun createAdInfo(ad: InterstitialAd?, id: String?, extra: Any?): AdInfo {
        adUnitId = ad?.info?.adUnitId
        return AdInfo(AdSdk.YANDEX, ad!!, AdFormat.INTERSTITIAL, adUnitId)
    }

}
