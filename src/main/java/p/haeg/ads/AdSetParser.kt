/*
 * Reads the ad object's JSON text, stores the first ad of the first ad set on the params, and
 * marks the ad set loaded only when that ad exists.
 */
package p.haeg.ads

import org.json.JSONObject

internal object AdSetParser {

    fun applyAdSetResponse(adNetworkParams: AdNetworkParams) {
        try {
            val adSetResponse = AdObjectReader.readJson(adNetworkParams.adObject)
            val json = JSONObject(adSetResponse ?: "")
            // Each opt call yields null for a missing key or index, so a short chain sets adJson
            // to null instead of throwing.
            val firstAd = json.optJSONArray("adSets")?.optJSONObject(0)?.optJSONArray("ads")?.optJSONObject(0)
            adNetworkParams.adJson = firstAd

            adNetworkParams.adJson?.let {
                adNetworkParams.isAdSetLoaded = true
            }
        } catch (e: Exception) {

        }
    }
}
