/*
 * Describes the AdMob SDK as an AdapterInfo: support is decided by Utilities.hasClass on the
 * MobileAds class, and the adapter version comes from readVersion.
 */
package p.haeg.ads

import com.mibefen.sdk.engine.AdSdk
import com.google.android.gms.ads.MobileAds

class AdMobAdapterInfo : AdapterInfo() {
    override val adSdk = AdSdk.ADMOB

    override fun readAdapterVersion(): String {
        return readVersion()
    }

    override fun isSupported(): Boolean {
        return Utilities.hasClass("com.google.android.gms.ads.MobileAds")
    }

    companion object {
        internal fun readVersion(): String {
            // Calls MobileAds.getVersion only when the VersionInfo class is found; otherwise the
            // fixed version string is returned.
            return if (Utilities.hasClass("com.google.android.gms.ads.VersionInfo"))
            MobileAds.getVersion().toString() else "23.6.0"
        }
    }
}
