package p.haeg.ads

import com.mibefen.sdk.configuration.model.adnetworks.RefGenericConfigAdNetworksDetails
import com.google.gson.GsonBuilder

import org.json.JSONObject

internal class InterstitialConfig(item: JSONObject?) : AdFormatPlayerConfigs(item, "interstitial") {
    var webViewDetails = RefGenericConfigAdNetworksDetails()
    var maxAdViewDetails = RefGenericConfigAdNetworksDetails()

    /**
     * Both details keep their defaults when "interstitial" is absent. When it is present, each
     * parser replaces its field if its own key is there.
     */
    init {
        item?.optJSONObject("interstitial")?.let {
            parseMaxAdView(it)
            parseWebView(it)
        }
    }

    private fun parseMaxAdView(json: JSONObject) {
        val mavJsonObject = json.optJSONObject("max_adview")
        val gson = GsonBuilder().create()
        // An absent "max_adview" object keeps the default details. parseWebView does the same
        // for "wv".
        val mavJson = mavJsonObject?.toString() ?: return
        maxAdViewDetails = gson.fromJson(mavJson, RefGenericConfigAdNetworksDetails::class.java)
    }

    private fun parseWebView(json: JSONObject) {
        val wvJsonObject = json.optJSONObject("wv")
        val gson = GsonBuilder().create()
        val wvJson = wvJsonObject?.toString() ?: return
        webViewDetails = gson.fromJson(wvJson, RefGenericConfigAdNetworksDetails::class.java)
    }
}
