/*
 * Picks a banner adapter for one ad by detecting its data type from a weakly held ad object. That
 * detector becomes the params' data source before either adapter is built, and any type other than
 * VAST gets the default renderer.
 */
package p.haeg.ads

import com.mibefen.sdk.engine.adformat.AdDataType
import com.mibefen.sdk.engine.adformat.AdFormat
import java.lang.ref.WeakReference

class AdDataTypeRouterAdapter : AdNetworkAdapterFactory {
    override fun create(adNetworkParams: AdNetworkParams): AdCallback {
        val adDataTypeDetector = AdDataTypeDetector(AdFormat.BANNER)
        adDataTypeDetector.adObject = WeakReference(adNetworkParams.adObject)
        adNetworkParams.dataSource=adDataTypeDetector

        return when (adDataTypeDetector.getDataType()) {
            AdDataType.VAST -> OpenWrapDfpPlayerAdapter(adNetworkParams)
            else -> DefaultAdDataRenderer(adNetworkParams)
        }
    }
}
