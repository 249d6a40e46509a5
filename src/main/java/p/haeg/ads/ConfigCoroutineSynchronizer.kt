/*
 * Runs a repeating configuration sync on a global coroutine. Each cycle fetches the blocklist
 * config, then fetches every enabled service in parallel, and reports the status through the
 * callback. It then waits for the shortest positive polling period, or two hours if there is none,
 * or until a wake-up signal arrives. The sync job, the wait job, the status and the wake-up flow
 * are all module-level state. A FAILURE_AND_STOP result throws, which ends the loop and sends
 * FAILURE_AND_STOP to the callback through the exception handler.
 */
package p.haeg.ads

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.isActive
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.first

private var syncJob: Job? = null
private var periodicJob: Job? = null
/**
 * The status is reported at the end of each cycle. It starts as SUCCESS and is set to
 * SUCCESS_PERIODIC after the first report.
 */
var status: ConfigResult = ConfigResult.SUCCESS
/**
 * This flow has no replay or buffer, so a wake-up emitted while no cycle is waiting on it is
 * dropped.
 */
private val wakeUpChannel = MutableSharedFlow<Unit>()

suspend fun launchTasks(scope: CoroutineScope, services: Array<out AhService>, callback: AhCallback): List<Job> {

    return createTasks(scope, services, callback)

}

private suspend fun createTasks(scope: CoroutineScope, services: Array<out AhService>, callback: AhCallback): List<Job> {
    val tasks = mutableListOf<Job>()
    for (service in services) {
        if (service.isEnabled()) {
            // Each enabled service is fetched concurrently as a child of the scope. The thrown
            // exception fails that scope, which cancels the whole loop.
            val task = scope.async {
                val result = service.fetch(callback)
                if (result == ConfigResult.FAILURE_AND_STOP) throw ConfigDownloadException("Was not able to download ${service.javaClass.simpleName} correctly")
            }
            // stop runs whenever the task ends, including on failure or cancellation.
            task.invokeOnCompletion {
                service.stop()
            }
            tasks.add(task)
        }
    }
    return tasks
}

fun getPollingPeriod(services: Array<out AhService>) = resolvePollingPeriod(services)

private fun resolvePollingPeriod(services: Array<out AhService>): Long {
    // Disabled services and non-positive periods are skipped. For example, periods of 0, 60000 and
    // 30000, with the 30000 service disabled, resolve to 60000. If nothing is left, the result is
    // 0.
    return services.mapNotNull {
        val pollingPeriod = it.pollingPeriod()
        if (!it.isEnabled() || pollingPeriod <= 0) null else pollingPeriod
    }.minOrNull() ?: 0
}

fun synchronizeConfigCoroutines(
    serviceCoroutineDispatcher: CoroutineDispatcher,
    callbackCoroutineDispatcher: CoroutineDispatcher,
    ahCallback: AhCallback,
    blocklistConfig: BlockListConfig,
    vararg ahServices: AhService
) {
    // Any earlier loop is cancelled first, so only the newest sync job keeps running.
    cancelSync()
    syncJob = GlobalScope.launch(serviceCoroutineDispatcher + createExceptionHandler(callbackCoroutineDispatcher, ahCallback)) {
        while (isActive) {
            // The blocklist must finish before the services start.
            launchTasks(this, arrayOf(blocklistConfig), ahCallback).joinAll()
            launchTasks(this, ahServices, ahCallback).joinAll()
            invokeCallback(callbackCoroutineDispatcher, ahCallback, status, *ahServices)
            val pollingPeriod = getPollingPeriod(ahServices).takeIf { it > 0 }
                ?: 7_200_000L
            status = ConfigResult.SUCCESS_PERIODIC
            try {
                // Waits for the polling period or until wakeUpConfigSync() is called
                periodicJob = launch {
                    // withTimeoutOrNull returns null on timeout instead of throwing, so both the
                    // timeout and a wake-up end the wait quietly.
                    withTimeoutOrNull(pollingPeriod) {
                        wakeUpChannel.first()
                    }
                }
                periodicJob?.join()
            } catch (ex: Exception) {
                SdkLogger.log(ex)
            }
        }
    }
}

private fun createExceptionHandler(
    callbackDispatcher: CoroutineDispatcher,
    ahCallback: AhCallback
): CoroutineExceptionHandler {
    return object : CoroutineExceptionHandler, AbstractCoroutineContextElement(CoroutineExceptionHandler) {
        override fun handleException(context: CoroutineContext, exception: Throwable) {
            SdkLogger.log(exception)
            invokeCallback(callbackDispatcher, ahCallback, ConfigResult.FAILURE_AND_STOP)
        }
    }
}

fun invokeCallback(callbackCoroutineDispatcher: CoroutineDispatcher, ahCallback: AhCallback, result: ConfigResult, vararg ahServices: AhService) {
    // prepare runs on the caller's thread before the callback is dispatched. The failure handler
    // passes no services, so nothing is prepared in that case.
    ahServices.forEach { it.prepare() }
    GlobalScope.launch(callbackCoroutineDispatcher) {
        ahCallback.onResult(result)
    }
}

fun cancelSync() {
    syncJob?.cancel()
}

fun wakeUpConfigSync() {
    GlobalScope.launch {
        wakeUpChannel.emit(Unit)
    }
}
