/*
 * Mutes an ad player's AudioTrack. attachPlayer starts a DynamicPoller that keeps looking for the
 * track inside the player by reflection, sets its volume to zero once it is found, and then
 * reports to the callback. The poller's timing comes from behavior, and its dispatchers and keys
 * come from playerParams. release stops the poller, and a negative behavior.audioTrackMD turns the
 * feature off.
 */
package p.haeg.ads

import android.media.AudioTrack
import java.util.concurrent.TimeUnit

internal open class AudioTrackMuter(
    private val playerParams: PlayerParams,
) : BasePlayerHandler(playerParams),
    PlayerData {

    /**
     * This runs before the trackLoader initializer below, so trackLoader is set to null after
     * initPlayer returns.
     */
    init {
        initPlayer()
    }

    private var trackLoader: DynamicPoller<AudioTrack>? = null

    override fun attachPlayer(player: Any?, callback: PlayerCallback) {
        // When the feature is disabled or the player is null, the callback still fires once with
        // null, so the caller is not left waiting.
        if (!isDisabled && player != null) {
            prepareTrack(player)
            // The timeout setting is in seconds and is converted here; for example, 5 becomes 5000
            // ms.
            trackLoader =
                DynamicPoller.launch(
                    PollingConfig(
                        initialDelay = behavior.audioTrackInitialDelay,
                        timeoutMillis = TimeUnit.SECONDS.toMillis(behavior.audioTrackTimeout),
                        delayMultiplier = behavior.audioTrackDelayMultiplayer,
                        coroutineScope = playerParams.coroutineScope,
                        extractorDispatcher = playerParams.extractorDispatcher,
                        callbackDispatcher = playerParams.callbackDispatcher,
                        observableKey = playerParams.sharedPrefKey,
                        idKey = playerParams.sharedPrefKey,
                    ),
                    extractor = { findAudioTrack(player) },
                    finish = { audioTrack ->
                        onTrackReceived(audioTrack)
                        try {
                            // audioTrack may be null when polling ends without finding a track.
                            // The finally block reports null to the callback whether or not
                            // setVolume throws.
                            audioTrack?.setVolume(0f)
                        } catch (e: Throwable) {
                            SdkLogger.log(e)
                        } finally {
                            callback.onResult(null)
                        }
                    }
                )
        } else {
            callback.onResult(null)
        }
    }

    private fun <T> onTrackReceived(audioTrack: T) {
    }

    private fun prepareTrack(player: Any?) {
        if (playerParams.reflectionId == ObjectRefId.ADCOLONY_BANNER_WEBVIEW) {
        }
    }

    override fun release() {
        trackLoader?.stop()
        trackLoader = null
    }

    /**
     * Only the AppLovin rewarded id leaves behavior.deepSearch out of the lookup; every other
     * reflection id passes it.
     */
    private fun findAudioTrack(player: Any?): AudioTrack? =
        if (playerParams.reflectionId == ObjectRefId.APPLOVIN_REWARDED_JSON_AUDIO_TRACK) {
            ReflectionUtils.findObject(
                playerParams.reflectionId,
                AudioTrack::class.java,
                player,
                behavior.audioTrackMD
            )
        } else {
            ReflectionUtils.findObject(
                playerParams.reflectionId,
                AudioTrack::class.java,
                player,
                behavior.audioTrackMD,
                behavior.deepSearch
            )
        }

    private val isDisabled: Boolean
        get() = behavior.audioTrackMD < 0
}
