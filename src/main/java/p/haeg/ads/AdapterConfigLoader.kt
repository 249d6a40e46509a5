/*
 * Parses two ad-network sections from the JSON config after the base parsing: "mp_pol" into
 * playerPoller and "lp_adap" into levelPlayAdapter, both through Gson. A missing or non-object
 * section yields a default-constructed object, so both lateinit fields are set once parseConfig
 * has run; reading them earlier throws.
 */
package p.haeg.ads

import com.mibefen.sdk.configuration.model.adnetworks.RefDynamicPollerConfigAdNetworksDetails
import com.mibefen.sdk.configuration.model.adnetworks.RefGenericConfigAdNetworksDetails
import org.json.JSONObject

class AdapterConfigLoader(jsonObject: JSONObject?, jsonMd5: String?) :
    BaseNativeConfig(jsonObject, jsonMd5) {

    lateinit var playerPoller: RefDynamicPollerConfigAdNetworksDetails
    lateinit var levelPlayAdapter: RefGenericConfigAdNetworksDetails

    override fun parseConfig() {
        super.parseConfig()
        loadPlayerPoller()
        loadLevelPlayAdapter()
    }

    fun loadLevelPlayAdapter() {
        val levelPlayAdapterJson = configJson()?.optJSONObject("lp_adap")
        // The section is converted back to a string so Gson can parse it.
        levelPlayAdapter = levelPlayAdapterJson?.let { gson().fromJson(it.toString(), RefGenericConfigAdNetworksDetails::class.java) }
            ?: RefGenericConfigAdNetworksDetails()
    }

    fun loadPlayerPoller() {
        val playerPollerJson = configJson()?.optJSONObject("mp_pol")
        playerPoller = playerPollerJson?.let { gson().fromJson(it.toString(), RefDynamicPollerConfigAdNetworksDetails::class.java) }
            ?: RefDynamicPollerConfigAdNetworksDetails()
    }
}
