/*
 * Stops PubMatic video playback for ad objects handed in through PlayerEvents, whose callback runs
 * block. block pulls the POBVideoPlayerView out of the ad object. A player that is already PLAYING
 * is stopped at once. Otherwise a temporary listener is installed; it stops the player on start,
 * ready-to-play or resume and puts back the listener found on the view by reflection. release
 * cancels all pending player events.
 */
package p.haeg.ads

import com.pubmatic.sdk.video.player.POBVideoPlayer
import com.pubmatic.sdk.video.player.POBVideoPlayerView

internal class PubmaticVideoAdapter(
    eventBus: AdContext, playerParams: PlayerParams
) : PlayerExtractor(playerParams) {

    /**
     * Created with the instance, so events can reach block as soon as the adapter exists.
     */
    private val playerEvents =
        PlayerEvents(eventBus, playerParams) { adObject -> block(adObject) }

    private fun stopAndSetListener(
        pobVideoPlayerView: POBVideoPlayerView,
        pobVideoPlayerListener: POBVideoPlayerView.POBVideoPlayerListener? = null
    ) {
        pobVideoPlayerView.stop()
        // With no listener given, the player is stopped and its current listener is left in place.
        pobVideoPlayerListener?.let { listener ->
            pobVideoPlayerView.setListener(listener)
        }
    }

    // Stops the player once playback starts and puts the previous listener back.
    fun block(adObject: Any?) {
        // Returns early when the PubMatic player class cannot be loaded, so the typed code below
        // is not reached.
        if (!ClassUtils.isAvailable("com.pubmatic.sdk.video.player.POBVideoPlayerView")) return
        adObject ?: return
        extract<POBVideoPlayerView>(POBVideoPlayerView::class.java, adObject) { pobVideoPlayerView ->
            pobVideoPlayerView ?: return@extract
            try {
                // A player that is already playing is stopped without swapping listeners. An error
                // while reading the state is logged, and the listener path below runs instead.
                if (pobVideoPlayerView.playerState == POBVideoPlayer.VideoPlayerState.PLAYING) {
                    stopAndSetListener(pobVideoPlayerView)
                    return@extract
                }
            } catch (e: Throwable) {
                SdkLogger.log(e)
            }
            try {
                // The current listener is read from the view before it is replaced, so it can be
                // restored. If the listener class is absent, it stays null and nothing is
                // restored.
                val listener = if (ClassUtils.isAvailable("com.pubmatic.sdk.video.player.POBVideoPlayerView\$POBVideoPlayerListener"))
                    ReflectionUtils.findValue<POBVideoPlayerView.POBVideoPlayerListener>(
                        clazz = POBVideoPlayerView.POBVideoPlayerListener::class.java,
                        instance = pobVideoPlayerView,
                        depth = 0
                    )
                else null
                pobVideoPlayerView.setListener(object : POBVideoPlayerView.POBVideoPlayerListener {
                    override fun onStart() {
                        stopAndSetListener(pobVideoPlayerView, listener)
                    }

                    override fun onReadyToPlay(player: POBVideoPlayerView) {
                        // Uses the player passed to the callback instead of the captured view.
                        stopAndSetListener(player, listener)
                    }

                    override fun onResume() {
                        stopAndSetListener(pobVideoPlayerView, listener)
                    }

                    // The remaining callbacks do nothing, so failure, completion and similar
                    // events are not passed on while this listener is installed.
                    override fun onFailure(errorCode: Int, errorMessage: String) {

                    }

                    override fun onClick() {

                    }

                    override fun onCompletion() {

                    }

                    override fun onMute(isMuted: Boolean) {

                    }

                    override fun onPause() {

                    }

                    override fun onBufferUpdate(currentBufferPosition: Int) {

                    }

                    override fun onProgressUpdate(currentProgressPosition: Int) {

                    }
                })
            } catch (e: Throwable) {
                SdkLogger.log(e)
            }
        }
    }

    fun release() {
        // Only the pending player events are cancelled. A listener already set on a view stays
        // until one of its callbacks restores the original.
        playerEvents.cancelAll()
    }
}
