package p.haeg.ads

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.isActive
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
            while (isActive) {
                // first() waits until both flows have emitted, then stops collecting. Each loop
                // subscribes again, so only values emitted after that count.
                val (_, revenueData) = combine(enabledFlow, revenueFlow) { isEnabled, revenue ->
                    isEnabled to revenue
                }.first()
                // Stops a cancellation that lands after first() returns from posting a stale
                // value.
                ensureActive()
                revenueListener?.post(AdEvent.ON_REVENUE_EXTRACTED, revenueData)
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
