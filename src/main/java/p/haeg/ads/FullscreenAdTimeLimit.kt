/*
 * Enforces a publisher time limit on a fullscreen ad and records a result for the ad format once
 * the ad's screen stops and the ad closes. The handlers that fillEventsData registers drive it.
 * Showing an activity or dialog starts a coroutine timer. A change to a matching foreground
 * activity restarts it, and a matching stop cancels it while keeping the time already waited.
 * Close and block events tear everything down through releaseResources. A combine of displayEvent
 * and closedEvent writes into AdCacheRegistry only after the listener has reported the ad activity
 * found, and create must succeed first because it builds the AdWatcher consulted at expiry.
 */
package p.haeg.ads

import android.app.Activity
import android.app.Dialog
import com.mibefen.sdk.engine.AdBlockReason
import com.mibefen.sdk.engine.AdSdk
import com.mibefen.sdk.engine.adformat.AdFormat
import com.mibefen.sdk.engine.lifecycle.ForegroundActivityManager
import java.lang.ref.WeakReference
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.yield

/**
 * Base action that subclasses complete by supplying performAction, which runs when the publisher
 * timeout elapses without an active AdWatcher.
 */
internal abstract class FullscreenAdTimeLimit(
    private var eventBus: EventBus?,
    val coroutineScope: CoroutineScope,
    val mediation: AdSdk,
    val adNetwork: AdSdk,
    private val adFormat: AdFormat,
    private val classNameList: List<String>,
    private var onDoneCallback: (() -> Unit)?
) : AbstractAdAction() {
    /**
     * Built in create; if it is still active when the timer expires, it receives the timeout
     * instead of performAction running.
     */
    private var adWatcher: AdWatcher? = null

    /** PublisherTimeout */
    @Volatile
    var publisherTimeoutSeconds: Long = 0
    /**
     * Held weakly so the ad activity can be collected; set on display and replaced when a matching
     * activity comes to the foreground.
     */
    private var foregroundActivity: WeakReference<Activity>? = null

    /**
     * Set only when a non-null dialog is displayed, and passed to the force-close timer, which may
     * receive null.
     */
    private var dialogRef: WeakReference<Dialog>? = null

    /**
     * At most one timer runs; startTimeLimit cancels the previous job before launching a new one.
     */
    private var timeLimitJob: Job? = null

    private var foregroundStoppedJob: Job? = null
    private var adClosedJob: Job? = null

    private var adDisplayJob: Job? = null

    /**
     * Keeps the sum of time already spent waiting by earlier, cancelled runs of the ad timer
     */
    private var pausedTimeDurationMillis = AtomicLong(0)

    private var forceCloseTimer: ForceCloseTimer? = null

    /**
     * Becomes true only through listener.onActivityFound, which ForceCloseTimer receives; until
     * then the combined collector ignores emissions.
     */
    private val activityFound = AtomicBoolean(false)

    /**
     * Neither flow has replay, so an emit made while no collector from onAdDisplayActivity is
     * subscribed is dropped.
     */
    private val displayEvent = MutableSharedFlow<Boolean>()
    private val closedEvent = MutableSharedFlow<Boolean>()

    var config = AhConfig.getBlockListConfig()
        private set

    /**
     * Passed to ForceCloseTimer so that timer's lookup outcome either clears the foreground
     * subscriptions here or sends a crash report.
     */
    private val listener = object : ActivityLookupListener {
        override fun onActivityFound(activity: WeakReference<Activity>) {
            resetForegroundListeners()
            activityFound.set(true)
        }

        override fun onActivityNotFound() {
            CrashSender.report(
                ErrorType.TL_ACTIVITY_NOT_FOUND,
                createFailureMsg("Can not extract Ad Activity")
            )
        }

        override fun onActivityMismatch(
            mainInfo: String,
            extractedActivityClassName: String
        ) {
            CrashSender.report(
                ErrorType.TL_ACTIVITY_NOT_FOUND,
                createFailureMsg("$mainInfo [$extractedActivityClassName]")
            )
        }

        // The TotalDuration entry reports pausedTimeDurationMillis, meaning milliseconds banked
        // from cancelled timer runs, not the full display time.
        private fun createFailureMsg(mainInfo: String): String {
            return StringBuilder()
                .append(mainInfo)
                .append("\nForeground Activity: ")
                .append(ForegroundActivityManager.getCurrentActivity()?.javaClass?.name)
                .append("\nExpected Activities[")
                .append(classNameList.joinToString(","))
                .append("]")
                .append("\nMediation [")
                .append(mediation)
                .append("]\nAdNetwork [")
                .append(adNetwork)
                .append("]\nAdFormat [")
                .append(adFormat)
                .append("]\nPublisherTimeout [")
                .append(publisherTimeoutSeconds)
                .append("]\nTotalDuration [")
                .append(pausedTimeDurationMillis.get())
                .append("]")
                .toString()
        }
    }

    private fun unregisterForegroundChangedListener() {
        AdSdkSettings.eventBus().unregister(
            AdTask.APP_ON_FOREGROUND_ACTIVITY_CHANGED,
            this::onForegroundActivityChanged
        )
    }

    private fun unregisterForegroundStoppedListener() {
        AdSdkSettings.eventBus().unregister(
            AdTask.APP_ON_FOREGROUND_ACTIVITY_STOPPED,
            this::onForegroundActivityStopped
        )
    }

    /**
     * Called from both onActivityFound and releaseResources, so after either one neither
     * foreground event reaches this action.
     */
    private fun resetForegroundListeners() {
        unregisterForegroundStoppedListener()
        unregisterForegroundChangedListener()
    }

    private fun startTimeLimit() {
        // A timeout of zero or less disables the limit; releaseResources sets it to zero so that
        // later display events cannot restart the timer.
        if (publisherTimeoutSeconds <= 0) return
        cancelTimeLimitJob()
        timeLimitJob = coroutineScope.launch {
            delayWithCancellationTracking()
            if (isActive) {
                // When the watcher is active, the timeout is handed to it and performAction is
                // skipped, yet the job still completes normally.
                if (adWatcher?.isActive() == true) {
                    adWatcher?.setTimeout(publisherTimeoutSeconds)
                    return@launch
                }
                performAction()
            }
        }
        // Runs on normal completion (throwable null) and on any cancellation except
        // ForceCloseCancellation, including a cause-less cancel from a restart or from
        // releaseResources, and then calls finish().
        timeLimitJob?.invokeOnCompletion { throwable ->
            if (throwable !is ForceCloseCancellation)
                finish()
        }
    }

    /**
     * Any block reason releases everything, because stop() delegates to releaseResources.
     */
    open fun onAdBlocked(vararg reasons: AdBlockReason?) {
        stop()
    }

    open fun onAdClosed(data: Any?) {
        adClosedJob?.cancel()
        // The close signal is emitted in its own coroutine because emit() suspends and this
        // callback is not a suspend function. The action is stopped only after the emit, and after
        // one yield so combine's collector can record the result before stop() cancels it.
        adClosedJob = coroutineScope.launch {
            closedEvent.emit(true)
            yield()
            stop()
            finish()
        }
    }

    open fun onAdDisplayActivity(activity: Activity?) {
        foregroundActivity = WeakReference(
            activity ?: ForegroundActivityManager.getCurrentActivity()
        )
        adDisplayJob?.cancel()
        adDisplayJob = coroutineScope.launch {
            // combine emits only after both flows have emitted at least once, then again on each
            // new value, pairing the latest from each.
            combine(
                displayEvent,
                closedEvent
            ) { displayed, closed -> Pair(displayed, closed) }.collect {
                // Emissions before the activity is found are skipped, not stored; because combine
                // keeps the latest values, a later emission is checked again.
                if (!activityFound.get()) return@collect
                val result =
                    if (it.first && it.second) TimeLimitResult.SUCCESS_TIME_LIMIT else TimeLimitResult.FAILURE_TIME_LIMIT
                AdCacheRegistry.getFailedAds().put(adFormat, result)
            }
        }
        AdSdkSettings.eventBus().register(
            AdTask.APP_ON_FOREGROUND_ACTIVITY_STOPPED,
            this::onForegroundActivityStopped
        )
        foregroundActivity?.get()?.let {
            // A mismatch report is sent when isActivityExcluded returns false for the displayed
            // activity against classNameList.
            if (!ForegroundActivityManager.isActivityExcluded(it, classNameList)) {
                logDifferentActivity(it.javaClass.name)
            }
        }
        AdSdkSettings.eventBus().register(
            AdTask.APP_ON_FOREGROUND_ACTIVITY_CHANGED,
            this::onForegroundActivityChanged
        )

        startTimeLimit()
    }

    private fun logDifferentActivity(
        extractedActivityClassName: String,
    ) {
        listener.onActivityMismatch(
            "Different Activity for Lifecycle", extractedActivityClassName
        )
    }

    /**
     * Starting the timer does not need a dialog; a null dialog keeps any earlier dialogRef.
     */
    open fun onAdDisplayDialog(dialog: Dialog?) {
        dialog?.let { dialogRef = WeakReference(it) }

        startTimeLimit()
    }

    private fun onForegroundActivityChanged(activity: WeakReference<Activity>?) {
        activity?.get()?.let {
            // Only a matching activity replaces the stored reference and restarts the timer, which
            // resumes from the banked time.
            if (ForegroundActivityManager.isActivityExcluded(it, classNameList)) {
                foregroundActivity = WeakReference(it)
                startTimeLimit()
            }
        }
    }

    private fun onForegroundActivityStopped(activity: WeakReference<Activity>?) {
        activity?.get()?.let {
            if (ForegroundActivityManager.isActivityExcluded(it, classNameList)) {
                // The ForceCloseCancellation cause keeps the completion handler from calling
                // finish(), while the delay still adds the time spent to the banked total.
                cancelTimeLimitJob(cancellation = ForceCloseCancellation())
                foregroundStoppedJob?.cancel()
                // emit suspends, so it runs in its own job; cancelling the previous job keeps at
                // most one pending display emission.
                foregroundStoppedJob = coroutineScope.launch {
                    displayEvent.emit(true)
                }
            }
        }
    }

    /**
     * Delays for the publisher timeout minus the time already counted.
     * If the delay is cancelled, the time spent waiting is added to the counted total.
     */
    private suspend fun delayWithCancellationTracking() {
        val entryTimeMillis = System.currentTimeMillis()
        try {
            // For example, a 30 s timeout whose earlier run was cancelled after 12 000 ms now
            // waits 30 000 − 12 000 = 18 000 ms; if the banked time reaches the total, the
            // argument is zero or negative and delay returns at once.
            delay(TimeUnit.SECONDS.toMillis(publisherTimeoutSeconds) - pausedTimeDurationMillis.get())
        } catch (e: CancellationException) {
            pausedTimeDurationMillis = AtomicLong(pausedTimeDurationMillis.get() + System.currentTimeMillis() - entryTimeMillis)
            // Rethrowing keeps the coroutine cancelled, so the completion handler receives the
            // original cause.
            throw e
        }
    }

    private fun cancelTimeLimitJob(cancellation: CancellationException? = null) {
        timeLimitJob?.cancel(cancellation)
        timeLimitJob = null
    }

    open fun startForceCloseTimer() {
        // The timer is built once and reused, so later calls only start it again with the current
        // timeout and dialog.
        if (forceCloseTimer == null) forceCloseTimer = ForceCloseTimer(
            eventBus,
            coroutineScope,
            classNameList,
            AdTask.BEFORE_AD_FORCE_CLOSED_TIME_LIMIT,
            AdTask.ON_FULLSCREEN_AD_EXCEEDED_LIMIT_DURATION,
            listener,
            onDoneCallback
        )
        forceCloseTimer?.start(publisherTimeoutSeconds, dialogRef)
    }

    override fun create(onDoneCallback: () -> Unit): AbstractAdAction? {
        // The action is produced only when the validator allows this format and network and at
        // least one activity class name is given; otherwise null is returned and no watcher is
        // built.
        if (AdSdkSettings.validator().isAllowed(adFormat, adNetwork))
            if (classNameList.isNotEmpty()) {
                super.create(onDoneCallback)
                adWatcher = AdWatcher(eventBus, adFormat, mediation, adNetwork)
                return this
            }
        return null
    }

    /**
     * These four entries link the SDK's ad events to the handlers above, which hold all of this
     * class's state changes.
     */
    override fun fillEventsData() {
        eventsData.add(
            AdEventCallback(
                eventName = AdTask.ON_AD_ACTIVITY_DISPLAYED,
                callback = this::onAdDisplayActivity
            )
        )
        eventsData.add(
            AdEventCallback(
                eventName = AdTask.ON_AD_DIALOG_DISPLAYED,
                callback = this::onAdDisplayDialog
            )
        )
        eventsData.add(
            AdEventCallback(
                eventName = AdTask.ON_AD_CLOSED,
                callback = this::onAdClosed
            )
        )
        eventsData.add(
            AdEventCallback(
                eventName = AdTask.ON_AD_BLOCKED,
                callback = this::onAdBlocked
            )
        )
    }

    /**
     * Both arguments are ignored; preparing the action only starts the force-close timer.
     */
    override fun <T : Any?> prepareAction(arg: T?, param: ((T?) -> Unit)?) {
        startForceCloseTimer()
    }

    /**
     * Cancelling all running jobs and timers, clearing the held references
     * and finishing this action.
     */
    override fun releaseResources() {
        resetForegroundListeners()
        // Zeroing the timeout makes any later startTimeLimit call return before launching a job.
        publisherTimeoutSeconds = 0
        onDoneCallback = null
        foregroundActivity?.clear()
        dialogRef?.clear()
        // This cancel passes no cause, so a running timer's completion handler calls finish() in
        // addition to the call at the end.
        cancelTimeLimitJob()
        eventBus = null
        foregroundStoppedJob?.cancel()
        foregroundStoppedJob = null
        adClosedJob?.cancel()
        adClosedJob = null
        adDisplayJob?.cancel()
        adDisplayJob = null
        // The timer is released and dropped, so a later startForceCloseTimer call would build a
        // new one.
        forceCloseTimer?.release()
        forceCloseTimer = null
        adWatcher?.release()
        adWatcher = null
        finish()
    }

    /**
     * Stopping and releasing are the same here; onAdBlocked and onAdClosed both end through this
     * path.
     */
    override fun stop() {
        releaseResources()
    }
}
