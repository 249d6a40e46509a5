/*
 * Delivers events keyed by AdTask to subscriber callbacks, running each delivery as its own
 * coroutine in the supplied scope. One mutex guards subscriber changes, the snapshot a post takes
 * of them, and the reading of tracked jobs. Registration and removal block the calling thread
 * until they hold it. A post starts one async per subscriber, records their jobs under the event,
 * waits for all of them and then runs its completion callback. syncEventProcessing waits on those
 * recorded jobs for chosen events before running its own callback.
 */
package p.haeg.ads

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.job
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import java.util.Collections
import java.util.LinkedList
import java.util.concurrent.ConcurrentHashMap

class EventBus(private val coroutineScope: CoroutineScope) {

    private val mutex = Mutex()
    /**
     * Sets come from ConcurrentHashMap.newKeySet, so registering the same callback instance twice
     * for one event stores it once.
     */
    private val subscribers =
        ConcurrentHashMap<AdTask, MutableSet<(Any?) -> Unit>>()
    /**
     * Holds the unfinished delivery jobs per event, because each job removes itself from its list
     * when it completes.
     */
    private val jobs =
        ConcurrentHashMap<AdTask, MutableList<Job>>()

    fun register(subscription: AdEventCallback<*>?) {
        // A null subscription, or one whose callback is null, registers nothing.
        subscription?.let { eventCallback ->
            eventCallback.callback?.let {
                collect(eventCallback.event, it)
            }
        }
    }

    fun registerAll(subscriptions: List<AdEventCallback<*>>) {
        subscriptions.forEach { eventCallback ->
            eventCallback.callback?.let {
                collect(eventCallback.event, it)
            }
        }
    }

    fun <T> collect(event: AdTask, callback: (T) -> Unit) {
        // runBlocking holds the calling thread until the mutex is acquired and the subscriber is
        // stored.
        runBlocking {
            mutex.withLock {
                // Subscribers are stored untyped; the cast is guarded so a failure skips the subscriber
                @Suppress("UNCHECKED_CAST")
                SafeRunner.run { callback as (Any?) -> Unit }?.let {
                    subscribers
                        .getOrPut(event) { ConcurrentHashMap.newKeySet() }
                        .add(it)
                }
            }
        }
    }

    fun unregister(subscription: AdEventCallback<*>?) {
        subscription?.let {
            unregister(it.event, it.callback)
            // release runs even when the callback was null and nothing was removed.
            it.release()
        }
    }

    fun unregisterAll(subscriptions: List<AdEventCallback<*>>) {
        subscriptions.forEach {
            unregister(it.event, it.callback)
            it.release()
        }
    }

    fun <T> unregister(event: AdTask, subscriber: ((T) -> Unit)?) {
        if (subscriber == null) return
        runBlocking {
            mutex.withLock { subscribers[event]?.remove(subscriber) }
        }
    }

    fun releaseResources() {
        runBlocking {
            mutex.withLock {
                // runCatching swallows any failure, so if clearSubscribers throws, cancelJobs is
                // skipped and no error reaches the caller.
                runCatching {
                    clearSubscribers()
                    cancelJobs()
                }
            }
        }
    }

    private fun clearSubscribers() {
        subscribers.values.forEach { it.clear() }
        subscribers.clear()
    }

    private fun cancelJobs() {
        jobs.forEach { (_, list) ->
            list.forEach { it.cancel() }
            list.clear()
        }
        jobs.clear()
    }

    fun post(event: AdTask, data: Any?) {
        post(event, data) {}
    }

    fun post(event: AdTask, data: Any?, callback: () -> Unit) {
        coroutineScope.launch {
            // Stops the post at once if the scope was cancelled before this coroutine started.
            ensureActive()
            postInternal(this, event, data, callback)
        }
    }

    private suspend fun postInternal(
        scope: CoroutineScope,
        event: AdTask,
        data: Any?,
        callback: () -> Unit
    ) {
        val launchedJobs = LinkedList<Deferred<Unit>>()
        mutex.withLock {
            val eventSubscribers = subscribers[event]
            // With no subscribers the lock is left at once; the callback then runs outside it.
            if (eventSubscribers.isNullOrEmpty()) return@withLock
            // toList snapshots the set. With two subscribers, two Deferreds are queued and the
            // callback runs only after both finish.
            eventSubscribers.toList().forEach { createAsyncAndAddSafelyInList(scope, it, data, launchedJobs) }
            // Jobs are tracked while still under the lock, so syncEventProcessing, which reads
            // jobs under the same lock, sees them.
            trackJobs(event, launchedJobs)
        }

        if (launchedJobs.isEmpty()) {
            callback()
        } else {
            launchedJobs.awaitAll()
            callback()
        }
    }

    private fun createAsyncAndAddSafelyInList(
        scope: CoroutineScope,
        subscriber: (Any?) -> Unit,
        data: Any?,
        bucket: MutableList<Deferred<Unit>>
    ) {
        try {
            // The async is a child of the post's coroutine. Subscriber errors are caught inside
            // invokeSafely, so awaitAll does not fail because of them.
            bucket += scope.async {
                ensureActive()
                subscriber.invokeSafely(data)
            }
        } catch (t: Throwable) {
            // Cancellation is rethrown so it still propagates. Every other error is only logged.
            if (t is CancellationException) throw t
            SdkLogger.log(t)
        }
    }

    private fun trackJobs(event: AdTask, list: List<Deferred<Unit>>) {
        val bucket = jobs.getOrPut(event) { Collections.synchronizedList(LinkedList()) }

        list.forEach { job ->
            bucket.add(job.job)
            // The handler also fires on cancellation, and it runs at once if the job has already
            // finished.
            job.invokeOnCompletion { bucket.remove(job.job) }
        }
    }

    private fun ((Any?) -> Unit).invokeSafely(data: Any?) {
        try {
            invoke(data)
        } catch (t: Throwable) {
            if (t is CancellationException) throw t
            SdkLogger.log(t)
        }
    }

    fun unregisterEvent(event: AdTask) {
        runBlocking {
            // The event's key stays in the map, and deliveries already running are not stopped.
            mutex.withLock { subscribers[event]?.clear() }
        }
    }

    fun syncEventProcessing(
        vararg events: AdTask,
        callback: () -> Unit
    ) {
        // With no events, the callback runs on the caller's thread. Otherwise it runs later inside
        // the scope.
        if (events.isEmpty()) {
            callback()
            return
        }

        coroutineScope.launch {
            ensureActive()

            val pendingJobs = LinkedList<Job>()
            mutex.withLock {
                // Only jobs recorded at this moment are awaited. joinAll returns whether they
                // complete normally or fail.
                events.forEach { event ->
                    jobs[event]?.let { pendingJobs.addAll(it) }
                }
            }

            if (pendingJobs.isEmpty()) {
                callback()
            } else {
                ensureActive()
                pendingJobs.joinAll()
                callback()
            }
        }
    }
}
