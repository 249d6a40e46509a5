/*
 * Receives Google paid events and turns each one into a JSON revenue payload with revenue in whole
 * units, currency and precision. The payload goes to the revenue handler when one exists,
 * otherwise to the ad event sink. The event is then forwarded to a wrapped delegate listener.
 * Without a handler, the listener hands the delegate back through the callback and releases itself
 * after its first event.
 */
package p.haeg.ads

import com.google.android.gms.ads.AdValue
import com.google.android.gms.ads.OnPaidEventListener
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONObject

internal class GoogleCustomPaidEventListener(
    private var listenerFactory: (() -> Any?)?,
    private var onRevenueCallback: ((Any?) -> Unit)?,
    private val coroutineScope: CoroutineScope?,
    private var adEventSink: AdContext?,
    private var paidEventHandler: RevenueSyncer? = null
) : OnPaidEventListener {

    /**
     * The delegate comes from the factory once, at construction, and the cast throws if the
     * factory returns a non-null value that is not a listener.
     */
    private var delegateListener: OnPaidEventListener? =
        listenerFactory?.invoke() as OnPaidEventListener?

    init {
        onRevenueCallback?.invoke(this)
    }

    fun dispatchPaidFlag(value: Boolean) {
        paidEventHandler?.setEnabled(value)
    }

    /**
     * Clears every reference and stops the handler. Later events still build a payload, but with
     * no handler or sink it goes nowhere.
     */
    fun release() {
        listenerFactory = null
        onRevenueCallback = null
        delegateListener = null
        adEventSink = null

        paidEventHandler?.stopListening()
        paidEventHandler = null
    }

    override fun onPaidEvent(adValue: AdValue) {
        JsonUtils.runCatchingSafe {
            val payload = JSONObject().apply {
                // Converts micros to whole units, so 1_500_000 micros becomes 1.5.
                put("revenue",   adValue.valueMicros / 1_000_000.0)
                put("currency",  adValue.currencyCode)
                put("precision", adValue.precisionType.toString())
            }

            // The sink is used only when no handler is set.
            paidEventHandler?.emitRevenue(payload) ?: run {
                adEventSink?.post(AdEvent2.ON_REVENUE_EXTRACTED, payload)
            }

            // Forwarding is skipped entirely when no scope was given.
            coroutineScope?.launch(Dispatchers.Default) {
                delegateListener?.onPaidEvent(adValue)
            }?.invokeOnCompletion {
                if (paidEventHandler == null) {
                    onRevenueCallback?.invoke(delegateListener)
                    release()
                }
            }
        }
    }
}
