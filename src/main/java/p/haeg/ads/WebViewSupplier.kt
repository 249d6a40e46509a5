/*
 * Produces, on each call, a WebView built by VungleWebViewFactory for the held activity.
 */
package p.haeg.ads

import android.app.Activity
import android.webkit.WebView

internal class WebViewSupplier(
    private val activity: Activity,
) : () -> WebView {
    override fun invoke(): WebView {
        return activity.run { VungleWebViewFactory.createWebView(this) }
    }
}
