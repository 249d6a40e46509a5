/*
 * Parses the "rewardedinterstitial" section of a config JSON into a tag record, a generic-object
 * record and two dynamic-poller detail records. The init block narrows formatJson to that section
 * when it is present and then calls parseConfig. parseConfig runs the base parse and then each
 * section parser in turn. Every parser falls back to a default-constructed record when its key is
 * missing.
 */
package p.haeg.ads

import com.mibefen.sdk.configuration.model.adnetworks.RefDynamicPollerConfigAdNetworksDetails
import com.mibefen.sdk.configuration.model.adnetworks.RefGenericConfigAdNetworksDetails
import com.mibefen.sdk.configuration.model.adnetworks.RefJsonConfigAdNetworksDetails
import org.json.JSONObject

open class RewardedInterstitialConfig(json: JSONObject?, reflectionId: ObjectRefId) : BaseRewardedConfig(
    reflectionId, json, "rewardedinterstitial"
) {

    lateinit var adPollerConfig: RefDynamicPollerConfigAdNetworksDetails
    lateinit var exoplayerDynamicPoller: RefDynamicPollerConfigAdNetworksDetails
    lateinit var genericConfig: RefGenericConfigAdNetworksDetails

    init {
        // Without the key, formatJson is left unchanged here.
        if (json?.has("rewardedinterstitial") == true) {
            this.formatJson = json.optJSONObject("rewardedinterstitial")
        }
        parseConfig()
    }

    /**
     * Marked final because init calls it; this way no subclass override can run before that
     * subclass's own fields are initialised.
     */
    final override fun parseConfig() {
        super.parseConfig()
        parseTagConfig()
        parseGenericConfig()
        parseAdPollerConfig()
        parseExoplayerPollerConfig()
    }

    fun parseAdPollerConfig() {
        // Key "adpc" feeds adPollerConfig; a missing object gives a default-constructed record
        // instead of leaving the lateinit unset.
        val pollerJson = formatJson.optJSONObject("adpc")
        if (pollerJson == null) {
            adPollerConfig = RefDynamicPollerConfigAdNetworksDetails()
            return
        }
        adPollerConfig = gson.fromJson(pollerJson.toString(), RefDynamicPollerConfigAdNetworksDetails::class.java)
    }

    fun parseExoplayerPollerConfig() {
        // Same pattern as parseAdPollerConfig, reading key "epdpc".
        val pollerJson = formatJson.optJSONObject("epdpc")
        if (pollerJson == null) {
            exoplayerDynamicPoller = RefDynamicPollerConfigAdNetworksDetails()
            return
        }
        exoplayerDynamicPoller = gson.fromJson(pollerJson.toString(), RefDynamicPollerConfigAdNetworksDetails::class.java)
    }

    fun parseGenericConfig() {
        genericConfig = formatJson.optJSONObject("obj")?.let {
            gson.fromJson(it.toString(), RefGenericConfigAdNetworksDetails::class.java)
        } ?: RefGenericConfigAdNetworksDetails()
    }

    fun parseTagConfig() {
        tagDetails = formatJson.optJSONObject("tag")?.let {
            gson.fromJson(it.toString(), RefJsonConfigAdNetworksDetails::class.java)
        } ?: RefJsonConfigAdNetworksDetails()
    }

}
