/*
 * Bridges Google Mobile Ads rewarded interstitial load and full-screen events into this
 * controller's reporting and listener flow. On load, AdLoadListener stores the ad on the held view
 * and picks an adapter name. On mediationCoroutineScope it then builds AdData2, reports it and
 * calls notifyResult. Unless isReadyFor returns true, it forwards the load to adListener and, on
 * the main thread, to the caller's callback. It then wraps the paid-event listener and installs
 * FullScreenCallback. FullScreenCallback relays show, click, impression, dismiss and show-failure
 * events to adListener and to the ad's earlier callback saved in fullScreenCallback, and detaches
 * the ad from the view on dismiss or show failure.
 */
package p.haeg.ads

import android.text.TextUtils
import com.mibefen.sdk.engine.AdSdk
import com.mibefen.sdk.engine.adformat.AdFormat
import com.mibefen.sdk.engine.mediators.admob.rewardedinterstitial.AHAdmobRewardedInterstitialAd
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.rewardedinterstitial.RewardedInterstitialAd
import com.google.android.gms.ads.rewardedinterstitial.RewardedInterstitialAdLoadCallback
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal class AdMobRewardedInterstitialMediatorHandler(
    private val mediationParams: MediationParams,
) : AdController<AHAdmobRewardedInterstitialAd>(mediationParams) {

    /**
     * Holds the wrapper made by attachPaidEventListener; it is null before an ad loads and after
     * clearPaidEventListener.
     */
    private var paidEventListener: GoogleCustomPaidEventListener? = null
    private val loadCallback: AdLoadListener = AdLoadListener()

    private val fullScreenListener: FullScreenCallback = FullScreenCallback()
    /**
     * The callback the ad carried before attachFullScreenCallback replaced it; every
     * FullScreenCallback event is passed on to it, so nulling it in destroy stops that forwarding.
     */
    var fullScreenCallback: FullScreenContentCallback? = null

    override fun onPrepare() {

    }

    override fun onCleanup() {

    }

    override fun destroy() {
        fullScreenCallback = null
        super.destroy()
        clearPaidEventListener()
    }

    override fun createAdInfo(
        view: AHAdmobRewardedInterstitialAd,
        extraName: String?,
        extraInfo: Any?,
    ): AdData2 {
        val rewardedInterstitialAd = view.rewardedInterstitialAd
        // adUnitId is set as a side effect and becomes null when the view holds no ad, in which
        // case the !! below throws.
        adUnitId = rewardedInterstitialAd?.adUnitId
        return AdData2(
            AdSdk.ADMOB,
            rewardedInterstitialAd!!,
            AdFormat.REWARDED_INTERSTITIAL,
            rewardedInterstitialAd.adUnitId
        )
    }

    override fun attachFullScreenCallback() {
        // The ad's callback is replaced only when the view still holds an ad and adListener is
        // set; otherwise the ad keeps whatever callback it had.
        adViewRef.get()?.rewardedInterstitialAd?.let {
            if (adListener != null) {
                it.fullScreenContentCallback = fullScreenListener
            }
        }
    }

    fun clearPaidEventListener() {
        paidEventListener?.release()
        paidEventListener = null
    }

    override fun getAdLoadCallback(): RewardedInterstitialAdLoadCallback {
        return getLoadCallback()
    }

    inner class AdLoadListener : RewardedInterstitialAdLoadCallback() {

        override fun onAdLoaded(ad: RewardedInterstitialAd) {

            super.onAdLoaded(ad)
            reset()
            adViewRef.get()?.setRewardedInterstitialAd(ad)
            var adapterName: String? = null
            // The adapter name falls back to the AdMob SDK name when every adapter response has an
            // error or a blank class name, or when there are none.
            run {
                // First adapter that answered without an error names the ad source
                adapterName = ad.responseInfo.adapterResponses.firstNotNullOfOrNull {
                    if (it.adError == null && !TextUtils.isEmpty(it.adapterClassName)) {
                        it.adapterClassName
                    } else {
                        null
                    }
                } ?: AdSdk.ADMOB.getName()
            }
            mediationCoroutineScope.launch {
                val adData =
                    createAdInfo(adViewRef.get()!!, null, null)
                AdDataReporter.reportResponseInfo(ad.responseInfo, adData)
                AdDataReporter.reportLoaded(ad, adData, adapterName)
                // The caller's callback comes from mediationParams.listenerRef; if that is not a
                // RewardedInterstitialAdLoadCallback, the cast yields null and the caller is not
                // told of the load.
                val callback = mediationParams.listenerRef as? RewardedInterstitialAdLoadCallback
                notifyResult(ad, adData, adapterName)
                // When isReadyFor returns true the coroutine ends here, skipping adListener, the
                // caller callback, paid-event wrapping and full-screen callback installation.
                if (isReadyFor(adResult, AdFormat.REWARDED_INTERSTITIAL)) return@launch
                adListener = adResult?.result
                adListener?.onAdLoaded(adResult?.source)
                // callback?.onAdLoaded runs before the ad's callback is read, so a full-screen
                // callback the caller sets there is saved in fullScreenCallback.
                // attachFullScreenCallback then replaces it on the ad with fullScreenListener,
                // which forwards to it.
                withContext(Dispatchers.Main) {
                    callback?.onAdLoaded(ad)
                    ad.attachPaidEventListener()
                    loadCleanup()
                    fullScreenCallback = ad.fullScreenContentCallback
                    attachFullScreenCallback()
                }
            }
        }

        override fun onAdFailedToLoad(loadAdError: LoadAdError) {
            super.onAdFailedToLoad(loadAdError)
            // Load failures go to mediationParams.listener, whereas successful loads use
            // listenerRef.
            val callback = mediationParams.listener as? RewardedInterstitialAdLoadCallback
            callback?.onAdFailedToLoad(loadAdError)
        }

        /**
         * Wraps the ad's paid-event listener through its getter and setter; kept in
         * paidEventListener so clearPaidEventListener can release it.
         */
        private fun RewardedInterstitialAd.attachPaidEventListener() {
            // The getter and setter lambdas let the wrapper read and replace the ad's
            // onPaidEventListener.
            paidEventListener = GoogleCustomPaidEventListener(
                { onPaidEventListener }, { onPaidEventListener = it },
                mediationCoroutineScope, eventManager
            )
        }
    }

    inner class FullScreenCallback : FullScreenContentCallback() {

        override fun onAdShowedFullScreenContent() {
            super.onAdShowedFullScreenContent()
            // Refresh is stopped once the ad covers the screen.
            refreshHandler.stopRefresh()
            adListener?.onAdShown(adViewRef.get()?.rewardedInterstitialAd)
            fullScreenCallback?.onAdShowedFullScreenContent()
            show()
        }

        override fun onAdDismissedFullScreenContent() {
            super.onAdDismissedFullScreenContent()
            adListener?.onAdClosed()
            // The dismiss cleanup runs inside eventManager.waitForEvents; reset and resetAd run
            // there, while the forwarded dismiss and hide are posted through runOnMain.
            eventManager.waitForEvents {
                reset()
                runOnMain {
                    fullScreenCallback?.onAdDismissedFullScreenContent()
                    hide()
                }
                resetAd()
            }
        }

        override fun onAdImpression() {
            super.onAdImpression()
            fullScreenCallback?.onAdImpression()
        }

        override fun onAdClicked() {
            super.onAdClicked()
            adListener?.onAdClicked()
            fullScreenCallback?.onAdClicked()
        }

        override fun onAdFailedToShowFullScreenContent(adError: AdError) {
            super.onAdFailedToShowFullScreenContent(adError)
            fullScreenCallback?.onAdFailedToShowFullScreenContent(adError)
            // The ad is detached from the view before dismiss, so a later attachFullScreenCallback
            // finds no ad to install on.
            resetAd()
            dismiss()
        }

        private fun resetAd() {
            // The ad's callback is cleared before the view drops the ad, so no further events
            // reach this listener.
            adViewRef.get()?.rewardedInterstitialAd?.fullScreenContentCallback =
                null
            adViewRef.get()?.setRewardedInterstitialAd(null)
        }
    }

    /**
     * Returns the same AdLoadListener instance on every call, which getAdLoadCallback also hands
     * out.
     */
    override fun getLoadCallback(): RewardedInterstitialAdLoadCallback {
        return loadCallback
    }
}
