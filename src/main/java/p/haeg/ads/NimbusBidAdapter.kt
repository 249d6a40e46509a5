/*
 * Decides whether a Nimbus bid won the mediated auction and, for banners only, supplies a banner
 * view. loadBanner needs a stored Nimbus response, a matching auction id and an enabled Nimbus SDK
 * for the current format. The match compares the bid's auction_id with one scraped from the ad
 * markup, using the key, length and regex entries of the GAM rewarded config.
 */
package p.haeg.ads

import com.mibefen.sdk.engine.AdSdk
import com.mibefen.sdk.engine.adformat.AdFormat

internal class NimbusBidAdapter(
    val adNetworkParams: AdNetworkParams
) : AdNetworkAdapter {

    fun hasNimbusResponse(): Boolean =
        NimbusResponseProvider.getResponse(adNetworkParams) != null

    fun isSdkDisabled() = !AdManager.getInstance().isEnabled(
        AdSdk.NIMBUS, adNetworkParams.mediatorExtraData.adFormat
    )

    /**
     * The checks short-circuit left to right, so the markup parsing in isAuctionMatched runs only
     * when a response exists.
     */
    override fun loadBanner(mAdData: AdMetaDataExtractor<*>?): AdFactory<*>? =
        if (hasNimbusResponse() && isAuctionMatched(mAdData) && !isSdkDisabled())
            when (adNetworkParams.mediatorExtraData.adFormat) {
                AdFormat.BANNER -> BannerAdView()
                else -> null
            }
        else null

    fun extractAuctionId(adData: AdMetaDataExtractor<*>?): String? {
        val config = AdManager.getInstance().getConfig(
            AdSdk.GAM, adNetworkParams.mediatorExtraData.adFormat
        ) as? BaseRewardedConfig ?: return null
        // Blank markup falls back to the ad's data only when that is a String; otherwise the
        // search ends with null.
        val response = adData?.adMarkup?.takeUnless { it.isBlank() } ?: adData?.data as? String
        if (response.isNullOrBlank()) return null
        val auctionIdEntries = config.inAppBiddingAuctionIDList ?: return null

        // Entries are tried in order and the first non-blank id wins; for example, with key
        // "auction_id": and a regex match of "auction_id":"abc", removing the key leaves "abc",
        // and removing the quotes leaves abc.
        auctionIdEntries.forEach { idData ->
            val key = idData.key
            val length = idData.ml
            val nimbusAuctionIdParamValue = extractSubstringAt(key, response, length.toInt())
            val auctionIdRegex = idData.reg
            // The first match still carries the key and the quotes around the id
            val auctionIdString = nimbusAuctionIdParamValue
                ?.let { Regex(auctionIdRegex).findAll(it).firstOrNull() }
                ?.value?.replace(idData.key, "")?.replace("\"", "")?.trim()
            if (auctionIdString.isNullOrBlank()) return@forEach
            return auctionIdString
        }

        return null
    }


    /**
     * Takes lengthToExtract characters from the first occurrence of targetString, or returns null
     * if it is absent; if the source ends sooner, substring throws, and isAuctionMatched turns
     * that into false.
     */
    fun extractSubstringAt(targetString: String, source: String, lengthToExtract: Int): String? {
        val index = source.indexOf(targetString)
        return if (index >= 0) {
            source.substring(index, index + lengthToExtract)
        } else {
            null
        }
    }

    /**
     * Any exception from the lookup or the parsing is logged and counted as no match.
     */
    fun isAuctionMatched(adData: AdMetaDataExtractor<*>?): Boolean {
        return try {
            val nimbusAuctionId = NimbusResponseProvider.getResponse(adNetworkParams)?.bid?.auction_id
            (!nimbusAuctionId.isNullOrBlank()
                    && nimbusAuctionId == extractAuctionId(adData))
        } catch (e: Exception) {
            SdkLogger.log(e)
            false
        }
    }
}
