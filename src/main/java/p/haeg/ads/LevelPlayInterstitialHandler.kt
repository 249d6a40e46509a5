/*
 * Wraps a LevelPlay interstitial and sends each LevelPlay event through interstitialListener to
 * the internal adListener and the publisher's listener. Mediator config is read at construction
 * and again on each start. A load resets state and records the winner in WinnerTracker. A display
 * is reported directly only when a pendingAd exists and the winner matches; otherwise the winner
 * is looked up again in a coroutine before the display is reported. The shared adDisplayed flag is
 * set on display and cleared by onReset, and it gates both close handling and the forced close
 * used when an ad is blocked.
 */
package p.haeg.ads

import com.mibefen.sdk.engine.AdBlockReason
import com.mibefen.sdk.engine.AdSdk
import com.mibefen.sdk.engine.adformat.AdFormat
import com.ironsource.mediationsdk.sdk.InterstitialSmashListener
import com.unity3d.mediation.LevelPlayAdError
import com.unity3d.mediation.LevelPlayAdInfo
import com.unity3d.mediation.interstitial.LevelPlayInterstitialAd
import com.unity3d.mediation.interstitial.LevelPlayInterstitialAdListener
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Wraps a LevelPlay interstitial and relays each of its events to both the internal adListener and
 * the publisher's own listener (publisherListener).
 */
class LevelPlayInterstitialHandler(
    mediationParams: MediationParams,
) : AdController<LevelPlayInterstitialAd>(mediationParams) {

    /**
     * Refreshed by initMediator; its md values feed the two reflection helpers, with numeric
     * fallbacks when absent.
     */
    private var mediatorConfig: MediatorConfig? = null
    /**
     * Holds the winner lookup job started by removeOldAdNetworkAndCreateNew so destroy can cancel
     * it.
     */
    private var loadJob: Job? = null
    /**
     * True from handleAdDisplayed until the next onReset; onAdClosed drops closes while it is
     * false, and handleBlockReasons forces a close only while it is false.
     */
    private val adDisplayed = AtomicBoolean(false)
    /**
     * A null tracker counts as a winner match in onAdDisplayed.
     */
    private var winnerTracker: WinnerTracker? = null
    private val publisherListener: LevelPlayInterstitialAdListener?

    init {
        // Must run first, because ImpressionDataTracker and WinnerTracker are handed
        // mediatorConfig as it stands now and keep that value even after onStart refreshes it.
        initMediator()
        ImpressionDataTracker.start(mediatorConfig, mediationCoroutineScope, adContext)
        LevelPlayManager.registerAdFormat(AdFormat.INTERSTITIAL)
        winnerTracker = WinnerTracker(mediatorConfig, mediationCoroutineScope, ::processWinnerAdNetwork)
        publisherListener = mediationParams.listener as LevelPlayInterstitialAdListener
        // Runs last, after publisherListener and winnerTracker are assigned, since the listener
        // callbacks read both.
        setUpListeners()
    }

    override fun handleBlock(blockReasons: Array<out AdBlockReason>) {
        handleBlockReasons(blockReasons)
    }

    /**
     * Handles blocked ads with LevelPlay-specific close sequence.
     */
    fun handleBlockReasons(blockReasons: Array<out AdBlockReason>) {
        // Base handling always runs; the LevelPlay close sequence is forced only for an ad that
        // never reached display.
        super.handleBlock(blockReasons)
        if (!adDisplayed.get()) {
            // Returns false when the smash listener class is missing or no proxy could be built,
            // and only then is the reflective method call tried.
            if (!notifySmashListenerClosed()) {
                invokeDeclaredMethod()
            }
        }
    }

    override fun onStart() {
        super.onStart()
        initMediator()
        LevelPlayManager.registerAdFormat(AdFormat.INTERSTITIAL)
    }

    override fun onPrepare() {
    }

    override fun onReset() {
        super.onReset()
        // Clears the display flag so the next ad's close and block paths act as if nothing has
        // been shown yet.
        adDisplayed.set(false)
    }

    override fun onRelease() {
    }

    override fun destroy() {
        super.destroy()
        winnerTracker?.clear()
        winnerTracker = null
        // Cancels any winner lookup still running so it cannot report a display after teardown.
        loadJob?.cancel()
        loadJob = null
    }

    override fun createAdData(
        view: LevelPlayInterstitialAd,
        mediatorNetworkName: String?,
        placementInfo: Any?
    ): AdData2 {
        // Records the ad unit on the controller as a side effect of building the data.
        adUnitId = view.adUnitId
        return AdData2(
            sdk = AdSdk.LEVELPLAY,
            ad = view,
            adFormat = AdFormat.INTERSTITIAL,
            adUnitId = adUnitId
        )
    }

    fun initMediator() {
        mediatorConfig = AdManager.getInstance().getConfig(AdSdk.LEVELPLAY, AdFormat.INTERSTITIAL) as? MediatorConfig
    }

    override fun attachListener() {
    }

    /**
     * Tracks LevelPlay interstitial load/show events and forwards them to the publisher's listener.
     */
    private val interstitialListener = object :
        LevelPlayInterstitialAdListener {
        override fun onAdClicked(adInfo: LevelPlayAdInfo) {
            adListener?.onAdClicked()
            publisherListener?.onAdClicked(adInfo)
        }

        override fun onAdClosed(adInfo: LevelPlayAdInfo) {
            // A close with no recorded display is relayed to neither listener.
            if (!adDisplayed.get()) return
            adListener?.onAdClosed()
            // The publisher's close and finishClose wait until the context has seen these
            // close-related events, then run on the main dispatcher.
            adContext.waitForCloseEvents(
                arrayOf(
                    AdEvent2.ON_FULLSCREEN_AD_EXCEEDED_LIMIT_DURATION,
                    AdEvent2.ON_FULLSCREEN_AD_EXCEEDED_CLICK_THRESHOLD,
                    AdEvent2.ON_AD_BLOCKED,
                    AdEvent2.ON_AD_CLOSED
                )
            ) {
                mediationCoroutineScope.launch(Dispatchers.Main) {
                    publisherListener?.onAdClosed(adInfo)
                    finishClose()
                }
            }
        }

        override fun onAdDisplayFailed(error: LevelPlayAdError, adInfo: LevelPlayAdInfo) {
            // While the ad still counts as loaded, the failure is not passed on and state is kept.
            if (isLoadedAd()) return
            publisherListener?.onAdDisplayFailed(error, adInfo)
            clearAdState()
        }

        override fun onAdDisplayed(adInfo: LevelPlayAdInfo) {
            // Only track onAdDisplayed if we have a pendingAd and the winner matches
            if (pendingAd != null &&
                (winnerTracker == null || winnerTracker!!.matchesWinner(adInfo))) {
                handleAdDisplayed(adInfo)
            } else {
                // With no pendingAd, or with a different winner, the winner is resolved again
                // before the display is reported.
                removeOldAdNetworkAndCreateNew(adInfo)
            }
        }

        override fun onAdInfoChanged(adInfo: LevelPlayAdInfo) {
            // The order is: drop the old tracking, reset the display flag, track the new info,
            // then tell the publisher.
            winnerTracker?.clear()
            onReset()
            winnerTracker?.trackInfoChange(adInfo)
            publisherListener?.onAdInfoChanged(adInfo)
        }

        override fun onAdLoadFailed(error: LevelPlayAdError) {
            publisherListener?.onAdLoadFailed(error)
        }

        override fun onAdLoaded(adInfo: LevelPlayAdInfo) {
            // Resets first so a display flag from an earlier show does not carry into the new
            // load.
            onReset()
            winnerTracker?.trackLoad(adReference?.get(), adInfo)
            handleAdLoaded(adInfo)
        }
    }

    override fun getAdListener(): LevelPlayInterstitialAdListener = getInterstitialListener()

    override fun getInterstitialListener(): LevelPlayInterstitialAdListener = interstitialListener

    /**
     * Handles the ad loaded event for LevelPlay interstitial ads.
     */
    private fun handleAdLoaded(adInfo: LevelPlayAdInfo) {
        publisherListener?.onAdLoaded(adInfo)
        onAdLoadedInternal()
    }

    /**
     * Handles the ad displayed event for LevelPlay interstitial ads.
     */
    private fun handleAdDisplayed(adInfo: LevelPlayAdInfo) {
        // Set before any listener runs, so close and block handling already treat the ad as shown.
        adDisplayed.set(true)
        statsTracker?.onAdShown()
        adListener?.onAdDisplayed(adReference?.get())
        publisherListener?.onAdDisplayed(adInfo)
        onAdDisplayedInternal()
    }

    /**
     * Re-resolves the winner network for the displayed ad, then reports the display on the main thread.
     */
    private fun removeOldAdNetworkAndCreateNew(adInfo: LevelPlayAdInfo) {
        try {
            winnerTracker?.clear()
            onReset()
            // isActive is read when the body starts, so a job cancelled before then makes
            // processWinnerAdNetwork return at once.
            val job = mediationCoroutineScope.launch {
                processWinnerAdNetwork(adInfo, isActive)
            }
            // The completion handler runs however the job ends, so the display report does not
            // depend on the lookup succeeding.
            job.invokeOnCompletion {
                mediationCoroutineScope.launch(Dispatchers.Main) {
                    handleAdDisplayed(adInfo)
                }
            }
            loadJob = job
        } catch (e: Exception) {
            ExceptionLogger.log(e)
            // If launching throws, only the publisher hears of the display; flag, stats and
            // adListener are skipped.
            publisherListener?.onAdDisplayed(adInfo)
        }
    }

    /**
     * Determines the actual network SDK that served the ad, for mediated ads.
     * For LevelPlay, this is derived from the ad info's adNetwork property.
     */
    private suspend fun processWinnerAdNetwork(
        adInfo: LevelPlayAdInfo,
        alive: Boolean
    ) {
        if (!alive) return
        val mediatorNetworkName = adInfo.adNetwork
        // The network name and placement arguments are ignored by createAdData; instanceId and
        // winnerInfo come from adInfo.
        val adData = adReference?.get()?.let {
            createAdData(it, null, null)?.apply {
                instanceId = adInfo.instanceId
                winnerInfo = LevelPlayManager.toWinnerInfoWrapper(adInfo)
            }
        }
        setAdData(adReference?.get(), adData, mediatorNetworkName)
        // Unless skipped, adListener is replaced by the pending result before the load is
        // announced to it.
        if (!shouldSkipLoadNotification(pendingAd, AdFormat.INTERSTITIAL)) {
            adListener = pendingAd?.result
            adListener?.onAdLoaded(pendingAd?.loadedAd)
        }
    }

    fun notifySmashListenerClosed(): Boolean {
        // Checks by name first so the proxy is built only when the class is present.
        if (!ClassAvailability.isClassAvailable("com.ironsource.mediationsdk.sdk.InterstitialSmashListener")) return false
        val proxy = AdReflection.createProxy(
            ObjectRefId.LEVELPLAY_INTERSTITIAL_SMASH_LISTENER_CLASS_NAME,
            InterstitialSmashListener::class.java,
            adReference?.get(),
            mediatorConfig?.networkDetails?.md
                ?: 7
        )
        if (proxy != null) {
            // A built proxy is told the ad closed, and returning true stops the fallback in
            // handleBlockReasons.
            proxy.onInterstitialAdClosed()
            return true
        }
        return false
    }

    /**
     * Invokes the method named by LevelPlayManager on the ad's mediation instance.
     */
    fun invokeDeclaredMethod() {
        SafeRunner.run {
            AdReflection.createAdInfo(
                ObjectRefId.LEVELPLAY_INFO,
                LevelPlayAdInfo::class.java,
                adReference?.get(),
                mediatorConfig?.details?.md
                    ?: 3
            )?.value?.let { mediationAdInstance ->
                mediationAdInstance.javaClass.getDeclaredMethod(
                    LevelPlayManager.mediationMethodName()
                ).apply {
                    // Makes a non-public method callable before invoking it on the same instance.
                    isAccessible = true
                    invoke(mediationAdInstance)
                }
            }
        }
    }
}
