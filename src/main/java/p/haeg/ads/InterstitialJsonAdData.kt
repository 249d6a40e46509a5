/*
 * Extends the interstitial JSON ad data with an "a_data" section, which Gson parses into a
 * RefStringConfigAdNetworksDetails each time onLoaded runs.
 */
package p.haeg.ads

import com.mibefen.sdk.configuration.model.adnetworks.RefStringConfigAdNetworksDetails
import org.json.JSONObject

class InterstitialJsonAdData(adJson: JSONObject?) : BaseJsonAdData(adJson, "interstitial") {

    /**
     * Reading this before onLoaded has run throws UninitializedPropertyAccessException.
     */
    lateinit var additionalData: RefStringConfigAdNetworksDetails

    override fun onLoaded() {
        super.onLoaded()
        parseAdditionalData()
    }

    fun parseAdditionalData() {
        // optJSONObject also gives null when "a_data" holds a non-object value such as a string,
        // so that case gets the default too.
        val optJSONObject = jsonObject?.optJSONObject("a_data")
        val details = optJSONObject?.let {
            gson.fromJson(
                optJSONObject.toString(),
                RefStringConfigAdNetworksDetails::class.java
            )
        }
        // A missing or null "a_data" still leaves a default details object, so the lateinit is
        // always set after parsing.
        additionalData = details ?: RefStringConfigAdNetworksDetails()
    }
}
