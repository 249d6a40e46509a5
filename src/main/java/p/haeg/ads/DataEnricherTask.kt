/*
 * Runs a set of data-producing functions once on a background coroutine and applies their results
 * to ad results, queuing requests that arrive before that run ends. The first startOrEnqueue
 * launches the job, and later calls only join pendingTasks. When the job completes, each queued
 * request is filled from enrichedData and its callback is fired. After completion, enrich serves
 * requests straight from the stored map, so only the enricherParams of the first request are ever
 * run.
 */
package p.haeg.ads

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

internal abstract class DataEnricherTask(private val coroutineDispatcher: CoroutineDispatcher) {

    private val pendingTasks = CopyOnWriteArrayList<PendingEnrichment>()
    /**
     * Written by the launch coroutine and read by callers; ConcurrentHashMap rejects null values,
     * which is why only non-null results reach it.
     */
    private val enrichedData = ConcurrentHashMap<EnricherType, Any?>()
    @Volatile
    private var launchJob: Job? = null

    @Synchronized
    fun startOrEnqueue(
        param: AdResult2,
        callback: EnricherCallback,
        enricherTypeList: List<EnricherType>,
        enricherParams: List<DataEnricherParams>,
    ) {
        pendingTasks.add(PendingEnrichment(param, callback, enricherTypeList))

        // A job already exists, so this request just waits in the queue and its own enricherParams
        // are not run.
        if (launchJob != null) return

        launchJob = launchCoroutine(enricherParams)
        // Fires when the job ends, whether normally, by failure or by cancellation, and drains the
        // queue into the callbacks.
        launchJob?.invokeOnCompletion {
            pendingTasks.forEach {
                deliverTask(it)
            }
            pendingTasks.clear()
        }
    }

    private fun launchCoroutine(enricherParams: List<DataEnricherParams>) =
        CoroutineScopeProvider.scope().launch(coroutineDispatcher) {
            enricherParams.forEach { params ->
                params.function.invoke()?.let { data ->
                    try {
                        enrichedData[params.type] = data
                    } catch (ex: Exception) {
                        SdkLogger.log(ex)
                    }
                }
            }
        }

    fun enrich(
        param: AdResult2,
        dataEnricherCallback: EnricherCallback,
        vararg enricherData: Pair<EnricherType, () -> Any?>
    ) {
        val enricherTypeList = enricherData.map { it.first }
        val enricherDataParams = enricherData.map { DataEnricherParams(it.first, it.second) }
        // Until the run has completed, the request goes through the queue.
        if (launchJob?.isCompleted != true) {
            startOrEnqueue(param, dataEnricherCallback, enricherTypeList, enricherDataParams)
        } else {
            // Applies the values already stored for the requested types and answers synchronously
            // on the caller's thread.
            EnricherUtils.apply(param, enricherTypeList, enrichedData)
            dataEnricherCallback.onEnriched(param)
        }
    }

    private fun deliverTask(pendingTask: PendingEnrichment) {
        EnricherUtils.apply(pendingTask.param, pendingTask.enricherTypeList, enrichedData)
        pendingTask.callback.onEnriched(pendingTask.param)
    }

}
