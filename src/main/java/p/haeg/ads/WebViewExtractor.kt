package p.haeg.ads

import android.app.Activity
import android.webkit.WebView
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Extracts a `WebView` from ad objects using different strategies.
 *
 * When an Android `Activity` is provided as the source, its view hierarchy is searched first;
 * otherwise reflection is used. Only one extraction job runs at a time and the latest request
 * is kept as pending if a job is already in progress.
 *
 * The extraction runs in the scope and context given by the request, and the result
 * is delivered on the request's dispatcher via the callback.
 */
class WebViewExtractor {

    @Volatile
    private var job: Job? = null

    /** Holds the latest pending [AdEvent] if an extraction job is already running. */
    @Volatile
    private var pendingParams: AdEvent? = null

    /**
     * Enqueues a new extraction request. If an extraction is already in progress,
     * the provided [params] will be stored as the next job to execute.
     */
    fun extract(params: AdEvent) {
        // While a job is set, the request is only stored as pending, and a newer call replaces an
        // older one.
        job?.let {
            synchronized(it) {
                pendingParams = params
            }
            return
        }

        // Drops any stale pending request before this one launches.
        pendingParams = null
        job = params.getScope().launch(params.getContext()) {
            val startTime = System.currentTimeMillis()
            // A null source or one that is not an Activity skips the view search and goes straight
            // to reflection.
            val result = when (val source = params.getSourceRef().get()) {
                is Activity -> {
                    findWebView(source.window.decorView.rootView)
                        ?: getWebViewWithReflectionAndTimeout(params)
                }

                else -> getWebViewWithReflectionAndTimeout(params)
            }

            // Runs on the job's context for both outcomes, before the callback is switched to the
            // request's dispatcher.
            params.getOnExtracted()?.invoke(result)

            if (result == null) {
                handleExtractionFailure(params, startTime)
            } else {
                handleExtractionSuccess(params, result)
            }
        }
    }

    /**
     * Attempts to find a `WebView` within the source object using reflection, with a 2-second timeout.
     * This is used as a fallback if direct extraction from the Activity's view hierarchy fails.
     * Returns `null` when the timeout is reached.
     */
    private suspend fun getWebViewWithReflectionAndTimeout(params: AdEvent): WebView? =
        withTimeoutOrNull(2000L) {
            // Gives null both when nothing is found and when 2000 ms pass. The timeout cancels the
            // block, which only stops at a suspension point.
            AdReflection.findWebView(
                params.getReflectionName(),
                WebView::class.java,
                params.getSourceRef().get(),
                params.getMdIndex()
            )
        }


    /**
     * Dispatches the found `WebView` to the provided callback on the target dispatcher. As on
     * failure, the job is cleared first and any pending request is started.
     */
    private suspend fun handleExtractionSuccess(params: AdEvent, webView: WebView) {
        job = null
        pendingParams?.let { extract(it) }
        withContext(params.getDispatcher()) {
            params.getCallback()?.onResult(webView)
        }
    }

    /**
     * Dispatches a `null` result to the callback if extraction fails.
     */
    private suspend fun handleExtractionFailure(params: AdEvent, startTime: Long) {
        // Cleared first so the extract() call below launches the pending request instead of
        // storing it again.
        job = null
        params.getSourceRef().get()?.let { source ->
            logExtractionFailure(
                source,
                params.getMdIndex(),
                params.getAdNetworkClass(),
                params.getFunctionName(),
                System.currentTimeMillis() - startTime
            )
        }
        // The pending request starts before this request's null result reaches its callback.
        pendingParams?.let { extract(it) }
        withContext(params.getDispatcher()) { params.getCallback()?.onResult(null) }
    }

    /**
     * Reports a detailed failure reason when a `WebView` cannot be extracted.
     */
    fun logExtractionFailure(
        source: Any,
        mdIndex: Int,
        adNetworkClass: Class<*>,
        functionName: String,
        duration: Long
    ) {
        val sourceDesc = if (source is Activity) "Activity" else "Ad object"
        val className = source.javaClass.name
        val objDesc = "$sourceDesc[$className] [$source]"
        val message =
            "Can not extract WebView with MD[$mdIndex] from $objDesc for AdNetwork[${adNetworkClass.simpleName}] in $functionName and it took ${duration}ms"

        CrashSender.report(ErrorType.WEBVIEW_MISSING, message)
    }

    /**
     * Cancels any currently running or pending extraction job.
     */
    fun cancel() {
        // Clears both fields so the next extract() launches at once.
        job?.cancel()
        job = null
        pendingParams = null
    }
}
