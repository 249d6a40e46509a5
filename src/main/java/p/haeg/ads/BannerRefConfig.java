/*
 * Turns the "banner" section of an ad network's JSON config into typed details objects, one per
 * sub-key, by handing each sub-object's text to Gson. The constructor picks the section and calls
 * loadAll, which runs every parse method. Each parse method reads json, so json must be set before
 * loadAll runs. Calling a parse method again after json changes refreshes only that method's
 * field. listenerConfig has no getter and is read through its public field.
 */
package p.haeg.ads;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.mibefen.sdk.configuration.model.adnetworks.RefGenericConfigAdNetworksDetails;
import com.mibefen.sdk.configuration.model.adnetworks.RefJsonConfigAdNetworksDetails;
import com.mibefen.sdk.configuration.model.adnetworks.RefStringConfigAdNetworksDetails;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import org.json.JSONObject;

/**
 * Reference settings for one ad network, read from the "banner" section. After construction every
 * details field is non-null, because a missing key yields an empty default.
 */
public class BannerRefConfig {
    /**
     * One Gson instance is built per config object and shared by every parse method.
     */
    public final Gson gson = new GsonBuilder().create();
    /**
     * Starts as an empty object, so the parse methods can run even when there is no banner
     * section.
     */
    public JSONObject json = new JSONObject();
    public RefJsonConfigAdNetworksDetails altCidConfig;
    public RefStringConfigAdNetworksDetails cidConfig;
    public RefGenericConfigAdNetworksDetails adObjConfig;
    public RefGenericConfigAdNetworksDetails globalObjConfig;
    public RefGenericConfigAdNetworksDetails webViewConfig;
    public RefGenericConfigAdNetworksDetails clickViewConfig;
    public RefGenericConfigAdNetworksDetails adViewConfig;
    public RefGenericConfigAdNetworksDetails listenerConfig;
    public RefGenericConfigAdNetworksDetails altClickViewConfig;

    /**
     * When mainObject is null or has no "banner" object, json stays an empty object and every
     * field gets its default.
     */
    public BannerRefConfig(@Nullable JSONObject mainObject) {
        // optJSONObject returns null both for a missing key and for a value that is not an object,
        // so a "banner" string is treated as no section.
        if (mainObject != null && mainObject.optJSONObject("banner") != null) {
            this.json = mainObject.optJSONObject("banner");
        }
        this.loadAll();
    }

    public RefJsonConfigAdNetworksDetails getAltCidConfig() {
        return altCidConfig;
    }

    public RefStringConfigAdNetworksDetails getCidConfig() {
        return cidConfig;
    }

    public RefGenericConfigAdNetworksDetails getAdObjConfig() {
        return adObjConfig;
    }

    public RefGenericConfigAdNetworksDetails getGlobalObjConfig() {
        return globalObjConfig;
    }

    @NonNull
    public RefGenericConfigAdNetworksDetails getWebViewConfig() {
        return webViewConfig;
    }

    public RefGenericConfigAdNetworksDetails getClickViewConfig() {
        return clickViewConfig;
    }

    public RefGenericConfigAdNetworksDetails getAdViewConfig() {
        return adViewConfig;
    }

    public RefGenericConfigAdNetworksDetails getAltClickViewConfig() {
        return altClickViewConfig;
    }

    public final void parseWebView() {
        JSONObject webViewObject = json.optJSONObject("wv");
        if (webViewObject == null) {
            // A missing or non-object "wv" gives a default-constructed details object, never null.
            this.webViewConfig = new RefGenericConfigAdNetworksDetails();
        } else {
            // Each section is passed to Gson as a string, because Gson binds JSON text rather than
            // org.json objects.
            this.webViewConfig = gson.fromJson(webViewObject.toString(), RefGenericConfigAdNetworksDetails.class);
        }
    }

    /**
     * Each parser reads its own key and writes its own field, so the order of these calls does not
     * matter.
     */
    public final void loadAll() {
        // Key to field: "g_obj" fills globalObjConfig, "wv" fills webViewConfig, "listener" fills
        // listenerConfig, "ad_obj" fills adObjConfig, "cid" fills cidConfig, "alt_cid" fills
        // altCidConfig and "cview" fills clickViewConfig.
        parseGlobalObj();
        parseWebView();
        parseListener();
        parseAdObj();
        parseCid();
        parseAltCid();
        parseClickView();
        // Field names differ from the keys here. "a_c_v" fills altClickViewConfig and "a_cview"
        // fills adViewConfig.
        parseActiveCView();
        parseActiveAdView();
    }

    public final void parseAdObj() {
        JSONObject adObjObject = json.optJSONObject("ad_obj");
        if (adObjObject == null) {
            this.adObjConfig = new RefGenericConfigAdNetworksDetails();
        } else {
            // Gson ignores keys that the details class lacks, so extra entries inside "ad_obj" are
            // dropped without error.
            this.adObjConfig = gson.fromJson(adObjObject.toString(), RefGenericConfigAdNetworksDetails.class);
        }
    }

    public final void parseGlobalObj() {
        JSONObject globalObjectObject = json.optJSONObject("g_obj");
        if (globalObjectObject == null) {
            this.globalObjConfig = new RefGenericConfigAdNetworksDetails();
        } else {
            // Values that do not fit the details field types make fromJson throw
            // JsonSyntaxException. The parse methods do not catch it, so it leaves the
            // constructor.
            this.globalObjConfig = gson.fromJson(globalObjectObject.toString(), RefGenericConfigAdNetworksDetails.class);
        }
    }

    public final void parseClickView() {
        JSONObject clickViewObject = json.optJSONObject("cview");
        if (clickViewObject == null) {
            this.clickViewConfig = new RefGenericConfigAdNetworksDetails();
        } else {
            // For example, a "cview" holding an object fills clickViewConfig from it, while a
            // "cview" holding the number 5 leaves the default.
            this.clickViewConfig = gson.fromJson(clickViewObject.toString(), RefGenericConfigAdNetworksDetails.class);
        }
    }

    public final void parseActiveAdView() {
        JSONObject adViewObject = json.optJSONObject("a_cview");
        if (adViewObject == null) {
            this.adViewConfig = new RefGenericConfigAdNetworksDetails();
        } else {
            this.adViewConfig = gson.fromJson(adViewObject.toString(), RefGenericConfigAdNetworksDetails.class);
        }
    }

    public final void parseActiveCView() {
        // A key that is missing, or whose value is not a JSON object, yields the empty default
        // rather than an error.
        JSONObject altClickViewObject = json.optJSONObject("a_c_v");
        if (altClickViewObject == null) {
            this.altClickViewConfig = new RefGenericConfigAdNetworksDetails();
        } else {
            this.altClickViewConfig = gson.fromJson(altClickViewObject.toString(), RefGenericConfigAdNetworksDetails.class);
        }
    }

    public final void parseListener() {
        JSONObject listenerObject = json.optJSONObject("listener");
        if (listenerObject == null) {
            this.listenerConfig = new RefGenericConfigAdNetworksDetails();
        } else {
            // Parsed like the other keys, but read only through the public field, since there is
            // no getter.
            this.listenerConfig = gson.fromJson(listenerObject.toString(), RefGenericConfigAdNetworksDetails.class);
        }
    }

    /**
     * "alt_cid" binds to the JSON-valued details type and "cid" to the string-valued one. All
     * other keys use the generic type.
     */
    public final void parseAltCid() {
        JSONObject altCidObject = json.optJSONObject("alt_cid");
        if (altCidObject == null) {
            // A missing "alt_cid" still yields the JSON-valued type, so altCidConfig is never null
            // after loadAll.
            this.altCidConfig = new RefJsonConfigAdNetworksDetails();
        } else {
            this.altCidConfig = gson.fromJson(altCidObject.toString(), RefJsonConfigAdNetworksDetails.class);
        }
    }

    public final void parseCid() {
        JSONObject cidObject = json.optJSONObject("cid");
        if (cidObject == null) {
            // A missing "cid" likewise yields an empty string-valued details object.
            this.cidConfig = new RefStringConfigAdNetworksDetails();
        } else {
            this.cidConfig = gson.fromJson(cidObject.toString(), RefStringConfigAdNetworksDetails.class);
        }
    }

}
