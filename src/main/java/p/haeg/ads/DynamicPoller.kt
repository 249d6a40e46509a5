package p.haeg.ads

import androidx.annotation.WorkerThread
import com.google.gson.Gson
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import java.util.concurrent.atomic.AtomicInteger
import kotlin.system.measureTimeMillis

/**
 * Polling utility class that allows to execute a task with periodic retries until a non-null result is returned.
 *
 * The polling process is guarded by a watchdog mechanism that ensures the polling stops if the total polling period
 * exceeds the specified duration.
 *
 * @param T The return type of the polling function.
 * @param params Configuration parameters defining polling behavior.
 */
internal class DynamicPoller<T> private constructor(internal val params: PollingConfig) {

    private val attemptCounter = AtomicInteger(0)
    private var pollingJob: Job? = null
    private var watchdogJob: Job? = null
    private var durations: DynamicPollerStats? = null
    private var storageKey: String? = null

    init {
        params.name?.let { name ->
            storageKey = "dynamic_poller_durations_$name"
        }
    }

    private var currentTimeout: Long = params.initialDelayMs

    /**
     * Checks whether the maximum number of polling attempts has been reached or exceeded.
     */
    fun isMaxAttemptsReached(): Boolean {
        val attemptsDone = attemptCounter.get()
        // A maxRuns of 0 or less never matches the range, so attempts are unlimited and only the
        // timeout ends polling.
        return params.maxRuns in 1..attemptsDone
    }

    fun startWatchdog() {
        watchdogJob = params.coroutineScope.launch {
            // Protects whole polling coroutine - Initial polling delay, execution, nextDelay, etc.
            delay(params.periodMs  + 2)
            pollingJob?.cancel()
        }
    }

    private fun loadTimeout(): Long {
        if (storageKey != null && !storageKey!!.isBlank()) {
            val json = Preferences.getInstance().getString(storageKey!!, null)
            durations = json?.let { Gson().fromJson(it, DynamicPollerStats::class.java) }

            // Without stored stats a fresh instance is created, so a later saveDuration has an
            // object to add to. With no storageKey, durations stays null and nothing is saved.
            return durations?.getAveragePollingDuration(currentTimeout) ?: run {
                durations = DynamicPollerStats()
                currentTimeout
            }
        }
        return currentTimeout
    }

    private fun <R> checkResultPresent(result: R?, duration: Long) {
        // No tracking is performed for either outcome.
        when {
            result != null -> {
            }
            else -> {
            }
        }
    }

    private fun notifyResult(result: T?, duration: Long, callback: (T?) -> Unit) {
        checkResultPresent(result, duration)
        callback(result)
    }

    fun start(content: () -> T?, callback: (T?) -> Unit): DynamicPoller<T> {
        pollingJob = params.coroutineScope.launch(params.pollerDispatcher) {
            var currentDelay = loadTimeout()
            // Caps the first delay at periodMs - 100, so the first attempt runs within the period.
            // For example, with periodMs 1000 and a stored average of 1500, it waits 900 ms.
            currentDelay = currentDelay.coerceAtMost(params.periodMs - 100)

            currentTimeout = currentDelay
            val result = startPollingWithTimeoutAndMeasureDuration(content)

            coroutineScope {
                // With the same dispatcher the callback runs directly, without a context switch.
                if (params.pollerDispatcher == params.callbackDispatcher) {
                    notifyResult(result.first, result.second, callback)
                } else {
                    withContext(params.callbackDispatcher) {
                        notifyResult(result.first, result.second, callback)
                    }
                }
                result
            }

            // If stop() or the watchdog cancelled the job while the callback ran, the duration is
            // not saved.
            ensureActive()
            saveDuration(result.second)
        }
        return this
    }

    private fun saveDuration(duration: Long) {
        if (duration < 0 || storageKey == null || storageKey!!.isBlank()) return
        durations?.let {
            it.addPollingDuration(duration)
            val json = Gson().toJson(it)
            Preferences.getInstance().putString(storageKey!!, json)
        }
    }

    companion object Factory {
        /**
         * Creates a [DynamicPoller] instance and starts polling immediately.
         *
         * The polling will begin as soon as the coroutine is launched, using the provided [dynamicPollerParams].
         *
         * @param T The result type expected from the [content] function.
         * @param dynamicPollerParams Configuration parameters defining polling behavior such as interval, retry logic, and timeout.
         * @param content A lambda that performs a polling attempt. It should return a non-null value when polling succeeds, or `null` to indicate retry.
         * @param callback A lambda that will be invoked with the final result of polling once it completes or times out.
         * @return A [DynamicPoller] instance that manages the polling process.
         */
        fun <T : Any> create(
            dynamicPollerParams: PollingConfig,
            content: () -> T?,
            callback: (T?) -> Unit
        ): DynamicPoller<T> {
            val poller = DynamicPoller<T>(dynamicPollerParams)
            return poller.start(content, callback)
        }
    }

    private suspend fun startPollingWithTimeoutAndMeasureDuration(content: () -> T?): Pair<T?, Long> {
        var result: T? = null
        val time = measureTimeMillis {
            result = startPollingWithTimeout(content)
        }
        cancelWatchdogJob()
        // A null result is reported as -1, and saveDuration skips negative values, so only
        // successful runs feed the stored average.
        return result to (if (result == null) { -1L
        } else {time})
    }

    private suspend fun startPollingWithTimeout(polling: () -> T?): T? {
        return withTimeoutOrNull(params.periodMs) {
            startWatchdog()
            // A scope cancelled before the first delay yields null without calling polling.
            if (!isActive) return@withTimeoutOrNull null
            delay(currentTimeout)

            while (true) {
                val result = polling()

                if (result != null) {
                    return@withTimeoutOrNull result
                }

                currentTimeout = calculateNextDelay(currentTimeout, params.retryCount)

                // The attempt counter was just incremented by calculateNextDelay, so this check
                // includes the attempt that just failed.
                if (isMaxAttemptsReached() || !isActive) {
                    return@withTimeoutOrNull null
                }

                delay(currentTimeout)
            }
        }
    }

    private fun calculateNextDelay(initialDelay: Long, multiplier: Int): Long {
        var currentTimeout = initialDelay
        attemptCounter.incrementAndGet()

        // Doubles the delay on every multiplier-th attempt only. With multiplier 3 and a delay of
        // 100, attempts 1 and 2 keep 100 and attempt 3 sets 200. A zero delay becomes the attempt
        // count instead, because doubling zero would stay zero. A multiplier of 0 throws
        // ArithmeticException here.
        if (attemptCounter.get() % multiplier == 0) {
            when (currentTimeout) {
                0L -> currentTimeout = attemptCounter.get().toLong()
                else -> currentTimeout *= 2
            }
        }
        return currentTimeout
    }

    private fun cancelWatchdogJob() {
        watchdogJob?.cancel()
        watchdogJob = null
    }

    /**
     * Blocks the current thread until the polling process completes.
     *
     * ⚠️ Important: This method is intended for use in background threads only. On the main thread it does not wait: it returns at once, or throws [IllegalStateException] when [blockMainThread] is false.
     *
     * Prefer using coroutines and suspending or asynchronous approaches to avoid blocking the main thread.
     *
     * This method is useful in scenarios where you require a synchronous wait for the polling job to finish, but it is not recommended for typical coroutine-based usage in Android.
     */
    @WorkerThread
    @Throws(IllegalStateException::class)
    fun waitHereToFinish(blockMainThread: Boolean = true) {
        JsonUtils.runCatchingSafe{
            // On the main thread the job is never joined.
            if (ClassUtils.isMainThread()) {
                check(blockMainThread) {
                    "waitHereToFinish() cannot be called from main thread as it would block the UI and cause ANR. Use a background thread instead!"
                }
            } else {
                runBlocking { pollingJob?.join() }
            }
        }
    }

    /**
     * Stops the polling process completely by cancelling the main polling job.
     *
     * This method also cancels the watchdog job and ensures no further polling attempts are made.
     */
    fun stop() {
        // After cancelling, the callback may never be invoked.
        pollingJob?.cancel()
        pollingJob = null
        cancelWatchdogJob()
    }

}
