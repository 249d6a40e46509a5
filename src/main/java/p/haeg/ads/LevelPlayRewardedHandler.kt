/*
 * Sits between a LevelPlay rewarded ad and the publisher's listener. The inner listener gets each
 * LevelPlay callback, updates this controller's state and forwards the event to the publisher
 * listener taken at construction. Every load or info change resets state, cancels the previous
 * load job and starts a coroutine that wraps the ad in AdData and records it as the winner for its
 * network. Two atomic flags gate rewards, closes and block handling.
 */
package p.haeg.ads

import com.mibefen.sdk.engine.AdBlockReason
import com.mibefen.sdk.engine.AdSdk
import com.mibefen.sdk.engine.adformat.AdFormat
import com.unity3d.mediation.LevelPlayAdError
import com.unity3d.mediation.LevelPlayAdInfo
import com.unity3d.mediation.rewarded.LevelPlayReward
import com.unity3d.mediation.rewarded.LevelPlayRewardedAd
import com.unity3d.mediation.rewarded.LevelPlayRewardedAdListener
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import java.lang.ref.WeakReference
import java.util.concurrent.atomic.AtomicBoolean

class LevelPlayRewardedHandler(
    mediationParams: MediationParams
) : AdController<LevelPlayRewardedAd>(mediationParams) {

    /**
     * Cleared by loadAd and resetState, so a second reward callback for the same load is ignored.
     */
    private val rewardGranted = AtomicBoolean(false)
    /**
     * Set only in onAdDisplayedInternal; before that, closes are dropped and blocks trigger
     * scheduleRetryAdInfo.
     */
    private val adDisplayed = AtomicBoolean(false)

    /**
     * resetState clears this, so callers store the new info after resetting.
     */
    private var currentAdInfo: LevelPlayAdInfo? = null
    private var publisherListener: LevelPlayRewardedAdListener? = null
    private var loadJob: Job? = null
    private var mediationConfig: MediatorConfig? = null

    init {
        loadMediationConfig()
        // Must follow loadMediationConfig, because the tracker is handed the config that call
        // sets.
        ImpressionDataTracker.start(mediationConfig, mediationCoroutineScope, adContext)
        LevelPlayAdHelper.instance.prepare(AdFormat.REWARDED)
        // The unsafe cast throws when the params' listener is null or of another type, so
        // construction fails.
        publisherListener = mediationParams.listener as LevelPlayRewardedAdListener
        onInitialized()
    }

    private val rewardedListener = RewardedListener()

    override fun onInit() {
        super.onInit()
        loadMediationConfig()
        LevelPlayAdHelper.instance.prepare(AdFormat.REWARDED)
    }

    /**
     * Cancels the pending load before the base reset, so that job stops at its next ensureActive
     * check instead of recording a stale winner.
     */
    override fun resetState() {
        cancelLoadJob()
        super.resetState()
        rewardGranted.set(false)
        adDisplayed.set(false)
        currentAdInfo = null
    }

    override fun onPause() {}
    override fun onResume() {}

    private fun cancelLoadJob() {
        loadJob?.cancel()
        loadJob = null
    }

    /**
     * The controller is given the wrapper listener, which forwards to the publisher's listener
     * itself.
     */
    override fun getPublisherListener(): LevelPlayRewardedAdListener? = getRewardedListener()

    override fun getRewardedListener(): LevelPlayRewardedAdListener = rewardedListener

    override fun onCleanup() {
        super.onCleanup()
        cancelLoadJob()
    }

    override fun onDestroy() {}

    override fun onAdBlocked(reasons: Array<out AdBlockReason>) {
        super.onAdBlocked(reasons)
        if (adDisplayed.get()) return
        scheduleRetryAdInfo()
    }

    /**
     * Finds a LevelPlayAdInfo reachable from the current ad, passing the config's md value or 3
     * when config or details are missing. It then invokes the no-argument method named by
     * blockMethodName, made accessible first.
     */
    private fun scheduleRetryAdInfo() {
        JsonUtils.runCatchingSafe {
            val result = AdReflection.findObject(
                AdObjectKey.LEVELPLAY_INFO,
                LevelPlayAdInfo::class.java,
                adRef.get(),
                mediationConfig?.adNetworksDetails()?.md ?: 3
            )
            result?.target()?.run {
                // getDeclaredMethod sees only methods declared on the found object's own class,
                // not inherited ones.
                val blockMethod = this::class.java.getDeclaredMethod(LevelPlayAdHelper.instance.blockMethodName())
                blockMethod.isAccessible = true
                blockMethod.invoke(this)
            }
        }
    }

    private inner class RewardedListener : LevelPlayRewardedAdListener {
        /**
         * Example: if network A was loaded and network B is displayed, or no holder exists, the ad
         * is reloaded first; if A is displayed, display is reported at once.
         */
        override fun onAdDisplayed(adInfo: LevelPlayAdInfo) {
            if (adHolder == null || !isSameAdNetwork(adInfo)) {
                removeOldAdNetworkAndCreateNew(adInfo)
            } else {
                onAdDisplayedInternal(adInfo)
            }
        }

        override fun onAdInfoChanged(adInfo: LevelPlayAdInfo) {
            // resetState must come first, since it would wipe the info stored here.
            resetState()
            currentAdInfo = adInfo
            loadAd(adInfo)
            publisherListener?.onAdInfoChanged(adInfo)
        }

        override fun onAdLoaded(adInfo: LevelPlayAdInfo) {
            resetState()
            currentAdInfo = adInfo
            loadAd(adInfo)
            onAdLoadedInternal(adInfo)
        }

        override fun onAdLoadFailed(error: LevelPlayAdError) {
            publisherListener?.onAdLoadFailed(error)
        }

        override fun onAdClicked(adInfo: LevelPlayAdInfo) {
            adListener?.onAdClicked()
            publisherListener?.onAdClicked(adInfo)
        }

        override fun onAdDisplayFailed(error: LevelPlayAdError, adInfo: LevelPlayAdInfo) {
            // Ignored once the controller reports a finished state.
            if (isFinishedState()) return
            publisherListener?.onAdDisplayFailed(error, adInfo)
            cleanupDisplayFailure()
        }

        override fun onAdClosed(adInfo: LevelPlayAdInfo) {
            if (!adDisplayed.get()) return
            adListener?.onAdClosed()
            // The publisher's close and the cleanup run only from the block handed to
            // waitForEvents with these four tasks, posted to the main dispatcher.
            adContext.waitForEvents(
                AdTask.ON_FULLSCREEN_AD_EXCEEDED_LIMIT_DURATION,
                AdTask.ON_FULLSCREEN_AD_EXCEEDED_CLICK_THRESHOLD,
                AdTask.ON_AD_BLOCKED,
                AdTask.ON_AD_CLOSED
            ) {
                mediationCoroutineScope.launch(Dispatchers.Main) {
                    publisherListener?.onAdClosed(adInfo)
                    onAdClosedCleanup()
                }
            }
        }

        override fun onAdRewarded(reward: LevelPlayReward, adInfo: LevelPlayAdInfo) {
            // Example: two reward callbacks for one load give the publisher one onAdRewarded.
            if (!isFinishedState() && !rewardGranted.get()) {
                rewardGranted.set(true)
                publisherListener?.onAdRewarded(reward, adInfo)
            }
        }

        /**
         * The impression wrapper is rebuilt only when an internal listener exists; the publisher
         * is notified in every case.
         */
        private fun onAdDisplayedInternal(adInfo: LevelPlayAdInfo) {
            adDisplayed.set(true)
            fullscreenMonitor?.start()
            if (adListener != null) {
                updateAdapterInfo()
                adListener?.onAdDisplayed(adRef.get())
            }
            publisherListener?.onAdDisplayed(adInfo)
            onDisplayedCleanup()
        }

        /**
         * invokeOnCompletion also fires on cancellation or failure, so display is reported then
         * too. If reloading throws, only the publisher hears of the display, and adDisplayed stays
         * false.
         */
        private fun removeOldAdNetworkAndCreateNew(adInfo: LevelPlayAdInfo) {
            try {
                resetState()
                loadAd(adInfo)?.invokeOnCompletion {
                    mediationCoroutineScope.launch(Dispatchers.Main) {
                        onAdDisplayedInternal(adInfo)
                    }
                }
            } catch (ex: Exception) {
                SdkLogger.log(ex)
                publisherListener?.onAdDisplayed(adInfo)
            }
        }

        private fun onAdLoadedInternal(adInfo: LevelPlayAdInfo) {
            publisherListener?.onAdLoaded(adInfo)
            onLoadedCleanup()
        }

        private fun updateAdapterInfo() {
            if (adListener == null || mediationConfig == null) return
            val adapterInfo = AdImpressionData(
                WeakReference(adHolder?.resolveSource()),
                adListener!!.adParams().adSdk(),
                adListener!!.adParams().adFormat(),
                mediationConfig!!,
                null
            )
            viewHolder = AdHelper.createAdWrapper(adapterInfo)
        }
    }

    /**
     * With no loaded info, the result is true only when the displayed network is null too.
     */
    private fun isSameAdNetwork(adInfoOnDisplay: LevelPlayAdInfo): Boolean {
        val adNetworkOnDisplay = adInfoOnDisplay.adNetwork
        val adNetworkLoaded = currentAdInfo?.adNetwork
        return adNetworkOnDisplay == adNetworkLoaded
    }

    /**
     * Returns loadJob, which is null if the launch never assigned it. Each ensureActive lets a job
     * cancelled by resetState stop before creating data, recording the winner or notifying.
     */
    private fun loadAd(adInfo: LevelPlayAdInfo): Job? {
        rewardGranted.set(false)
        JsonUtils.runCatchingSafe {
            loadJob = mediationCoroutineScope.launch {
                ensureActive()
                val network = adInfo.adNetwork
                val newAd = adRef.get()?.let {
                    createAdData(it, null, null)?.apply {
                        instanceId = adInfo.instanceId
                        this.adInfo = LevelPlayAdHelper.instance.toAdInfo(adInfo)
                    }
                }
                ensureActive()
                setWinner(adRef.get(), newAd, network)
                ensureActive()
                // Only a holder matching the rewarded format becomes the view holder and is
                // reported as loaded.
                if (matchesFormat(adHolder, AdFormat.REWARDED)) {
                    viewHolder = adHolder.result
                    adListener?.onAdLoaded(adHolder.resolveSource())
                }
            }
        }
        return loadJob
    }

    /**
     * Ignores adId and extra, and as a side effect stores the view's ad unit id in adUnitId.
     */
    override fun createAdData(view: LevelPlayRewardedAd, adId: String?, extra: Any?): AdData? {
        adUnitId = view.getAdUnitId()
        return AdData(AdSdk.LEVELPLAY, view, AdFormat.REWARDED, adUnitId)
    }

    /**
     * A null result makes updateAdapterInfo return early and makes scheduleRetryAdInfo fall back
     * to 3.
     */
    private fun loadMediationConfig() {
        mediationConfig = AdManager.getInstance().getConfig(AdSdk.LEVELPLAY, AdFormat.REWARDED) as? MediatorConfig
    }
}
