/*
 * Supplies the base adapter with the given network parameters and returns their ad object
 * unchanged. It builds its listener through the rewarded adapter factory and never provides an
 * extra listener.
 */
package p.haeg.ads

class BasicAdNetworkAdapter (val adNetworkParams: AdNetworkParams) : BaseAdapter() {

    override fun getParams() = adNetworkParams

    override fun getAdObject(): Any? = getParams().mediatorExtraData.mediatorSdk.let {
        getParams().adObject
    }

    override fun createListener(): AdListener2? = RewardedAdapterFactory().createAdapter(getParams())

    override fun createExtraListener(): Nothing? = null

}
