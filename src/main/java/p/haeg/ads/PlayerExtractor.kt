/*
 * Looks inside a given object for an instance of a requested class, such as a player or a view,
 * and reports the result through a callback. extract launches a job on playerParams.coroutineScope
 * that tries once. A non-null result goes to the callback on callbackDispatcher. Otherwise a
 * DynamicPoller repeats the attempt when pollingParams is set, or the callback receives null. Each
 * attempt searches the view hierarchy first when that applies, then falls back to AdReflection.
 * extractionJob and poller refer only to the latest call, so cancelExtraction stops only that one.
 */
package p.haeg.ads

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.util.concurrent.CancellationException

internal abstract class PlayerExtractor(val playerParams: PlayerParams) : PlayerBase(playerParams) {
    private var extractionJob: Job? = null
    private var poller: DynamicPoller<*>? = null

    /**
     * The ensureActive checks around the extraction stop a job cancelled mid-attempt from
     * reporting or starting to poll.
     */
    fun <T> extract(extract: Class<T>, fromObject: Any, callback: (T?) -> Unit) {
        extractionJob = playerParams.coroutineScope.launch {
            ensureActive()
            val extractedData = extractFromObject(extract, fromObject)
            ensureActive()
            notifyIfNotNull(extractedData, extract)
            if (!invokeCallbackIfNotNull(extractedData, callback)) {
                // Nothing found yet: poll when polling is configured, otherwise report null
                playerParams.pollingParams?.let {
                    startPolling(this, it, extract, fromObject, callback)
                } ?: invokeCallback(null, callback)
            }
        }
    }

    /**
     * Returns true only when a result was delivered, which tells extract whether to fall back to
     * polling or null.
     */
    private suspend fun <T> invokeCallbackIfNotNull(result: T?, callback: (T?) -> Unit): Boolean {
        if (result != null) {
            invokeCallback(result, callback)
            return true
        }
        return false
    }

    private suspend fun <T> invokeCallback(result: T?, callback: (T?) -> Unit) {
        // ensureActive runs after the dispatcher switch, so a cancellation during the switch
        // suppresses the callback.
        withContext(playerParams.callbackDispatcher) {
            ensureActive()
            callback(result)
        }
    }

    private fun <T> notifyIfNotNull(result: T?, type: Class<T>) {
        result?.let {

        }
    }

    private fun <T> startPolling(
        scope: CoroutineScope,
        pollingParams: PollingParams,
        extract: Class<T>,
        fromObject: Any,
        callback: (T?) -> Unit
    ) {
        scope.ensureActive()
        // Each poll tick re-runs the extraction. If the launching scope is no longer active, the
        // poller is stopped and ensureActive throws a CancellationException. The result lambda
        // calls callback directly, without switching to callbackDispatcher.
        poller = DynamicPoller.start(pollingParams, {
            if (!scope.isActive) {
                poller?.stop()
            }
            scope.ensureActive()
            extractFromObject(extract, fromObject)
        }, {
            scope.ensureActive()
            callback(it)
        })
    }

    /**
     * Exceptions are logged and turned into null, so a failed attempt counts as "not found" and
     * can lead to polling.
     */
    private fun <T> extractFromObject(type: Class<T>, fromObject: Any): T? {
        return try {
            if (canExtractView(type, fromObject))
                // For example, type FrameLayout with an Activity searches views by the name
                // "android.widget.FrameLayout". If none is found, reflection is tried. A type that
                // is not a ViewGroup goes straight to reflection.
                findView(type, fromObject) as T? ?: extractPlayer(type, fromObject)
            else
                extractPlayer(type, fromObject)
        } catch (e: Exception) {
            SdkLogger.logException(e)
            null
        }
    }

    private fun <T> extractPlayer(type: Class<T>, fromObject: Any): T? {
        // The lookup is keyed by playerParams.reflectionId and uses the md value of the current
        // player config.
        return AdReflection.extractObject(playerParams.reflectionId, type, fromObject, playerConfig().md)
    }

    private fun <T> findView(type: Class<T>, fromObject: Any): View? {
        return try {
            if (fromObject is Activity)
                // Views are matched by the fully qualified class name. A source that is not a
                // ViewGroup becomes null through the as? cast.
                ViewFinder.findViewByClassNames(fromObject, arrayOf(type.name))
            else ViewFinder.findViewByClassNames(fromObject as? ViewGroup, arrayOf(type.name))
        } catch (e: Throwable) {
            // The CancellationException is rethrown so that cancelling the job is not swallowed as
            // a failed lookup.
            if (e is CancellationException) throw e
            SdkLogger.logException(e)
            null
        }
    }

    private fun <T> canExtractView(type: Class<T>, fromObject: Any): Boolean {
        return ViewGroup::class.java.isAssignableFrom(type) && (fromObject is Activity || fromObject is ViewGroup)
    }

    /**
     * Nulling both fields means a later extract starts from a clean state.
     */
    fun cancelExtraction() {
        poller?.stop()
        poller = null
        extractionJob?.cancel()
        extractionJob = null
    }
}
