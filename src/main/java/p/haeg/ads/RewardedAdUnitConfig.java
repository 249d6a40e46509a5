/*
 * Rewarded ad unit configuration that passes its JSON, which may be null, with the "rewarded"
 * label to AdUnitTypeConfig.
 */
package p.haeg.ads;

import androidx.annotation.Nullable;

import org.json.JSONObject;

public class RewardedAdUnitConfig extends AdUnitTypeConfig {

    public RewardedAdUnitConfig(@Nullable JSONObject configJSON) {
        super(configJSON, "rewarded");
    }
}
