/*
 * Player extractor whose setQuiet, while ads are enabled, searches the player for an object with a
 * setIsQuiet method, passing 4 to the search. It then reflectively calls the first such method
 * with true. onPause cancels extraction.
 */
package p.haeg.ads

internal class PlayerQuietController(
    playerParams: PlayerParams,
) : PlayerExtractor(playerParams), PlayerData {

    init {
        initialize()
    }

    override fun onPause() {
        cancelExtraction()
    }

    override fun setQuiet(player: Any?, callback: QuietCallback) {
        if (SdkState.isAdEnabled) {
            player?.let {
                AdReflection.findObjectWithMethod("setIsQuiet", it, 4)?.also { target ->
                    try {
                        target.javaClass.methods.filter { method -> method.name == "setIsQuiet" }
                            .getOrNull(0)?.invoke(target, true)
                    } catch (e: Exception) {
                        // a failed reflective call leaves the player as it is
                    }
                }
            }
        }
    }
}
