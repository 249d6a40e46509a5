/*
 * Reports the Fyber SDK version from InneractiveAdManager and decides whether it is supported by
 * checking that this class can be found by name at runtime.
 */
package p.haeg.ads

import com.mibefen.sdk.engine.AdSdk
import com.fyber.inneractive.sdk.external.InneractiveAdManager

class FyberAdapter : AdapterInfo() {
    override val adSdk: AdSdk = AdSdk.FYBER

    override fun readAdapterVersion(): String {
        return InneractiveAdManager.getVersion()
    }

    override fun isSupported(): Boolean {
        return ClassUtils.isClassAvailable("com.fyber.inneractive.sdk.external.InneractiveAdManager")
    }
}
