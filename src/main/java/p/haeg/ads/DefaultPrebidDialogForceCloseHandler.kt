/*
 * Listens on the ad's event bus for AFTER_AD_FORCE_CLOSED from construction until
 * unregisterForceCloseListener is called. For each event it calls the dialog's non-public
 * handleCloseClick method through reflection.
 */
package p.haeg.ads

import android.app.Dialog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.prebid.mobile.rendering.interstitial.AdBaseDialog

internal class DefaultPrebidDialogForceCloseHandler(private val adNetworkParams: AdNetworkParams) {

    init {
        adNetworkParams.eventBus().register(AdEvent2.AFTER_AD_FORCE_CLOSED, this::afterAdForceClosed)
    }

    fun unregisterForceCloseListener() {
        adNetworkParams.eventBus().unregister(AdEvent2.AFTER_AD_FORCE_CLOSED, this::afterAdForceClosed)
    }

    // Calls the dialog's non-public close handler on the main thread
    private fun afterAdForceClosed(dialog: Dialog?) {
        // Events without a dialog are ignored.
        if (dialog == null) return
        try {
            // The try covers only the method lookup and the launch. An exception thrown by invoke
            // happens later inside the coroutine and is not caught here.
            val method = AdBaseDialog::class.java.getDeclaredMethod("handleCloseClick")
            method.isAccessible = true
            adNetworkParams.coroutineScope().launch(Dispatchers.Main) {
                method.invoke(dialog)
            }
        } catch (e: Exception) {}
    }
}
