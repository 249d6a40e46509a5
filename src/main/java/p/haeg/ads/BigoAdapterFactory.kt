/*
 * Chooses a Bigo interstitial adapter from the kind of data the ad carries. VAST ads are read from
 * the ad view through BigoVastAdSource, and other ads from the ad object through AdDataLoader with
 * VAST and MRAID ref ids. The loaded source is stored on the params, and its adDataType then picks
 * the VAST, JSON or default adapter.
 */
package p.haeg.ads

import com.mibefen.sdk.engine.AdSdk
import com.mibefen.sdk.engine.adformat.AdDataType
import com.mibefen.sdk.engine.adformat.AdFormat
import java.lang.ref.WeakReference

class BigoAdapterFactory : AdNetworkAdapterFactory {
    override fun createAdapter(adNetworkParams: AdNetworkParams): AdCallback {
        // The config is always fetched for INTERSTITIAL, and the cast throws unless it is a
        // BigoInterstitialConfig.
        val config =
            AdManager.instance.getConfig(
                AdSdk.BIGO_ADS,
                AdFormat.INTERSTITIAL
            ) as BigoInterstitialConfig
        val adDataSource =
            if (adNetworkParams.isVast) BigoVastAdSource(
                AdFormat.INTERSTITIAL,
                config
            ).apply { loadAdView(WeakReference(adNetworkParams.adView)) } else {
                AdDataLoader(
                    AdFormat.INTERSTITIAL,
                    config,
                    BigoRefIdParams(
                        ObjectRefId.BIGO_INTERSTITIAL_VAST_DATA,
                        ObjectRefId.BIGO_INTERSTITIAL_MRAID_DATA
                    )
                ).apply { loadAdView(WeakReference(adNetworkParams.adObject)) }
            }
        // The source is stored before any adapter is constructed, and each adapter receives this
        // same params object.
        adNetworkParams.setAdDataSource(adDataSource)

        // Any data type other than VAST or JSON falls through to BigoInterstitialAdapter.
        return when (adDataSource.adDataType) {
            AdDataType.VAST -> BigoVastInterstitialAdapter(adNetworkParams)
            AdDataType.JSON -> BigoJsonInterstitialAdapter(adNetworkParams)
            else -> BigoInterstitialAdapter(adNetworkParams)
        }
    }
}
