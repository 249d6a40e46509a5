/*
 * Builds the IronSource banner adapter after choosing how its ad data is read. JSON params get a
 * JSON data task over adData. Other params get the IronSource banner task over the ad object,
 * using the registered config and the mediator details. The chosen task holds its object weakly,
 * is set as the params' data source and is asked for its data type before the adapter is built.
 */
package p.haeg.ads

import com.mibefen.sdk.engine.AdSdk
import com.mibefen.sdk.engine.adformat.AdFormat
import java.lang.ref.WeakReference

class IronSourceBannerAdapterFactory : AdNetworkAdapterFactory {
    override fun create(adNetworkParams: AdNetworkParams): AdCallback {
        val config = ConfigRegistry.getInstance()
            .getConfig(AdSdk.IRONSOURCE, AdFormat.BANNER) as IronSourceBannerConfig
        val adFormat = AdFormat.BANNER
        val ironSourceBannerDataTask: AdDataBase
        val adObject: Any?
        if (adNetworkParams.isJson) {
            ironSourceBannerDataTask = JsonAdDataTask(adFormat)
            adObject = adNetworkParams.adData
        } else {
            ironSourceBannerDataTask = IronSourceBannerDataTask(
                config,
                adNetworkParams.mediatorExtraData.mediatorSdk,
                adFormat,
                adNetworkParams.mediatorExtraData.mediationAdUnitId
            )
            adObject = adNetworkParams.adObject
        }
        ironSourceBannerDataTask.adObject = WeakReference(adObject)
        adNetworkParams.dataSource = ironSourceBannerDataTask
        ironSourceBannerDataTask.getDataType()
        return  IronSourceBannerAdapter(adNetworkParams )
    }
}
