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
    private var continuation: Job? = null
    private var job: DynamicPoller<*>? = null

    /**
     * Delivers the first non-null result on callbackDispatcher. If nothing is found, it polls when
     * pollingParams is set and otherwise delivers null.
     */
    fun <T> extract(extract: Class<T>, fromObject: Any, callback: (T?) -> Unit) {
        continuation = playerParams.coroutineScope.launch {
            ensureActive()
            val extractedData = extractFromObject(extract, fromObject)
            // Checked again after extraction so a job cancelled meanwhile delivers nothing.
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

    private suspend fun <T> invokeCallbackIfNotNull(o: T?, l: (T?) -> Unit): Boolean {
        if (o != null) {
            invokeCallback(o, l)
            return true
        }
        return false
    }

    private suspend fun <T> invokeCallback(o: T?, l: (T?) -> Unit) {
        withContext(playerParams.callbackDispatcher) {
            ensureActive()
            l(o)
        }
    }

    private fun <T> notifyIfNotNull(f: T?, c: Class<T>) {
        f?.let {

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
        job = DynamicPoller.start(pollingParams, {
            // The poller stops itself once the launching scope is cancelled, and ensureActive then
            // ends this attempt.
            if (!scope.isActive) {
                job?.stop()
            }
            scope.ensureActive()
            extractFromObject(extract, fromObject)
        }, {
            scope.ensureActive()
            // Polling results go to the callback without switching to callbackDispatcher.
            callback(it)
        })
    }

    private fun <T> extractFromObject(c: Class<T>, o: Any): T? {
        return try {
            if (canExtractView(c, o))
                // For ViewGroup types the view tree is searched first. Reflection is the fallback
                // when no matching view is found.
                findView(c, o) as T? ?: extractPlayer(c, o)
            else
                extractPlayer(c, o)
        } catch (e: Exception) {
            SdkLogger.logException(e)
            null
        }
    }

    private fun <T> extractPlayer(c: Class<T>, o: Any): T? {
        return AdReflection.extractObject(playerParams.reflectionId, c, o, playerConfig().md)
    }

    private fun <T> findView(c: Class<T>, o: Any): View? {
        return try {
            if (o is Activity)
                ViewFinder.findViewByClassNames(o, arrayOf(c.name))
            else ViewFinder.findViewByClassNames(o as? ViewGroup, arrayOf(c.name))
        } catch (e: Throwable) {
            // Cancellation is rethrown so it is not logged as an error.
            if (e is CancellationException) throw e
            SdkLogger.logException(e)
            null
        }
    }

    private fun <T> canExtractView(c: Class<T>, o: Any): Boolean {
        // For example, FrameLayout requested from an Activity uses the view search, while a
        // non-ViewGroup type always uses reflection.
        return ViewGroup::class.java.isAssignableFrom(c) && (o is Activity || o is ViewGroup)
    }

    fun cancelExtraction() {
        // The poller is stopped before the coroutine is cancelled. Fields are nulled so repeated
        // calls do nothing.
        job?.stop()
        job = null
        continuation?.cancel()
        continuation = null
    }
}
