/*
 * Passes these params to AdDataTypeRouterAdapter to get the adapter. The source is always the raw
 * ad object, whatever mediator is set.
 */
package p.haeg.ads

class InterstitialController(private val adNetworkParams: AdNetworkParams) :
    BaseAdapter() {

    override fun createResult(): AdCallback {
        return AdDataTypeRouterAdapter().createAdapter(getParams())
    }

    override fun createSource(): Any? {
        return when (getParams().mediatorExtraData.mediatorSdk) {
            else -> getParams().adObject
        }
    }

    override fun createInfo(): Void? {
        return null
    }

    override fun getParams(): AdNetworkParams {
        return adNetworkParams
    }
}
