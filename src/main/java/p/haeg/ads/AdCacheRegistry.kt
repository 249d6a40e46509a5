/*
 * Process-wide registry that keeps ad entries keyed by AdFormat in separate loaded, pending and
 * failed maps, plus a set of ad tags for each format.
 */
package p.haeg.ads

import com.mibefen.sdk.engine.adformat.AdFormat
import java.util.concurrent.ConcurrentHashMap

internal object AdCacheRegistry {

    var config: InitializationState = InitializationState.NotInitialized

    val loadedAds = ConcurrentHashMap<AdFormat, AdCacheEntry>()
    val pendingAds = ConcurrentHashMap<AdFormat, AdCacheEntry>()
    val failedAds = ConcurrentHashMap<AdFormat, AdCacheEntry>()
    val adTags = ConcurrentHashMap<AdFormat, Set<String>>()

    fun addAdTag(adFormat: AdFormat, adTag: String?) {
        if(adTag == null) return
        // Null tags are ignored, and each call stores a new set, so a repeated tag is kept only
        // once.
        adTags[adFormat] = (adTags[adFormat] ?: emptySet()).plus(listOf(adTag))
    }
}
