/*
 * Decides whether a stored Amazon bid response applies to the incoming ad and, if so, returns a
 * banner mediator. createMediator checks three things in order: a stored bid response exists, the
 * ad's markup contains the bid identifier, and Amazon is enabled in the config for the ad format.
 * Any failed check, or a format other than banner, yields null. The key that is compared is cut
 * from the ad's markup, or from its data when the markup is null, empty or blank. The cut starts
 * at the configured key and runs for the configured length.
 */
package p.haeg.ads

import com.mibefen.sdk.engine.AdSdk
import com.mibefen.sdk.engine.adformat.AdFormat

internal class AmazonBidHandler(
    private val adNetworkParams: AdNetworkParams,
) : AdNetworkAdapter {
    override fun createMediator(adData: AdDataBase<*>?): AdFactory? {
        if (!hasBidResponse()) return null
        if (!matchesBid(adData)) return null
        if (isDisabled()) return null
        return when (adNetworkParams.getAdDetails().getAdFormat()) {
            AdFormat.BANNER -> AmazonBannerMediatorHandler()
            else -> null
        }
    }

    private fun hasBidResponse(): Boolean {
        return AmazonBidStore.getBidResponse(adNetworkParams) != null
    }

    private fun isDisabled(): Boolean {
        return !ConfigRegistry.getInstance().isEnabled(AdSdk.AMAZON, adNetworkParams.getAdDetails().getAdFormat())
    }

    private fun extractBidKey(adData: AdDataBase<*>?): String? {
        val config = ConfigRegistry.getInstance().getConfig(AdSdk.AMAZON, adNetworkParams.getAdDetails().getAdFormat()) as? AdUnitConfig
        // Only a String result is searched further, so non-string data ends the match with null.
        val adObject = adData?.getAdMarkup()?.takeIf { it.isNotEmpty() && !it.isBlank() } ?: adData?.data
        val adString = adObject as? String

        return adString
            ?.takeIf { !it.isBlank() }
            ?.let { adValue ->
                config?.getDetails()?.let { details ->
                    extractSubstring(details.key, adValue, details.ml.toInt())
                }
            }
    }

    private fun matchesBid(adData: AdDataBase<*>?): Boolean {
        return try {
            val bidIdentifier = AmazonBidStore.getBidResponse(adNetworkParams)?.renderingBundle?.getString("bid_identifier")

            !bidIdentifier.isNullOrEmpty() && !bidIdentifier.isBlank() && extractBidKey(adData)?.contains(bidIdentifier) == true
        } catch (e: Exception) {
            SdkLogger.log(e)
            false
        }
    }

    private fun extractSubstring(startSequence: String, originalString: String, length: Int): String? {
        val startPosition = originalString.indexOf(startSequence)

        return if (startPosition >= 0) {
            // substring throws when the slice passes the end; for example, a key found at 10 with
            // length 20 in a 25-character string throws, and matchesBid catches it.
            originalString.substring(startPosition, startPosition + length)
        } else {
            null
        }
    }
}
