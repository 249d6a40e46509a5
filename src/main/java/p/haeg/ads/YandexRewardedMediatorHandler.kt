/*
 * Wraps the loading of a Yandex rewarded ad so the SDK can inspect it and relay its events.
 * internalListener, returned by createLoadListener, sits in front of the publisher's listener
 * taken from the mediation params. On a successful load, the ad is held weakly, gets eventListener
 * attached and is turned into ad details that a coroutine processes. The publisher hears about the
 * load on the main thread only after that coroutine finishes. Show, click and dismiss events go to
 * mediatorListener; other events are only logged.
 */
package p.haeg.ads

import com.mibefen.sdk.engine.AdSdk
import com.mibefen.sdk.engine.adformat.AdFormat
import com.yandex.mobile.ads.common.AdError
import com.yandex.mobile.ads.common.AdRequestError
import com.yandex.mobile.ads.common.ImpressionData
import com.yandex.mobile.ads.rewarded.Reward
import com.yandex.mobile.ads.rewarded.RewardedAd
import com.yandex.mobile.ads.rewarded.RewardedAdEventListener
import com.yandex.mobile.ads.rewarded.RewardedAdLoadListener
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import java.lang.ref.WeakReference

class YandexRewardedMediatorHandler(mediationParams: MediationParams) : AdController<RewardedAd>(mediationParams) {

    var loadListener: RewardedAdLoadListener? = null
    val internalListener: RewardedAdLoadListener
    val eventListener: RewardedAdEventListener

    init {
        // This is null when the supplied listener is not a RewardedAdLoadListener, and publisher
        // callbacks are then skipped.
        loadListener = mediationParams.listener as? RewardedAdLoadListener
        initAdLoader()
        internalListener = object : RewardedAdLoadListener {

            // Load failures are logged and passed on to the publisher's listener.
            override fun onAdFailedToLoad(error: AdRequestError) {
                SdkLogger.logSevere("Yandex onAdFailedToLoad -> ${error.code} | ${error.adUnitId}")
                loadListener?.onAdFailedToLoad(error)
            }

            override fun onAdLoaded(rewarded: RewardedAd) {
                notifyLoadSuccess()

                // The ad is held weakly, so this handler does not keep it alive, and adRef may be
                // cleared later.
                adRef = WeakReference(rewarded)
                rewarded.setAdEventListener(eventListener)

                val adDataModel = buildAdData(adRef?.get(), null, null)
                val mediatorAdParams = createAdNetworkParams(rewarded, adDataModel, "YandexMediationAdapter")
                mediatorAdParams.coroutineScope.launch {
                    adData = AdResultFactory.create(mediatorAdParams)
                    // A result whose format is not REWARDED stops processing, so mediatorListener
                    // is not told; the publisher is still told through invokeOnCompletion.
                    if (isFormatMismatch(adData, AdFormat.REWARDED)) return@launch
                    adData = adData.getResult()
                    mediatorListener?.onAdLoaded(adData.resolveSource())
                }.invokeOnCompletion {
                    // The publisher's listener is notified on the main thread once processing ends
                    CoroutineScopeProvider.scope().launch(Dispatchers.Main) {
                        // invokeOnCompletion runs on normal completion, early return, failure or
                        // cancellation alike, so processing errors never hold back the publisher's
                        // onAdLoaded.
                        loadListener?.onAdLoaded(rewarded)
                    }
                }
            }
        }

        eventListener = object : RewardedAdEventListener {

            override fun onAdClicked() {
                mediatorListener?.onAdClicked()
                SdkLogger.log("Yandex onAdClicked")
            }

            override fun onAdDismissed() {
                mediatorListener?.onAdClosed()
                SdkLogger.log("Yandex onAdDismissed")
            }

            override fun onAdFailedToShow(adError: AdError) {
                SdkLogger.log("Yandex onAdFailedToShow")
            }

            override fun onAdImpression(data: ImpressionData?) {
                SdkLogger.log("Yandex onAdImpression")
            }

            override fun onAdShown() {
                mediatorListener?.onAdShown(adRef?.get())
                SdkLogger.log("Yandex onAdShown")
            }

            override fun onRewarded(reward: Reward) {
                SdkLogger.log("Yandex onRewarded -> ${reward.amount} | ${reward.type}")
            }

        }
    }

    override fun onAdPrepared() {
    }

    override fun onAdReleased() {
    }

    override fun onAdCleared() {
    }

    override fun createLoadListener(): RewardedAdLoadListener {
        return internalListener
    }

    override fun buildAdData(ad: RewardedAd?, label: String?, payload: Any?): AdDetails {
        // This also records the ad's unit ID on the handler, and the ID is null when the ad or its
        // info is null.
        adUnitId = ad?.info?.adUnitId
        // A null ad throws here, after the line above has already set adUnitId to null.
        return AdDetails(AdSdk.YANDEX, ad!!, AdFormat.REWARDED, adUnitId)
    }
}
