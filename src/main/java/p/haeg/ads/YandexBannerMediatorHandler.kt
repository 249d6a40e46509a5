/*
 * Mediates a Yandex banner by giving Yandex its own event listener. On most events, the SDK's
 * adListener hears first and the publisher's listener after. A load event starts a coroutine that
 * builds the ad holder and checks it, and the publisher hears of the load only after that
 * coroutine ends, on the main thread. The view is read through viewRef, so it must still be held
 * when the load callback runs. The start, stop and destroy hooks do nothing.
 */
package p.haeg.ads

import com.mibefen.sdk.engine.AdSdk
import com.mibefen.sdk.engine.adformat.AdFormat
import com.yandex.mobile.ads.banner.BannerAdEventListener
import com.yandex.mobile.ads.banner.BannerAdView
import com.yandex.mobile.ads.common.AdRequestError
import com.yandex.mobile.ads.common.ImpressionData
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Wraps a Yandex banner. Yandex receives internalListener through getAdEventListener; each event
 * goes to the SDK's adListener and then to the publisher listener.
 */
internal class YandexBannerMediatorHandler(mediationParams: MediationParams) : AdController<BannerAdView>(mediationParams) {
    private val internalListener: BannerAdEventListener
    /**
     * Null when the publisher listener is not a BannerAdEventListener, in which case every forward
     * is skipped.
     */
    private var publisherListener = mediationParams.getPublisherListener() as? BannerAdEventListener
    init {
        initialize()
        internalListener = object : BannerAdEventListener {
            override fun onAdClicked() {
                adListener?.onAdClicked()
                SdkLogger.log("Yandex onAdClicked")
                publisherListener?.onAdClicked()
            }

            // A failed load reaches only the publisher; adListener hears nothing.
            override fun onAdFailedToLoad(error: AdRequestError) {
                SdkLogger.log("Yandex onAdFailedToLoad")
                publisherListener?.onAdFailedToLoad(error)
            }

            override fun onAdLoaded() {
                // notifyLoaded runs first, before the holder is built and whatever the later check
                // decides.
                notifyLoaded()
                y.h5.a(viewRef.get())
                // createInfo sets adId as a side effect and throws if the view is gone.
                val adInfo = createInfo(viewRef.get(), null, null)
                // viewRef must still hold the view here, or the !! throws.
                val adNetworkParams = createAdNetworkParams(viewRef.get()!!, adInfo, "YandexMediationAdapter")
                // Holder creation and the check run in the params' scope. When the job ends, by
                // success, early return or exception, the completion handler posts onAdLoaded to
                // the publisher.
                adNetworkParams.getCoroutineScope().launch {
                    adHandler = AdHolderFactory.create(adNetworkParams)
                    // When canLoadAd returns false, adHandler stays the unresolved holder and
                    // adListener is not told of the load.
                    if (!canLoadAd(adHandler, AdFormat.BANNER)) return@launch
                    // adHandler is replaced by the value of getResult before resolveSource is read
                    // from it.
                    adHandler = adHandler.getResult()
                    adListener?.onAdLoaded(adHandler.resolveSource())
                }.invokeOnCompletion { notifyPublisherLoaded(it) }
            }

            override fun onImpression(impressionData: ImpressionData?) {
                SdkLogger.log("Yandex onAdImpression")
                publisherListener?.onImpression(impressionData)
            }

            override fun onLeftApplication() {
                // Leaving the application is reported to adListener as a close.
                adListener?.onAdClosed()
                SdkLogger.log("Yandex onLeftApplication")
                publisherListener?.onLeftApplication()
            }

            override fun onReturnedToApplication() {
                // Returning is reported with the current view, which is null if viewRef no longer
                // holds it.
                adListener?.onAdReturned(viewRef.get())
                SdkLogger.log("Yandex onLeftApplication")
                publisherListener?.onReturnedToApplication()
            }
        }
    }

    /**
     * All arguments except view are ignored and the id is always "demo-banner-yandex". The view
     * must be non-null or this throws.
     */
    override fun createInfo(view: BannerAdView?, adUnitId: String?, data: Any?): AdData2 {
        adId = "demo-banner-yandex"
        return AdData2(AdSdk.YANDEX, view!!, AdFormat.BANNER, adId)
    }

    override fun onStart() {

    }

    override fun onStop() {

    }

    /**
     * None of the forwarding above happens unless Yandex is given this listener.
     */
    override fun getAdEventListener(): BannerAdEventListener = internalListener


    // Runs once the load coroutine completes; forwards the load event to the publisher on the main thread
    private fun notifyPublisherLoaded(throwable: Throwable?) {
        // Receives null or the job's failure; both paths lead to the same onAdLoaded call.
        CoroutineScopes.getScope().launch(Dispatchers.Main) {
            // publisherListener is read when this block runs on the main thread, not when the load
            // started.
            publisherListener?.onAdLoaded()
        }
    }

    override fun onDestroy() {

    }
}
