package p.haeg.ads;

import org.json.JSONObject;

public final class InterstitialAdConfig2 extends AdConfig {
    /**
     * Settings come from the "interstitial" section of the root config.
     */
    public InterstitialAdConfig2(JSONObject rootJson) {
        super(rootJson, "interstitial");
    }
}
