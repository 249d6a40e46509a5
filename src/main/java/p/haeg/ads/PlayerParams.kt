/*
 * Bundles what one player extraction needs: the SDK and format, a coroutine scope, an object
 * reference id, and the dispatchers for extraction and callbacks, which default to Default and
 * Main. Optional settings such as the stats preference key and polling config default to null.
 */
package p.haeg.ads

import com.mibefen.sdk.configuration.model.adnetworks.player.PlayerConfigOwner
import com.mibefen.sdk.engine.AdSdk
import com.mibefen.sdk.engine.adformat.AdDataType
import com.mibefen.sdk.engine.adformat.AdFormat
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers

/**
 * reflectionId is the only var property, so it can be reassigned after construction, and because
 * it is a data class property it also changes equals and hashCode results.
 */
data class PlayerParams(
    val adSdk: AdSdk,
    val adFormat: AdFormat,
    val adDataType: AdDataType = AdDataType.UNKNOWN,
    val coroutineScope: CoroutineScope,
    var reflectionId: ObjectRefId,
    val playerExtractorDispatcher: CoroutineDispatcher = Dispatchers.Default,
    val callbackDispatcher: CoroutineDispatcher = Dispatchers.Main,
    val sharedPrefKeyForStats: String? = null,
    val playerConfigOwner: PlayerConfigOwner = PlayerConfigOwner.AD,
    val dynamicPollerParams: PollingConfig? = null
) {
    override fun toString(): String {
        // Lists all ten constructor properties in declaration order; a property added to the
        // constructor must be added here too, or it will not appear in the string.
        return "PlayerParams(" +
                "adSdk=$adSdk, " +
                "adFormat=$adFormat, " +
                "adDataType=$adDataType, " +
                "coroutineScope=$coroutineScope, " +
                "reflectionId=$reflectionId, " +
                "playerExtractorDispatcher=$playerExtractorDispatcher, " +
                "callbackDispatcher=$callbackDispatcher, " +
                "sharedPrefKeyForStats=$sharedPrefKeyForStats, " +
                "playerConfigOwner=$playerConfigOwner, " +
                "dynamicPollerParams=$dynamicPollerParams" +
                ")"
    }
}
