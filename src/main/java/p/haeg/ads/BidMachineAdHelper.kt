/*
 * Finds the BidMachineAd inside a raw ad object by reflection, using the md value from
 * BidMachine's config for the given format. Returns null when the BidMachine SDK is not on the
 * classpath.
 */
package p.haeg.ads

import com.mibefen.sdk.engine.AdSdk
import com.mibefen.sdk.engine.adformat.AdFormat
import io.bidmachine.BidMachineAd

object BidMachineAdHelper {

    fun findAd(
        adFormat: AdFormat,
        rawAd: Any?
    ): Any? {
        return if (ClassUtils.isAvailable("io.bidmachine.BidMachineAd")) {
            // A config that is not a BaseNativeConfig passes a null md.
            ReflectionUtils.resolveObject(
                ObjectRefId.BID_MACHINE_AD_OBJECT,
                BidMachineAd::class.java,
                rawAd,
                (AdManager.instance.getConfig(
                    AdSdk.BID_MACHINE,
                    adFormat
                ) as? BaseNativeConfig)?.details?.md
            )
        } else {
            null
        }
    }
}
