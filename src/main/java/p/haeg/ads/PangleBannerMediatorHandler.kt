/*
 * Mediates the loading of Pangle banners. The listener from createLoadListener keeps a weak
 * reference to each loaded banner and attaches the interaction listener. It then builds the ad
 * data and, in mainScope, wraps the banner in a PangleBannerAdNetworkHandler. That handler gets
 * the load before the publisher's own listener does, which is called on the main dispatcher.
 * Clicks, dismissals and shows reach the handler through adListener, while load errors go straight
 * to the publisher. Both listeners share adReference and adListener.
 */
package p.haeg.ads

import com.mibefen.sdk.engine.AdSdk
import com.mibefen.sdk.engine.adformat.AdFormat
import com.bytedance.sdk.openadsdk.api.banner.PAGBannerAd
import com.bytedance.sdk.openadsdk.api.banner.PAGBannerAdInteractionListener
import com.bytedance.sdk.openadsdk.api.banner.PAGBannerAdLoadListener
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.lang.ref.WeakReference

internal class PangleBannerMediatorHandler(mediationParams: MediationParams) :
    AdController<PAGBannerAd>(mediationParams) {

    /**
     * The cast throws ClassCastException if the publisher listener is not a
     * PAGBannerAdLoadListener.
     */
    private var loadListener: PAGBannerAdLoadListener = mediationParams.publisherListener() as PAGBannerAdLoadListener

    init {
        initialize()
    }

    /**
     * A null ad is replaced by a plain Any. adUnitId and extra are ignored. The tag id comes from
     * the banner currently in adReference, and is null when that reference is cleared, the key is
     * absent or the value is not a String.
     */
    override fun createAdData(ad: PAGBannerAd?, adUnitId: String?, extra: Any?): AdData2 {
        return AdData2(
            AdSdk.PANGLE,
            ad ?: Any(),
            AdFormat.BANNER,
            adReference.get()?.mediaExtraInfo?.get("tag_id") as? String
        )
    }

    override fun createLoadListener(): PAGBannerAdLoadListener {
        return localAdListener
    }

    override fun onResume() {

    }

    override fun onPause() {

    }

    override fun onDestroy() {

    }

    private val localAdListener = object : PAGBannerAdLoadListener {
        override fun onAdLoaded(bannerAd: PAGBannerAd) {
            refresh()
            // This must be set before createAdData below, so the tag id is read from this banner
            // and not from the previous one.
            adReference = WeakReference(bannerAd)
            // Interaction events go to whatever adListener holds when they fire. Until the
            // coroutine below assigns the new handler, that is the previous handler or null.
            bannerAd.setAdInteractionListener(interactionListener)
            val adData = createAdData(bannerAd, null, null)
            adData.setMediatorSdk(AdSdk.PANGLE)
            // When mainScope is null, the block does not run: no handler is created and the
            // publisher listener is not told about the load.
            mainScope?.launch {
                // Wrap the loaded banner for tracking, then hand it to the publisher's listener on the main thread
                adListener = PangleBannerAdNetworkHandler(
                    AdNetworkParams(mediatorInfo, adData, bannerAd, eventBus, ahListener)
                )
                adListener.onAdLoaded(bannerAd)
                withContext(Dispatchers.Main) {
                    loadListener.onAdLoaded(bannerAd)
                }
            }
        }

        // Errors pass through unchanged, and no handler is created.
        override fun onError(code: Int, message: String) {
            loadListener.onError(code, message)
        }
    }

    private val interactionListener: PAGBannerAdInteractionListener = object : PAGBannerAdInteractionListener {
        override fun onAdClicked() {
            adListener?.onAdClicked()
        }

        override fun onAdDismissed() {
            adListener?.onAdClosed()
        }

        override fun onAdShowed() {
            // Passes null if the banner has already been garbage collected.
            adListener?.onAdShowed(adReference?.get())
        }
    }
}
