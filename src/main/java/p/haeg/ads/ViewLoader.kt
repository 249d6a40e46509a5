package p.haeg.ads

import java.lang.ref.WeakReference

class ViewLoader(adNetworkParams: AdNetworkParams) : AdViewHandler(adNetworkParams) {

    /**
     * attachView never passes an exception from handleView to its caller.
     */
    override fun attachView(adView: WeakReference<Any>) {
        try {
            super.handleView(adView, "")
        } catch (e: Exception) {
            // Failures while handling the view are ignored.
        }
    }
}
