/*
 * Mutes a Unity video player found in an Activity and reports whether it had been audible.
 * trackVolume locates the VideoPlayerView, muteAndGetState sets its volume to zero, and
 * sendVolumeState passes the earlier state and the player's duration to the callback.
 */
package p.haeg.ads

import android.app.Activity
import com.unity3d.services.ads.video.VideoPlayerView

internal class UnityVolumeTracker(
    playerParams: PlayerParams
) : AbstractPlayerTracker(playerParams), PlayerData {
    init {
        register()
    }

    override fun trackVolume(containerView: Any?, callback: VolumeCallback) {
        // Returns early when ads are disabled or the Unity player class is absent, before
        // VideoPlayerView is touched.
        if (!SdkState.isAdEnabled() || !isClassAvailable("com.unity3d.services.ads.video.VideoPlayerView")) return

        val activity = containerView as? Activity ?: return
        val unityViewPlayer = findView(
            activity, arrayOf("com.unity3d.services.ads.video.VideoPlayerView")
        ) as? VideoPlayerView ?: return

        val state = muteAndGetState(unityViewPlayer)
        sendVolumeState(callback, state, unityViewPlayer.duration.toLong())
    }

    /**
     * Reports the state before muting: volume 0 gives Muted, while any other volume is set to 0
     * and gives UnMuted.
     */
    fun muteAndGetState(unityViewPlayer: VideoPlayerView): VolumeState =
        if (unityViewPlayer.volume == 0f) VolumeState.Muted
        else {
            unityViewPlayer.volume = 0f  // Mute volume
            VolumeState.UnMuted
        }

    fun sendVolumeState(
        callback: VolumeCallback, state: VolumeState, length: Long
    ) = callback.onVolumeChanged(VolumeStateEvent(state, true, length))

    override fun release() {}
}
