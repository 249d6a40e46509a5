/*
 * Adds no behaviour of its own: the constructor only hands the root JSON and the section key to
 * AdConfig.
 */
package p.haeg.ads;

import org.json.JSONObject;

public final class BigoInterstitialConfig extends AdConfig {
    /**
     * Settings come from the "interstitial" section of the root config.
     */
    public BigoInterstitialConfig(JSONObject rootJson) {
        super(rootJson, "interstitial");
    }
}
