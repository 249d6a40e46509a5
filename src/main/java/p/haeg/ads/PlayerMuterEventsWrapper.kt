/*
 * Waits for two inputs, the ad result from ON_PARAMS_READY and the loaded player's info, and sends
 * one report built from them, with the player's URL copied in when it is usable. prepareAction
 * hands the player data to loadPlayer, which stores the info in playerDataFlow only when the
 * player is unmuted. It then starts a coroutine that combines that flow with paramsFlow and waits
 * for the first pair where both are set. A failed load, a muted player, a blocked or closed ad, a
 * coroutine error, or a finished report all lead to stop. stop releases the job, the player, both
 * flows and the event sink, then calls finish.
 */
package p.haeg.ads

import androidx.core.net.toUri
import com.mibefen.sdk.engine.AdBlockReason
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.plus

internal class PlayerMuterEventsWrapper(
    private val coroutineScope: CoroutineScope,
    private var eventSink: EventBus?,
    private var player: PlayerData?,
) : AbstractAdAction() {

    /**
     * An exception inside the collecting coroutine is logged and ends the action, so the player
     * and flows are not left held.
     */
    private val exceptionHandler = CoroutineExceptionHandler { _, e ->
        SdkLogger.log(e)
        stop()
    }

    private var collectJob: Job? = null
    /**
     * Starts as null and is set to null on release, which is why every use goes through a safe
     * call.
     */
    private var paramsFlow: MutableStateFlow<AdResult?>? =
        MutableStateFlow(null)
    /**
     * Set only once the loaded player reports the UnMuted state.
     */
    private var playerDataFlow: MutableStateFlow<PlayerInfo?>? =
        MutableStateFlow(null)

    private fun onPlayerDataReady(playerPrepared: Any?) {
        performAction(playerPrepared)
    }

    /**
     * The action ends if the data is null, the player is null, or the load callback gives no info.
     * The duration is posted before the mute check, so it is sent even for a muted player.
     */
    private fun loadPlayer(playerPrepared: Any?) {
        playerPrepared ?: run {
            stop()
            return
        }

        player?.load(playerPrepared) { playerInfo ->
            playerInfo ?: run {
                stop()
                return@load
            }

            eventSink?.post(AdEvent.ON_PLAYER_DURATION_READY, playerInfo.duration)

            if (playerInfo.muteState == MuteState.UnMuted) {
                playerDataFlow?.value = playerInfo
                collectDataFromFlows()
            } else {
                stop()
            }
        } ?: run {
            stop()
        }
    }

    /**
     * Both flows are null after release, so a call that comes after stop only calls stop again.
     */
    private fun collectDataFromFlows() {
        if (playerDataFlow == null || paramsFlow == null) {
            stop()
            return
        }

        collectJob = (coroutineScope + exceptionHandler).launch {
            val playerFlow = playerDataFlow ?: return@launch
            // ensureActive throws CancellationException once releaseResources has cancelled the
            // job, so no report starts after stop.
            collectJob?.ensureActive()

            val combinedFlows = paramsFlow?.combine(playerFlow) { params, playerInfo ->
                collectJob?.ensureActive()

                // combine emits again whenever either flow changes. For example, if params arrive
                // first, the result is null until player info is set, and then it becomes the
                // pair.
                if (params != null && playerInfo != null) {
                    params to playerInfo
                } else {
                    null
                }
            }

            // first suspends until the first complete pair and then stops collecting, so at most
            // one report is sent per action.
            val dataPair = combinedFlows?.filterNotNull()?.first()

            JsonUtils.runCatchingSafe {
                dataPair?.let { (adResult, playerInfo) ->
                    if (isValidUrl(playerInfo.url)) {
                        adResult.url = playerInfo.url
                    }
                    collectJob?.ensureActive()
                    sendReport(adResult)
                }
            }
        }
    }

    /**
     * Runs on the IO dispatcher outside collectJob, so stop cancelling collectJob does not cancel
     * the report. stop runs after subscribeEndPoint returns.
     */
    private fun sendReport(adResult: AdResult) {
        coroutineScope.launch(Dispatchers.IO) {
            AdEndPointUtils.subscribeEndPoint(SendReportEndPoint(adResult))
            stop()
        }
    }

    // Only URLs with a non-blank scheme other than "file" are accepted
    private fun isValidUrl(url: String?): Boolean {
        val scheme = url?.toUri()?.scheme
        return !scheme.isNullOrBlank() && scheme != "file"
    }

    private fun onParamsReady(params: AdResult?) {
        paramsFlow?.value = params
    }

    /**
     * A blocked or closed ad ends the action whatever the argument, cancelling any pending
     * collection.
     */
    private fun onAdBlocked(reason: Array<AdBlockReason>) {
        stop()
    }

    private fun onAdClosed(nothing: Any?) {
        stop()
    }

    /**
     * Returns this only when the SDK is not disabled, ads are enabled and a player exists.
     * Otherwise it returns null without calling super.create.
     */
    override fun create(onDoneCallback: () -> Unit): AbstractAdAction? {
        if (!SdkConstants.isDisabled &&
            SdkState.isAdEnabled &&
            player != null
        ) {
            super.create(onDoneCallback)
            return this
        }
        return null
    }

    /**
     * Links the four events to their handlers. Player data starts the load, and params fill
     * paramsFlow.
     */
    override fun fillEventsData() {
        eventsData.add(
            AdEventCallback(
                AdEvent.ON_AD_PLAYER_DATA_READY,
                this::onPlayerDataReady,
            )
        )
        eventsData.add(
            AdEventCallback(
                AdEvent.ON_PARAMS_READY,
                this::onParamsReady,
            )
        )
        eventsData.add(
            AdEventCallback(
                AdEvent.ON_AD_BLOCKED,
                this::onAdBlocked,
            )
        )
        eventsData.add(
            AdEventCallback(
                AdEvent.ON_AD_CLOSED,
                this::onAdClosed,
            )
        )
    }

    override fun <T> prepareAction(data: Any?, onDone: ((T?) -> Unit)?) {
        loadPlayer(data)
    }

    /**
     * The job is cancelled before the player and flows are dropped, so the coroutine stops at its
     * next ensureActive check. A second call finds everything null and only repeats finish.
     */
    override fun releaseResources() {
        collectJob?.cancel()
        collectJob = null
        player?.release()
        player = null
        paramsFlow = null
        playerDataFlow = null
        eventSink = null
        finish()
    }

    override fun stop() {
        releaseResources()
    }
}
