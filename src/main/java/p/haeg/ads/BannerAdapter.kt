/*
 * Supplies a banner adapter's params, listener and ad object to BaseAdapter. For MAX, AdMob and
 * GAM mediators the ad object is pulled out of the mediated ad through VungleAdProvider with the
 * Vungle banner reference; any other mediator gets the raw ad as it is.
 */
package p.haeg.ads

import com.mibefen.sdk.engine.AdSdk
import com.mibefen.sdk.engine.adformat.AdFormat

class BannerAdapter(private val adNetworkParams: AdNetworkParams) : BaseAdapter() {

    override fun networkParams(): AdNetworkParams {
        return adNetworkParams
    }

    override fun createListener(): AdListener2 {
        return MediatedAdListener().create(networkParams())
    }

    override fun extraObject(): Nothing? {
        return null
    }

    override fun adObject(): Any {
        return when (networkParams().mediatorExtraData.mediatorSdk) {
            AdSdk.MAX,
            AdSdk.ADMOB,
            AdSdk.GAM -> {
                VungleAdProvider.extractAdObject(
                    networkParams().ad,
                    AdFormat.BANNER,
                    ObjectRefId.VUNGLE_BANNER_OBJECT
                )
            }

            else -> {
                networkParams().ad
            }
        }
    }
}
