package p.haeg.ads

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.launch
import org.json.JSONObject

class RevenueSyncer(private var scope: CoroutineScope?, private var revenueListener: AdContext?) {

    private var job: Job? = null
    /**
     * With no replay and a one-slot buffer that drops the oldest value, tryEmit never fails.
     * Values emitted while nothing is collecting are lost.
     */
    private val enabledFlow = MutableSharedFlow<Boolean>(
        replay = 0,
        extraBufferCapacity = 1,
        onBufferOverflow = BufferOverflow.DROP_OLDEST
    )
    private val revenueFlow = MutableSharedFlow<JSONObject?>(
        replay = 0,
        extraBufferCapacity = 1,
        onBufferOverflow = BufferOverflow.DROP_OLDEST
    )

    init {
        startListening()
    }

    fun setEnabled(isEnabled: Boolean) {
        enabledFlow.tryEmit(isEnabled)
    }

    fun emitRevenue(revenue: JSONObject) {
        revenueFlow.tryEmit(revenue)
    }

    private fun startListening() {
        job = scope?.launch {
            // combine keeps the latest enabled flag and pairs it with each new revenue, once both
            // flows have emitted. distinctUntilChanged keeps a repeated flag from posting the same
            // revenue again; a revenue is posted only while enabled.
            combine(enabledFlow, revenueFlow) { isEnabled, revenue ->
                isEnabled to revenue
            }.distinctUntilChanged().collect { (isEnabled, revenueData) ->
                // Stops a cancellation that lands while a pair is delivered from posting a stale
                // value.
                ensureActive()
                if (isEnabled) revenueListener?.post(AdEvent.ON_REVENUE_EXTRACTED, revenueData)
            }
        }
    }

    /**
     * Dropping the scope and listener releases them; startListening is not run again, so a stopped
     * syncer stays stopped.
     */
    fun stopListening() {
        job?.cancel()
        job = null
        revenueListener = null
        scope = null
    }
}
