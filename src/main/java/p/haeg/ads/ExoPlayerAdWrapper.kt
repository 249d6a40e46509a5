/*
 * Finds an ExoPlayer in an ad object, mutes it, and reports the volume state it had plus its
 * duration. startLoad checks SDK and class availability. requestPlayer then has DynamicPoller
 * resolve the player by reflection and pass it to trackPlayback. Construction registers the
 * instance with PlayerData.Registry, and startAd stops extraction.
 */
package p.haeg.ads

import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.Player
import kotlinx.coroutines.Dispatchers

internal open class ExoPlayerAdWrapper(
    private val adNetworkConfig: PlayerAdConfig?,
    playerParams: PlayerParams,
    private val playerRefId: ObjectRefId? = null,
    ) : PlayerExtractor(playerParams), PlayerData {

    init {
        initialize()
    }

    override fun startLoad(adObject: Any?, playerCallback: PlayerCallback) {
        if(!SdkState.isAdEnabled()) return
        if (!ClassAvailability.isAvailable("com.google.android.exoplayer2.ExoPlayer")) return
        // A null ad object starts no polling, so the callback is never called.
        adObject?.let { data ->
            requestPlayer(data) {
                trackPlayback(it, playerCallback)
            }
        }
    }

    fun trackPlayback(player: ExoPlayer?, playerCallback: PlayerCallback) {
        player?.apply {
            if (isPlaying) {
                reportDuration(player, playerCallback)
            } else {
                if (!ClassAvailability.isAvailable("com.google.android.exoplayer2.Player")) return
                try {
                    addListener(object : Player.Listener {
                        override fun onPlaybackStateChanged(playbackState: Int) {
                            super.onPlaybackStateChanged(playbackState)
                            // Only STATE_READY triggers a report. The listener is never removed,
                            // so every later return to READY reports and mutes again.
                            if (playbackState == Player.STATE_READY) {
                                reportDuration(this@apply, playerCallback)
                            }
                        }
                    })
                } catch (e: Exception) {
                    SdkLogger.log(e)
                }
            }

        }
    }

    fun reportDuration(player: ExoPlayer, playerCallback: PlayerCallback) {
        // Muting runs before the duration is read, so the reported state describes the volume
        // found, not the volume left afterwards.
        val volumeState = mutePlayer(player)
        val duration = player.duration
        sendPlayerState(playerCallback, volumeState, duration)
    }

    /**
     * Returns the state the player had on entry. At volume 0.0 the player is left untouched and
     * reported Muted. At 0.5 it is set to 0 and reported UnMuted.
     */
    fun mutePlayer(player: ExoPlayer): VolumeState {
        return if (player.volume == 0f) {
            VolumeState.Muted
        } else {
            player.volume = 0f
            VolumeState.UnMuted
        }
    }

    fun sendPlayerState(
        playerCallback: PlayerCallback,
        volumeState: VolumeState,
        duration: Long
    ) {
        val playerState = PlayerState(volumeState, true, duration)
        playerCallback.onPlayerState(playerState)
    }

    private fun requestPlayer(
        data: Any,
        callback: ((ExoPlayer?) -> Unit)
    ) {
        // Without poller details in the config nothing is polled and the callback never fires. The
        // period comes from timeoutMS and the retry count from delayMultiplier. The
        // shared-preference key serves as both name and detail.
        adNetworkConfig?.pollerDetails?.let { pollerConfig ->
            DynamicPoller.factory.startPolling(
                PollingConfig(
                    initialDelayMs = pollerConfig.initialDelayMS,
                    periodMs = pollerConfig.timeoutMS,
                    retryCount = pollerConfig.delayMultiplier,
                    coroutineScope = playerParams.coroutineScope,
                    pollerDispatcher = Dispatchers.IO,
                    callbackDispatcher = Dispatchers.Default,
                    name = playerParams.sharedPrefKey,
                    detail = playerParams.sharedPrefKey
                ), {
                    // An explicit playerRefId takes precedence over the params' reflection id.
                    ReflectionUtils.resolvePlayer(
                        refId = playerRefId ?: playerParams.reflectionId,
                        playerClass = ExoPlayer::class.java,
                        adView = data,
                        dynamicConfigDetails = adNetworkConfig.playerConfig.md,
                    )
                }, { response ->
                    callback.invoke(response)
                })
        }
    }

    override fun startAd() {
        cancelExtraction()
    }

    override fun initialize() {
        PlayerData.Registry.register(this)
    }
}
