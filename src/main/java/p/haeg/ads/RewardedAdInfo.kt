package p.haeg.ads

import org.json.JSONObject

/**
 * Ad network configuration for the rewarded ad format, extending the base [AdNetworkConfig].
 */
class RewardedAdInfo(
    json: JSONObject,
): AdNetworkConfig(json, "rewarded")
