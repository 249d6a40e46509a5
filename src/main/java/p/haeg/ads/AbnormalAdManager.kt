/*
 * Sends stored abnormal-ad records to an endpoint in batches on a shared coroutine scope, and
 * saves the time the user returned to the app. Both paths go through one lazily obtained data
 * handler, and each call launches its own coroutine on the dispatcher it is given.
 */
package p.haeg.ads

import com.mibefen.sdk.network.endpoints.AbnormalAdEndpoint
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

internal object AbnormalAdManager {

    /**
     * The handler singleton is fetched only on first use, so nothing is created until sendData or
     * updateReturnToAppTimestamp first runs.
     */
    private val dataHandlerLazy = lazy { AbNormalDataHandler.getInstance() }
    private val dataHandler by dataHandlerLazy


    fun sendData(dispatcher: CoroutineDispatcher) {
        ScopeProvider.scope().launch(dispatcher) {
            var shouldContinue = true
            while (isActive && shouldContinue) {
                val data = dataHandler.fetchOrderAbNormalAdsToSend()
                // An empty batch ends the loop, while a non-empty batch is still posted even if
                // its flag is false, so that batch is the last one sent by this call.
                if (data.second.isEmpty()) break

                // The first value says whether another batch should follow. A FAILURE response
                // sets it to false, so the unsent batch waits for the next sendData call.
                shouldContinue = data.first

                AdEndPointUtils.subscribeEndPoint(AbnormalAdEndpoint(data.second)) { result, _, _ ->
                    when (result) {
                        ResponseStatus.SUCCESS -> {
                            // Only batches the endpoint accepted are marked sent; any other result
                            // leaves them in storage to be fetched again later.
                            dataHandler.markAsSent(data.second)
                        }

                        ResponseStatus.FAILURE -> {
                            shouldContinue = false
                        }

                        ResponseStatus.FAILURE_AND_STOP -> {
                            // Cancelling stops the loop, because the while condition checks
                            // isActive before each fetch.
                            cancel()
                        }

                        else -> {}
                    }
                }
            }

        }
    }

    fun updateReturnToAppTimestamp(
        timestamp: Long,
        dispatcher: CoroutineDispatcher = Dispatchers.IO
    ) {
        ScopeProvider.scope().launch(dispatcher) {
            // The write runs on the given dispatcher, which is IO by default, so the caller does
            // not block on storage.
            dataHandler.updateReturnToAppTimestamp(timestamp)
        }
    }

}
