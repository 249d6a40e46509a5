/*
 * Locates the Prebid InterstitialVideo behind an interstitial and reports it to the event manager
 * as player data ready, then as dialog displayed. extractAsync first searches the foreground
 * activity for at most one second; on a miss it moves to the main thread and runs
 * extractInterstitialVideo. That method walks known fields from the source object and, failing
 * that, runs a reflection search limited to 40 seconds. Each launched stage is kept in its own Job
 * field so cancel can stop whichever one is running.
 */
package p.haeg.ads

import android.os.Looper
import com.mibefen.sdk.engine.lifecycle.ForegroundActivityManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import org.prebid.mobile.api.rendering.InterstitialView
import org.prebid.mobile.api.rendering.PrebidMobileInterstitialControllerInterface
import org.prebid.mobile.rendering.views.interstitial.InterstitialVideo
import kotlin.time.Duration.Companion.seconds

class PrebidInterstitialVastExtractor(
    private val adNetworkParams: AdNetworkParams,
    private val listener: AdEventListener?,
) {

    private var extractJob: Job? = null
    private var alternativeJob: Job? = null
    private var reflectionJob: Job? = null

    /**
     * Bounds the foreground activity search; the longer timeout bounds only the reflection search.
     */
    private val pollDelay = 1.seconds
    private val timeout = 40.seconds

    /**
     * On a miss the result arrives later through a Main dispatcher job, so this call may return
     * before any event is sent.
     */
    fun extractInterstitialVideo(sourceObject: Any?) {
        val interstitialVideo = findInterstitialVideo(sourceObject)
        if (interstitialVideo != null) {
            notifyDialogReady(interstitialVideo)
        } else {
            extractDialogWithReflection(sourceObject) { dialog ->
                notifyDialogReady(dialog)
            }
        }
    }

    fun extractAsync(sourceObject: Any?) {
        // Without the Prebid InterstitialVideo class nothing is launched and no event is ever
        // sent.
        if (ClassUtils.isAvailable("org.prebid.mobile.rendering.views.interstitial.InterstitialVideo")) {
            extractJob =
                adNetworkParams.coroutineScope().launch {
                    // Look for the video in the foreground activity first
                    val interstitialVideo =
                        withTimeoutOrNull(pollDelay) {
                            // Falls back to a reflected activity when the foreground tracker has
                            // none.
                            val foregroundActivity =
                                ForegroundActivityManager.currentActivity
                                    ?: FieldAccessor.findActivity()

                            // The last argument falls back to 3 when no listener or search config
                            // supplies a value.
                            AdReflection.findInActivity(
                                InterstitialVideo::class.java,
                                foregroundActivity,
                                listener?.activitySearchConfig()?.getVastMD() ?: 3,
                            )
                        }

                    if (interstitialVideo != null) {
                        // Passing isActive means a job cancelled after the search emits no events.
                        notifyDialogReady(interstitialVideo) { isActive }
                    } else {
                        extractOnUiThread(sourceObject)
                    }
                }
        }
    }

    private fun extractOnUiThread(sourceObject: Any?) {
        // Already on the main thread the work runs at once; otherwise it is posted to Main and
        // tracked in alternativeJob.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            extractInterstitialVideo(sourceObject)
        } else {
            alternativeJob =
                adNetworkParams.coroutineScope().launch(Dispatchers.Main) {
                    // Stops here if cancel ran before the Main dispatch started.
                    ensureActive()
                    extractInterstitialVideo(sourceObject)
                }
        }
    }

    private fun notifyDialogReady(dialog: Any?, stateKeeper: () -> Boolean = { true }) {

        // The default state keeper always allows sending.
        if (!stateKeeper()) return

        // A null dialog, such as a timed-out reflection search, sends nothing.
        if (dialog != null) {
            adNetworkParams.eventManager().onEvent(AdEvent2.ON_AD_PLAYER_DATA_READY, dialog)
            adNetworkParams.eventManager().onEvent(AdEvent2.ON_AD_DIALOG_DISPLAYED, dialog)
        }
    }

    private fun extractDialogWithReflection(
        sourceObject: Any?,
        callback: (InterstitialVideo?) -> Unit,
    ) {
        reflectionJob =
            adNetworkParams.coroutineScope().launch(Dispatchers.Main) {
                // withTimeoutOrNull turns a search lasting past 40 seconds into null, which still
                // reaches the callback.
                val result =
                    withTimeoutOrNull(timeout) {
                        ensureActive()
                        AdReflection.find(
                            ObjectRefId.PREBID_INTERSTITIAL_VAST_DIALOG,
                            InterstitialVideo::class.java,
                            sourceObject,
                            listener?.reflectionSearchConfig()?.getVastMD(),
                        )
                    }
                // A cancelled job throws here, so the callback is skipped.
                ensureActive()
                callback(result)
            }
    }

    /**
     * Fields are nulled after cancelling, so repeated calls do nothing further.
     */
    fun cancel() {
        extractJob?.cancel()
        extractJob = null
        alternativeJob?.cancel()
        alternativeJob = null
        reflectionJob?.cancel()
        reflectionJob = null
    }

    // Walks interstitialController -> bidInterstitialView -> interstitialVideo
    private fun findInterstitialVideo(sourceObject: Any?): InterstitialVideo? {
        return JsonUtils.runCatchingSafe {
            if (ClassUtils.isAvailable("org.prebid.mobile.api.rendering.PrebidMobileInterstitialControllerInterface") &&
                ClassUtils.isAvailable("org.prebid.mobile.api.rendering.InterstitialView")
            ) {
                // A null at any step ends the chain with null.
                return@runCatchingSafe sourceObject
                    ?.let {
                        FieldAccessor.getFieldValue(
                            it,
                            "interstitialController",
                            PrebidMobileInterstitialControllerInterface::class.java,
                        )
                    }
                    ?.let {
                        FieldAccessor.getDeclaredFieldValue(
                            it,
                            "bidInterstitialView",
                            InterstitialView::class.java,
                        )
                    }
                    ?.let {
                        FieldAccessor.getDeclaredFieldValue(
                            it,
                            "interstitialVideo",
                            InterstitialVideo::class.java,
                        )
                    }
            }
            // Reached only when a required Prebid class is absent.
            null
        }
    }
}
