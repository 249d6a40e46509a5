/*
 * Reports whether the Mintegral SDK is present and which version it has by reading
 * MBConfiguration.SDK_VERSION through reflection.
 */
package p.haeg.ads

import com.mibefen.sdk.engine.AdSdk
import com.mbridge.msdk.out.MBConfiguration

class MintegralAdapter : AdapterInfo() {
    companion object {
        fun readSdkVersion(): String {
            return try {
                val version = AdapterUtils.readStaticField(MBConfiguration::class.java, "SDK_VERSION")
                // A version without an underscore is used as it is; otherwise the part after the
                // first underscore is used, for example "abc_1.2" gives "1.2". Any failure gives
                // "0".
                if (!version.contains("_")) {
                    version
                } else {
                    version.split("_")[1]
                }
            } catch (e: Exception) {
                SdkLogger.log(e)
                "0"
            }
        }
    }

    override fun isSupported(): Boolean = ClassAvailability.isClassPresent("com.mbridge.msdk.out.MBConfiguration")
    override val adSdk: AdSdk = AdSdk.MINTEGRAL
    override fun readAdapterVersion(): String = readSdkVersion()
}
