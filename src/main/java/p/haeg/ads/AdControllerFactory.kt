/*
 * A factory that turns AdNetworkParams into an AdControllerImpl, returned as the AdCallback the
 * adapter factory interface expects.
 */
package p.haeg.ads

class AdControllerFactory : AdNetworkAdapterFactory {
    /**
     * Creates a new AdControllerImpl on every call.
     */
    override fun createAdapter(adNetworkParams: AdNetworkParams): AdCallback {
        return AdControllerImpl(adNetworkParams)
    }
}
