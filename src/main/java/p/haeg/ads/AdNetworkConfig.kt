/*
 * Builds the per-format ad-network settings from a remote JSON config. The constructor picks the
 * object stored under the ad-format key and passes it to four section parsers. Each parser reads
 * one keyed sub-object ("wv", "cid", "obj" or "dpc") and uses Gson to turn it into the matching
 * public field. A field keeps its empty default when its key is missing. The fields are public
 * vars, so callers read them after construction and may also replace them.
 */
package p.haeg.ads

import com.mibefen.sdk.configuration.model.adnetworks.RefDynamicPollerConfigAdNetworksDetails
import com.mibefen.sdk.configuration.model.adnetworks.RefGenericConfigAdNetworksDetails
import com.mibefen.sdk.configuration.model.adnetworks.RefJsonConfigAdNetworksDetails
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import org.json.JSONObject

open class AdNetworkConfig(adFormatRemoteConfig: JSONObject?, adFormat: String) : AdFormatPlayerConfigs(adFormatRemoteConfig, adFormat) {

    private val gson: Gson = GsonBuilder().create()
    /**
     * Starts empty, so parsing without a remote format object finds no keys and leaves every field
     * at its default.
     */
    private var adConfigJson: JSONObject = JSONObject()

    var webViewConfig: RefGenericConfigAdNetworksDetails =
        RefGenericConfigAdNetworksDetails()
    var jsonConfig: RefJsonConfigAdNetworksDetails = RefJsonConfigAdNetworksDetails()
    var objectConfig: RefGenericConfigAdNetworksDetails =
        RefGenericConfigAdNetworksDetails()
    var dynamicPollerConfig: RefDynamicPollerConfigAdNetworksDetails =
        RefDynamicPollerConfigAdNetworksDetails()

    init {
        adFormatRemoteConfig?.also {
            it.optJSONObject(adFormat)?.also {
                adConfigJson = it
                parseAllConfigs()
            }
        }
        // Runs whether or not a format object was found. Without one, adConfigJson is still empty
        // and no field changes.
        parseAllConfigs()
    }


    private fun parseAllConfigs() {
        parseWebViewConfig()
        parseJsonConfig()
        parseObjectConfig()
        parseDynamicPollerConfig()
    }

    private fun parseWebViewConfig() {
        adConfigJson.optJSONObject("wv")?.let {
            // Gson works from the section's JSON text. A present but empty object such as {} still
            // replaces the default with a newly deserialized instance.
            webViewConfig = gson.fromJson(it.toString(),
                RefGenericConfigAdNetworksDetails::class.java)
        }
    }

    private fun parseJsonConfig() {
        adConfigJson.optJSONObject("cid")?.let {
            jsonConfig = gson.fromJson(it.toString(),
                RefJsonConfigAdNetworksDetails::class.java)
        }
    }

    private fun parseObjectConfig() {
        adConfigJson.optJSONObject("obj")?.let {
            objectConfig = gson.fromJson(it.toString(),
                RefGenericConfigAdNetworksDetails::class.java)
        }
    }

    private fun parseDynamicPollerConfig() {
        adConfigJson.optJSONObject("dpc")?.let {
            dynamicPollerConfig = gson.fromJson(it.toString(),
                RefDynamicPollerConfigAdNetworksDetails::class.java)
        }
    }

}
