/*
 * Reads the native-format config and adds two ref-string detail records: the title from "t_data"
 * and the store URL from "s_data". Each record is parsed from its JSON object. When the key is
 * absent, the record falls back to a default holding the field name, an empty string and 7.
 * parseConfig runs the base parse before both loads, and until it runs, reading either lateinit
 * field throws.
 */
package p.haeg.ads

import com.mibefen.sdk.configuration.model.adnetworks.RefStringConfigAdNetworksDetails
import com.mibefen.sdk.engine.adformat.AdFormat
import org.json.JSONObject

class NativeStoreTitleConfig(json: JSONObject?) : BaseNativeConfig(json, AdFormat.NATIVE.name.lowercase()) {

    lateinit var titleData: RefStringConfigAdNetworksDetails
    lateinit var storeURLData: RefStringConfigAdNetworksDetails

    override fun parseConfig() {
        super.parseConfig()
        loadTitleData()
        loadStoreUrlData()
    }

    fun loadStoreUrlData() {
        storeURLData = configJson()?.optJSONObject("s_data")?.let {
            jsonParser().fromJson(
                it.toString(),
                RefStringConfigAdNetworksDetails::class.java
            )
        } ?: RefStringConfigAdNetworksDetails(
            "store_url",
            "",
            7
        )
    }

    fun loadTitleData() {
        titleData = configJson()?.optJSONObject("t_data")?.let {
            jsonParser().fromJson(
                it.toString(),
                RefStringConfigAdNetworksDetails::class.java
            )
        } ?: RefStringConfigAdNetworksDetails(
            "title",
            "",
            7
        )
    }
}
