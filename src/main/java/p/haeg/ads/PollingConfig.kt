/*
 * Holds the settings for a periodic poller: start delay, period, run limit, retry count, scope,
 * the two dispatchers and optional labels.
 */
package p.haeg.ads

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers

internal class PollingConfig(
    val initialDelayMs: Long = 0L,
    val periodMs: Long = 150L,
    val maxRuns: Int = -1,
    val retryCount: Int = 3,
    val coroutineScope: CoroutineScope,
    val pollerDispatcher: CoroutineDispatcher = Dispatchers.Default,
    val callbackDispatcher: CoroutineDispatcher = Dispatchers.Default,
    val name: String? = null,
    val detail: String? = null,
) {
    /**
     * This shorter constructor fixes maxRuns at -1 and sets both dispatchers to
     * Dispatchers.Default.
     */
    constructor(
        initialDelayMs: Long,
        periodMs: Long,
        retryCount: Int,
        coroutineScope: CoroutineScope,
        name: String?,
        detail: String?,
    ) : this(
        initialDelayMs,
        periodMs,
        -1,
        retryCount,
        coroutineScope,
        Dispatchers.Default,
        Dispatchers.Default,
        name,
        detail,
    )
}
