/*
 * Reads three integers from the "ric" object under the given ad format key; each is 0 when the
 * config, format or field is missing.
 */
package p.haeg.ads

import org.json.JSONObject

class RicMdConfig(config: JSONObject?, adFormat: String): RicMdProvider {
    var ricObject: JSONObject? = config?.optJSONObject(adFormat)?.optJSONObject("ric")
    override fun getPreRiMd(): Int = ricObject?.optInt("pre_ri_md")?:0
    override fun getLMd(): Int = ricObject?.optInt("l_md")?:0
    override fun getRiMd(): Int = ricObject?.optInt("ri_md")?:0
}
