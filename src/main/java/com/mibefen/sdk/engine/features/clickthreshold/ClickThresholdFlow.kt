/*
 * Counts user clicks on a full-screen ad and, once enough clicks arrive after the ad has been on
 * screen long enough, launches the threshold action in the given coroutine scope. create decides
 * whether the flow applies at all, fillEventsData routes ad events to the private handlers, and
 * prepareAction binds a ClickThresholdManager to the settings item and the dialog reference.
 * Display and dialog events set the display start time that click handling measures against.
 * Closing or blocking the ad calls stop, which cancels any pending job, releases the manager and
 * finishes the flow.
 */
package com.mibefen.sdk.engine.features.clickthreshold

import android.app.Activity
import android.app.Dialog
import com.mibefen.sdk.engine.AdBlockReason
import com.mibefen.sdk.engine.AdSdk
import com.mibefen.sdk.engine.adformat.AdFormat
import com.mibefen.sdk.engine.lifecycle.ForegroundActivityManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import p.haeg.ads.AbstractAdAction
import p.haeg.ads.ActivityCallback
import p.haeg.ads.AdContext
import p.haeg.ads.AdEventCallback
import p.haeg.ads.AdTask
import p.haeg.ads.ClickThresholdManager
import p.haeg.ads.CrashSender
import p.haeg.ads.ErrorType
import p.haeg.ads.SdkConstants
import java.lang.ref.WeakReference
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong

internal class ClickThresholdFlow(
    private var adContext: AdContext?,
    private val coroutineScope: CoroutineScope,
    private val mediation: AdSdk,
    private val adNetwork: AdSdk,
    private val adFormat: AdFormat,
    private val classNameList: List<String>,
    private var doneCallback: (() -> Unit)?
) : AbstractAdAction() {

    /**
     * Stays null until a displayed or dialog event arrives; until then onAdClicked still counts
     * clicks but never launches the action.
     */
    private var displayedAt: AtomicLong? = null
    /**
     * Held weakly so this flow does not keep the dialog alive after it is dismissed.
     */
    private var dialogRef: WeakReference<Dialog>? = null
    private var thresholdManager: ClickThresholdManager<ClickThresholdData.ClickThresholdItem>? =
        null
    private var clickJob: Job? = null
    private var clickThresholdItem: ClickThresholdData.ClickThresholdItem? = null
    private var clickCount = AtomicInteger(0)

    /**
     * Given to the manager; a found activity finishes the flow, while a missing or mismatched one
     * is only reported with diagnostic context.
     */
    private val activityCallback = object : ActivityCallback {
        override fun onActivityFound(activity: WeakReference<Activity>) {
            finish()
        }

        override fun onActivityNotFound() {
            CrashSender.report(
                ErrorType.CT_ACTIVITY_NOT_FOUND,
                buildActivityInfo("Can not extract Ad Activity")
            )
        }

        override fun onActivityMismatch(
            mainInfo: String,
            extractedActivityClassName: String
        ) {
            CrashSender.report(
                ErrorType.CT_ACTIVITY_NOT_FOUND,
                buildActivityInfo("$mainInfo [${extractedActivityClassName}]")
            )
        }

        // Multi-line diagnostic text; the foreground activity prints as "null" when none is known,
        // and the click count is read at report time.
        private fun buildActivityInfo(
            info: String
        ) = buildString {
            append(info)
            append("\n")
            append("Foreground Activity: ")
            append(ForegroundActivityManager.instance.currentActivity?.javaClass?.name)
            append("\n")
            append("Expected Activities[")
            append(classNameList.joinToString(","))
            append("]")
            append("\n")
            append("Mediation [")
            append(mediation)
            append("]")
            append("\n")
            append("AdNetwork [")
            append(adNetwork)
            append("]")
            append("\n")
            append("AdFormat [")
            append(adFormat)
            append("]")
            append("\n")
            append("Number Of Clicks [")
            append(clickCount.get())
            append("]")
            append("\n")
        }
    }

    /**
     * The manager is created at most once per flow, but binding repeats on each call and happens
     * only when create has already stored an item.
     */
    private fun bindThreshold() {
        if (thresholdManager == null) {
            thresholdManager = ClickThresholdManager(
                adContext = adContext,
                coroutineScope = coroutineScope,
                activityNames = classNameList,
                onBlockedTask = AdTask.BEFORE_AD_FORCE_CLOSED_CLICK_THRESHOLD,
                onFullScreenAdExceedClickTask = AdTask.ON_FULLSCREEN_AD_EXCEEDED_CLICK_THRESHOLD,
                activityCallback = activityCallback,
                callback = doneCallback
            )
        }

        clickThresholdItem?.let { item ->
            thresholdManager?.bind(item, dialogRef)
        }
    }

    /**
     * Returns null when the flow does not apply, for example for a non-full-screen format, an
     * empty class list or settings that disallow this format and network.
     */
    override fun create(onDoneCallback: () -> Unit): AbstractAdAction? {
        if (adFormat.isFullScreenFormat() &&
            classNameList.isNotEmpty()
        ) {
            val constants = SdkConstants.instance
            return if (constants.clickThresholdSettings().canUse(adFormat, adNetwork)) {
                clickThresholdItem = constants.clickThresholdSettings().getItem(adFormat, adNetwork)
                // Even when canUse allows it, a missing item still disables the flow.
                if (clickThresholdItem == null) return null
                super<AbstractAdAction>.create(onDoneCallback)
            } else null
        }
        return null
    }

    override fun fillEventsData() {
        eventsData.apply {
            add(AdEventCallback(AdTask.ON_AD_CLICKED, ::onAdClicked))
            add(AdEventCallback(AdTask.ON_AD_BLOCKED, ::onAdBlocked))
            add(AdEventCallback(AdTask.ON_AD_CLOSED, ::onAdClosed))
            add(AdEventCallback(AdTask.ON_AD_DISPLAYED, ::onAdDisplayed))
            add(AdEventCallback(AdTask.ON_AD_DIALOG_DISPLAYED, ::onAdDisplayDialog))
        }
    }

    private fun onAdDisplayDialog(dialog: Dialog?) {
        dialog?.let {
            this.dialogRef = WeakReference(dialog)
            this.displayedAt = AtomicLong(System.currentTimeMillis())
        }
    }

    private fun onAdBlocked(reasons: Array<AdBlockReason>) {
        stop()
    }

    @Synchronized
    private fun onAdClicked(result: Any?) {
        // Clicks after the flow has finished are not counted.
        if (getFinished().get()) return

        // The count goes up before the time checks, so early clicks still add toward the
        // threshold. Suppose the item needs 3 clicks and 5 seconds, and clicks come at 2 s, 3 s
        // and 6 s. The third click passes the time check with a count of 3 and fires.
        val actualClickCount = clickCount.incrementAndGet()
        val clickThreshold = clickThresholdItem ?: return
        val displayedAt = displayedAt ?: return
        val displayedMillis = System.currentTimeMillis().minus(displayedAt.get())
        // Whole seconds are truncated, so 4.9 seconds counts as 4.
        val displayTimeInSeconds = TimeUnit.MILLISECONDS.toSeconds(displayedMillis)

        val constants = SdkConstants.instance
        val settingInfo =
            constants.clickThresholdSettings().getSettingInfo(adFormat)
        val skipLocalSettings = constants.clickThresholdSettings().isSkipped(adFormat)

        // When local settings are skipped, the SDK-wide floor is 0, and only the item's own values
        // apply.
        val sdkMinDisplayTime = if (skipLocalSettings) {
            0
        } else {
            settingInfo?.getMinDisplayTime() ?: 0
        }

        // The stricter of the item's and the SDK-wide limits applies
        val minDisplayTime =
            clickThreshold.getMinDisplayTime().coerceAtLeast(sdkMinDisplayTime)

        if (displayTimeInSeconds < minDisplayTime) return

        val sdkMinClicks = if (skipLocalSettings) {
            0
        } else {
            settingInfo?.getMinClicks() ?: 0
        }

        val requiredNumberOfClicks =
            clickThreshold.getNumberOfUserClicks().coerceAtLeast(sdkMinClicks)

        // Only the first click that reaches the threshold launches the action; later ones wait for
        // that job to finish the flow.
        if (actualClickCount >= requiredNumberOfClicks && clickJob == null) {
            clickThresholdItem?.setActualNumberOfClicks(actualClickCount)
            val job = coroutineScope.launch {
                if (isActive) performAction()
            }
            this.clickJob = job
            // Runs after normal completion and after cancellation alike, so the flow finishes
            // either way.
            job.invokeOnCompletion {
                finish()
            }
        }
    }

    /**
     * Closing ends tracking just like blocking does, even if the threshold was never reached.
     */
    private fun onAdClosed(result: Any?) {
        stop()
    }

    private fun onAdDisplayed(result: Any?) {
        // Each display event restarts the timer, overwriting any time set by a dialog event.
        displayedAt = AtomicLong(System.currentTimeMillis())
    }

    override fun <T> prepareAction(param: T?, onError: ((Throwable) -> Unit)?) {
        bindThreshold()
    }

    /**
     * The job is cancelled and the callback dropped before the manager is released, so a cancelled
     * action cannot report completion through doneCallback afterwards.
     */
    override fun releaseResources() {
        clickJob?.cancel()
        clickJob = null
        doneCallback = null
        thresholdManager?.release()
        thresholdManager = null
        finish()
    }

    override fun stop() {
        releaseResources()
    }
}
