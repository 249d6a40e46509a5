/*
 * Format config bound to the "rewarded" key of the format-group JSON.
 */
package p.haeg.ads;

import org.json.JSONObject;

public final class RewardedConfig extends AdFormatConfig {

    public RewardedConfig(JSONObject formatGroupHierarchy) {
        super(formatGroupHierarchy, "rewarded");
    }
}
