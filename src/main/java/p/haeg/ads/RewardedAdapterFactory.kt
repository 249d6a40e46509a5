/*
 * Chooses the rewarded adapter by ad data type. An AdDataTypeDetector over a weak reference to the
 * ad object becomes the params' data source. VAST gets OpenWrapRewardedAdapter, and any other type
 * gets DefaultRewardedAdapter.
 */
package p.haeg.ads

import com.mibefen.sdk.engine.adformat.AdDataType
import com.mibefen.sdk.engine.adformat.AdFormat
import java.lang.ref.WeakReference

internal class RewardedAdapterFactory : AdNetworkAdapterFactory {

    override fun createAdapter(adNetworkParams: AdNetworkParams): AdCallback {
        val info = AdDataTypeDetector(AdFormat.REWARDED)
        info.setAdReference(WeakReference(adNetworkParams.adObject))
        adNetworkParams.adDataSource = info
        return when (info.getAdDataType()) {
            AdDataType.VAST -> OpenWrapRewardedAdapter(adNetworkParams)
            else -> DefaultRewardedAdapter(adNetworkParams)
        }
    }
}
