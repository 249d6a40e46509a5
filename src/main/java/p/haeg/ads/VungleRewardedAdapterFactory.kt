/*
 * Chooses the rewarded adapter for a Vungle ad by first building an extractor and then checking
 * the data type it reports. The extractor is stored in adNetworkParams.adResponse before either
 * adapter is built, so both adapters read the same extracted data.
 */
package p.haeg.ads

import com.mibefen.sdk.engine.adformat.AdDataType
import com.mibefen.sdk.engine.adformat.AdFormat
import java.lang.ref.WeakReference

internal class VungleRewardedAdapterFactory: AdNetworkAdapterFactory {
    override fun createAdapter(adNetworkParams: AdNetworkParams): AdCallback {
        // Markup ads are parsed from the markup, other ads from the ad object. Both are held
        // through weak references.
        val adData : AdMetaDataExtractor<*> = if (adNetworkParams.isMarkupAd) {
            AdMarkupParser(AdFormat.REWARDED).also {
                it.bindView(WeakReference<Any>(adNetworkParams.markup))
            }
        } else {
            VungleAdDataSource(AdFormat.REWARDED).also {
                it.bindView(WeakReference<Any>(adNetworkParams.adObject))
            }
        }

        // Set before the adapter is constructed, so the adapter created below sees it.
        adNetworkParams.adResponse = adData

        // Only JSON data gets VungleRewardedAdapter; every other data type gets the fallback.
        return when (adData.getAdDataType()) {
            AdDataType.JSON -> {
                // Both adapters receive the same params, which now carry the extractor as
                // adResponse.
                VungleRewardedAdapter(adNetworkParams)
            }
            else -> {
                VungleRewardedFallbackAdapter(adNetworkParams)
            }
        }
    }
}
