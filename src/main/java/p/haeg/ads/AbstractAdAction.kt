/*
 * Base class for an ad action that completes once: create stores a done callback, performAction
 * passes params to the subclass's prepareAction until the action is finished, and finish sets the
 * shared finished flag and runs the callback. monitorFilters registers a handler that stops and
 * finishes the action when the ad is filtered.
 */
package p.haeg.ads

import java.util.concurrent.atomic.AtomicBoolean

abstract class AbstractAdAction {
    private var onDoneCallback: (() -> Unit)? = null

    val finished: AtomicBoolean = AtomicBoolean(false)
    val eventsData = mutableListOf<EventData<*>>()

    fun <T> performAction(params: Any? = null, callback: ((T) -> Unit)? = null) {
        if (finished.get()) { return }
        runCatchingSafe {
            prepareAction(params, callback)
        }
    }

    fun performAction(params: Any? = null) {
        performAction<Any?>(params, null)
    }

    open fun create(onDoneCallback: () -> Unit): AbstractAdAction {
        this.onDoneCallback = onDoneCallback
        return this
    }

    abstract fun <T> prepareAction(params: Any?, callback: ((T) -> Unit)?)

    abstract fun stop()

    abstract fun fillEventsData()

    abstract fun releaseResources()

    fun finish() {
        // Does nothing unless create set a callback, so finished stays false and later
        // performAction calls still run.
        onDoneCallback?.let {
            if (finished.get()) { return }
            finished.set(true)
            it.invoke()
        }
    }

    fun monitorFilters() {
        eventsData.add(
            EventData(
                EventType.ON_AD_FILTER_DATA_EXTRACTED,
                ::onAdFilterDataExtracted
            )
        )
    }

    open fun onAdFilterDataExtracted(adFilterData: AdFilterData?) {
        adFilterData?.let {
            if (it.isFiltered()) {
                stop()
                finish()
            }
        }
    }
}
