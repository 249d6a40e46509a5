/*
 * Banner ad unit configuration that, after the base parsing, reads three optional nested objects
 * from formatConfig and turns each one into a Gson-built details object. When formatConfig is null
 * or a key does not hold a JSON object, the matching field gets a default-constructed instance. So
 * once parseConfig returns normally, all three getters return non-null values.
 */
package p.haeg.ads;

import com.mibefen.sdk.configuration.model.adnetworks.RefDynamicPollerConfigAdNetworksDetails;
import com.mibefen.sdk.configuration.model.adnetworks.RefGenericConfigAdNetworksDetails;

import org.json.JSONObject;

public class BannerAdUnitConfig extends AdUnitConfig {
    public RefGenericConfigAdNetworksDetails genericConfig;

    public RefDynamicPollerConfigAdNetworksDetails dynamicPollerConfig;

    public RefGenericConfigAdNetworksDetails adViewConfig;


    public RefGenericConfigAdNetworksDetails getGenericConfig() {
        return genericConfig;
    }

    public RefDynamicPollerConfigAdNetworksDetails getDynamicPollerConfig() {
        return dynamicPollerConfig;
    }

    public RefGenericConfigAdNetworksDetails getAdViewConfig() {
        return adViewConfig;
    }


    public BannerAdUnitConfig(JSONObject configJSON) {
        super(configJSON, "banner");
    }

    @Override
    public void parseConfig() {
        // The base parse runs first, before the three parsers read formatConfig.
        super.parseConfig();
        parseDynamicPollerConfig();
        parseGenericConfig();
        parseAdViewConfig();
    }

    public final void parseGenericConfig() {

        JSONObject genericJsonObj = null;
        if (formatConfig != null) {
            // optJSONObject returns null when the key is absent or holds something other than an
            // object, which leads to the default instance below.
            genericJsonObj = formatConfig.optJSONObject("a_cid");
        }

        if (genericJsonObj == null) {
            genericConfig = new RefGenericConfigAdNetworksDetails();
        } else {
            // A Gson failure here is not caught and propagates out of parseConfig.
            genericConfig = gson.fromJson(
                    genericJsonObj.toString(), RefGenericConfigAdNetworksDetails.class);
        }
    }

    public final void parseDynamicPollerConfig() {
        // Unlike the other two parsers, any exception here, including a Gson failure, is caught
        // and replaced with a default instance.
        try {
            JSONObject dynamicPollerJsonObj = null;
            if (formatConfig != null) {
                dynamicPollerJsonObj = formatConfig.optJSONObject("cid_pol");
            }

            if (dynamicPollerJsonObj != null) {
                dynamicPollerConfig = gson.fromJson(dynamicPollerJsonObj.toString(),
                        RefDynamicPollerConfigAdNetworksDetails.class);
            } else {
                dynamicPollerConfig = new RefDynamicPollerConfigAdNetworksDetails();
            }
        } catch (Exception e) {
            dynamicPollerConfig = new RefDynamicPollerConfigAdNetworksDetails();
        }
    }

    public final void parseAdViewConfig() {
        JSONObject adViewJsonObj = null;
        if (formatConfig != null) {
            adViewJsonObj = formatConfig.optJSONObject("m_ad_v_ad_l");
        }

        if (adViewJsonObj == null) {
            adViewConfig = new RefGenericConfigAdNetworksDetails();
        } else {
            // Same handling as the generic config: an absent key gives a default instance, and a
            // Gson failure propagates.
            adViewConfig = gson.fromJson(
                    adViewJsonObj.toString(), RefGenericConfigAdNetworksDetails.class);
        }
    }

}
