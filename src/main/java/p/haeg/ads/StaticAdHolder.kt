/*
 * Holder that takes its info at construction and keeps it in its own field instead of the base
 * cache, so the base release clears it through setCachedInfo. It never builds a listener and uses
 * the ad object itself as its source.
 */
package p.haeg.ads

internal class StaticAdHolder(
    private val adNetworkParams: AdNetworkParams,
    private var info: AdDetails?
) : WeakAdHolder() {

    override fun createResult(): Nothing? {
        return null
    }

    override fun createInfo(): AdDetails? {
        return getInfo()
    }

    override fun createSource(): Any? {
        return getParams().getAdObject()
    }

    override fun setCachedInfo(info: AdDetails?) {
        this.info = info
    }

    override fun getParams(): AdNetworkParams {
        return adNetworkParams
    }

    override fun getInfo(): AdDetails? {
        return info
    }

}
