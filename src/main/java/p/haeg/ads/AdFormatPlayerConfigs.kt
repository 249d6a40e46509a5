/*
 * Parses the "player" section of one ad format's JSON config into player-config details keyed by
 * owner name, and answers lookups by data type and owner. The init block reads
 * fullConfig[adFormat]["player"]. A section holding only "base" is stored under "none"; otherwise
 * each key is parsed on its own. A parse error is logged and leaves the map as filled so far.
 * Lookups fall back to the first stored entry and then to a default config, so they never return
 * null.
 */
package p.haeg.ads

import com.mibefen.sdk.configuration.model.adnetworks.player.PlayerConfigOwner
import com.mibefen.sdk.configuration.model.adnetworks.player.RefPlayerConfigAdNetworksDetails
import com.mibefen.sdk.configuration.model.adnetworks.player.RefPlayerConfigBase
import com.mibefen.sdk.engine.adformat.AdDataType
import com.google.gson.Gson
import org.json.JSONObject

internal open class AdFormatPlayerConfigs(
    fullConfig: JSONObject?,
    val adFormat: String,
) {

    private var playerConfigs: MutableMap<String, RefPlayerConfigAdNetworksDetails> = mutableMapOf()

    init {
        fullConfig?.optJSONObject(adFormat)?.let { adNetworkConfig ->
            adNetworkConfig.optJSONObject("player")?.let { playerJson ->
                try {
                    // keys() is called again below because the first iterator is used up by
                    // toList.
                    playerJson.keys().asSequence().toList().let { keys ->
                        if (keys.size == 1 && keys.contains("base")) {
                            // A lone "base" key means the whole section is one config rather than
                            // a map of owners.
                            playerConfigs["none"] = parseDetails(playerJson)
                        } else {
                            playerJson.keys().forEach { key ->
                                playerJson.optJSONObject(key).let { value ->
                                    playerConfigs[key] = parseDetails(value)
                                }
                            }
                        }
                    }

                } catch (e: Exception) {
                    log(e)
                }
            }
        }
    }

    /**
     * Looks up the config owned by the ad itself.
     */
    fun getPlayerConfig(adDataType: AdDataType): RefPlayerConfigBase {
        return findPlayerConfig(
            adDataType,
            PlayerConfigOwner.AD
        )
    }

    @Throws(IllegalAccessException::class)
    private fun parseDetails(json: JSONObject?): RefPlayerConfigAdNetworksDetails {
        val playerConfig = Gson().fromJson(
            json?.toString(),
            RefPlayerConfigAdNetworksDetails::class.java
        )
        playerConfig?.setup()
        return playerConfig
    }

    fun findPlayerConfig(
        adDataType: AdDataType,
        playerConfigOwner: PlayerConfigOwner,
    ): RefPlayerConfigBase = (if (playerConfigs.containsKey(playerConfigOwner.configName)) {
        playerConfigs[playerConfigOwner.configName]?.getPlayerConfig(adDataType)
    } else {
        playerConfigs.values.firstOrNull()?.getPlayerConfig(adDataType)
    }) ?: RefPlayerConfigBase()
}
