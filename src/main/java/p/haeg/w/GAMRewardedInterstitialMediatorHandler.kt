/*
 * Wraps a Google Mobile Ads rewarded interstitial for the mediation layer. The load callback
 * stores the loaded ad in adRef and picks a network class name. On mediationCoroutineScope it
 * builds and reports ad info, then calls notifyLoaded. Unless canShowFormat stops it there, it
 * moves to the main thread to notify the publisher, install a paid-event holder and attach
 * fullScreenCallback. That full-screen callback relays each event to adListener and to
 * externalCallback. After a dismissal or a show failure, it detaches itself and clears the stored
 * ad.
 */
package p.haeg.w

import android.text.TextUtils
import com.mibefen.sdk.engine.AdSdk
import com.mibefen.sdk.engine.adformat.AdFormat
import com.mibefen.sdk.engine.mediators.gam.rewardedinterstitial.AHGAMRewardedInterstitialAd
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.rewardedinterstitial.RewardedInterstitialAd
import com.google.android.gms.ads.rewardedinterstitial.RewardedInterstitialAdLoadCallback
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal class GAMRewardedInterstitialMediatorHandler(
    mediationParams: MediationParams
) : AdController<AHGAMRewardedInterstitialAd>(mediationParams) {

    private val mediationParams = mediationParams
    /**
     * Holds the full-screen callback the ad carried before attachCallback replaced it; while
     * non-null, every full-screen event is also forwarded here.
     */
    var externalCallback: FullScreenContentCallback? = null
    private var paidEventHolder: GoogleCustomPaidEventListener? = null
    private val loadCallback = GamRewardedLoadCallback()
    private val fullScreenCallback = GamFullScreenCallback()

    override fun buildAdInfo(
        view: AHGAMRewardedInterstitialAd,
        adId: String?,
        value: Any?,
    ): AdData2 {
        val rewardedInterstitialAd = view.rewardedInterstitialAd
        adUnitId = rewardedInterstitialAd?.adUnitId
        // The !! throws if no ad is stored, after adUnitId has already been set to null on the
        // line above.
        return AdData2(AdSdk.GAM, rewardedInterstitialAd!!, AdFormat.REWARDED_INTERSTITIAL, rewardedInterstitialAd.adUnitId)
    }

    override fun attachCallback() {
        if (adListener != null) {
            // Skipped while adListener is null; in the load flow adListener is assigned just
            // before this is called.
            adRef.get()?.getRewardedInterstitialAd()?.setFullScreenContentCallback(fullScreenCallback)
        }
    }

    override fun getAdLoadCallback(): RewardedInterstitialAdLoadCallback {
        // Both getters return the same single loadCallback instance, so every load shares it.
        return getLoadCallbackForMediator()
    }

    override fun getLoadCallbackForMediator(): RewardedInterstitialAdLoadCallback {
        return loadCallback
    }

    fun releasePaidEventHolder() {
        if (paidEventHolder != null) {
            // Setting the field to null afterward makes a repeated call a no-op.
            paidEventHolder!!.release()
            paidEventHolder = null
        }
    }

    override fun destroy() {
        // Cleared before teardown, so full-screen events delivered after this are no longer
        // forwarded to the ad's earlier callback.
        externalCallback = null
        super.destroy()
        releasePaidEventHolder()
    }

    override fun onPrepare() {
    }

    override fun onCleanup() {
    }

    internal inner class GamFullScreenCallback : FullScreenContentCallback() {
        override fun onAdShowedFullScreenContent() {
            super.onAdShowedFullScreenContent()
            refreshHandler.notifyShown()
            adListener?.onAdShown(adRef.get()?.rewardedInterstitialAd)
            if (externalCallback != null) {
                externalCallback!!.onAdShowedFullScreenContent()
            }
            handleShown()
        }

        override fun onAdImpression() {
            super.onAdImpression()
            if (externalCallback != null) {
                externalCallback!!.onAdImpression()
            }
        }

        override fun onAdDismissedFullScreenContent() {
            super.onAdDismissedFullScreenContent()
            adListener?.onAdClosed()
            // The dismissal follow-up is wrapped in waitForEvents with an empty event list; the
            // external dismissal and handleDismissed go through runTask, and the ad's callbacks
            // are cleared after that task is scheduled.
            adContext.waitForEvents(arrayOf()) {
                resetPending()
                runTask {
                    if (externalCallback != null) {
                        externalCallback!!.onAdDismissedFullScreenContent()
                    }
                    handleDismissed()
                }
                clearAdCallbacks()
            }
        }

        override fun onAdFailedToShowFullScreenContent(adError: AdError) {
            super.onAdFailedToShowFullScreenContent(adError)
            if (externalCallback != null) {
                externalCallback!!.onAdFailedToShowFullScreenContent(adError)
            }

            // The ad is detached before handleShowFailed runs, so a failed ad is not kept for
            // another show.
            clearAdCallbacks()

            handleShowFailed()
        }

        override fun onAdClicked() {
            super.onAdClicked()
            if (externalCallback != null) {
                externalCallback!!.onAdClicked()
            }
        }

        private fun clearAdCallbacks() {
            // Must run before the next line, which drops the stored ad this call reads.
            adRef.get()?.rewardedInterstitialAd?.setFullScreenContentCallback(null)
            adRef.get()?.setRewardedInterstitialAd(null)
        }
    }

    internal inner class GamRewardedLoadCallback : RewardedInterstitialAdLoadCallback() {
        override fun onAdLoaded(ad: RewardedInterstitialAd) {
            super.onAdLoaded(ad)
            resetPending()
            adRef.get()?.setRewardedInterstitialAd(ad)
            // Use the class name of the first adapter that answered without an error
            var className: String? = null
            // Takes the first adapter with no error and a non-empty class name; for [A with an
            // error, B ok, C ok] it picks B, and with no match it falls back to the GAM name.
            for (adapterResponse in ad.responseInfo.adapterResponses) {
                if (adapterResponse.adError == null && !TextUtils.isEmpty(adapterResponse.adapterClassName)
                ) {
                    className = adapterResponse.adapterClassName
                    break
                }
            }
            val finalClassName = className ?: AdSdk.GAM.getName()

            mediationCoroutineScope.launch {
                // The !! throws if adRef was cleared before this coroutine ran.
                val adInfo = buildAdInfo(adRef.get()!!, null, null)

                ad.responseInfo.reportResponseInfo(adInfo)
                ad.reportAd(adInfo, finalClassName)

                val publisherCallback =
                    mediationParams.callback as? RewardedInterstitialAdLoadCallback
                notifyLoaded(
                    ad,
                    adInfo,
                    finalClassName
                )
                // When canShowFormat returns true, processing ends after notifyLoaded: no
                // listener, publisher callback, paid event or full-screen callback is set up.
                if (canShowFormat(adWrapper, AdFormat.REWARDED_INTERSTITIAL)) return@launch

                adListener = adWrapper?.result
                adListener?.onAdLoaded(adWrapper?.info)
                withContext(Dispatchers.Main) {
                    publisherCallback?.onAdLoaded(ad)
                    handleLoaded()
                    setupPaidEvent(ad)
                    // Read before attachCallback replaces it; reversed, this would capture
                    // fullScreenCallback itself and each forwarded event would call back into
                    // itself.
                    externalCallback = ad.fullScreenContentCallback
                    attachCallback()
                }
            }
        }

        override fun onAdFailedToLoad(loadAdError: LoadAdError) {
            // A load failure is only passed to the publisher callback; adListener is not told.
            super.onAdFailedToLoad(loadAdError)
            (mediationParams.callback as? RewardedInterstitialAdLoadCallback)?.onAdFailedToLoad(
                loadAdError
            )
        }

        private fun setupPaidEvent(rewardedInterstitialAd: RewardedInterstitialAd) {
            // The holder gets a getter and a setter for the ad's paid-event listener, so it can
            // read and replace that listener.
            paidEventHolder = GoogleCustomPaidEventListener(
                { rewardedInterstitialAd.onPaidEventListener },
                { listener -> rewardedInterstitialAd.setOnPaidEventListener(listener) },
                mediationCoroutineScope,
                adContext,
            )
        }
    }
}
