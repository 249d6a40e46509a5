/*
 * Reads web view settings from the interstitial section of an ad-format config. The dynamic poller
 * and generic details are parsed with Gson from the wv_dpc and wv_obj objects.
 */
package p.haeg.ads

import com.mibefen.sdk.configuration.model.adnetworks.RefDynamicPollerConfigAdNetworksDetails
import com.mibefen.sdk.configuration.model.adnetworks.RefGenericConfigAdNetworksDetails
import org.json.JSONObject

class WebViewConfig(configJsonObject: JSONObject) : AdFormatConfig(configJsonObject, "interstitial") {

    lateinit var webViewDynamicPoller: RefDynamicPollerConfigAdNetworksDetails
    lateinit var webView: RefGenericConfigAdNetworksDetails


    /**
     * Both lateinit fields are assigned only here, after super.onInit(), so reading either one
     * before onInit has run throws UninitializedPropertyAccessException.
     */
    override fun onInit() {
        super.onInit()
        loadWebViewDynamicPollerConfig()
        loadWebViewConfig()
    }

    private fun loadWebViewConfig() {
        // A missing format JSON or a missing wv_obj yields default-constructed details rather than
        // null.
        webView = getFormatJson()
            ?.optJSONObject("wv_obj")
            ?.let {
                getGson().fromJson(
                    it.toString(),
                    RefGenericConfigAdNetworksDetails::class.java
                )
            } ?: RefGenericConfigAdNetworksDetails()
    }

    private fun loadWebViewDynamicPollerConfig() {
        webViewDynamicPoller = getFormatJson()
            ?.optJSONObject("wv_dpc")
            ?.let {
                getGson().fromJson(
                    it.toString(),
                    RefDynamicPollerConfigAdNetworksDetails::class.java
                )
            } ?: RefDynamicPollerConfigAdNetworksDetails()
    }

}
