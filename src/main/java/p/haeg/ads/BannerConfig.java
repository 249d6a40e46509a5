/*
 * Holds the banner section of a format-group JSON as four settings objects, parsed with Gson from
 * the keys "data", "wv", "fno" and "fview". The constructor takes the "banner" object, or an empty
 * one when that key is absent, and runs every parse method at once, so each field is set before
 * any getter runs. Each parse method falls back to a fresh default object when its key is missing
 * or is not a JSON object.
 */
package p.haeg.ads;

import androidx.annotation.NonNull;

import com.mibefen.sdk.configuration.model.adnetworks.RefGenericConfigAdNetworksDetails;
import com.mibefen.sdk.configuration.model.adnetworks.RefJsonConfigAdNetworksDetails;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import org.json.JSONObject;

public class BannerConfig extends AdFormatPlayerConfigs {

    public final Gson gson = new GsonBuilder().create();
    public JSONObject bannerObject;

    public RefGenericConfigAdNetworksDetails wvConfig;

    public RefGenericConfigAdNetworksDetails fviewConfig;
    public RefGenericConfigAdNetworksDetails fnoConfig;
    public RefJsonConfigAdNetworksDetails dataConfig;

    public BannerConfig(JSONObject formatGroupHierarchy) {
        super(formatGroupHierarchy, "banner");
        bannerObject = new JSONObject();
        // has() guards only against a missing key; with the empty default object every parse
        // method takes its default branch.
        if (formatGroupHierarchy != null && formatGroupHierarchy.has("banner")) {
            bannerObject = formatGroupHierarchy.optJSONObject("banner");
        }
        // Parsing runs inside the constructor; the parse methods are final, so a subclass cannot
        // change what runs here.
        parseAll();
    }

    @NonNull
    public RefGenericConfigAdNetworksDetails getFviewConfig() {
        return fviewConfig;
    }

    @NonNull
    public RefGenericConfigAdNetworksDetails getFnoConfig() {
        return fnoConfig;
    }

    @NonNull
    public RefJsonConfigAdNetworksDetails getDataConfig() {
        return dataConfig;
    }

    @NonNull
    public RefGenericConfigAdNetworksDetails getWvConfig() {
        return wvConfig;
    }

    public final void parseData() {
        JSONObject dataObject = bannerObject.optJSONObject("data");
        if (dataObject == null) {
            dataConfig = new RefJsonConfigAdNetworksDetails();
            return;
        }
        // The object is re-serialised with toString so Gson can map its fields by name onto the
        // settings class.
        dataConfig = gson.fromJson(dataObject.toString(), RefJsonConfigAdNetworksDetails.class);
    }

    public final void parseFview() {
        JSONObject fviewObject = bannerObject.optJSONObject("fview");
        if (fviewObject == null) {
            fviewConfig = new RefGenericConfigAdNetworksDetails();
            return;
        }
        fviewConfig = gson.fromJson(fviewObject.toString(), RefGenericConfigAdNetworksDetails.class);
    }

    public final void parseFno() {
        JSONObject fnoObject = bannerObject.optJSONObject("fno");
        if (fnoObject == null) {
            fnoConfig = new RefGenericConfigAdNetworksDetails();
            return;
        }
        fnoConfig = gson.fromJson(fnoObject.toString(), RefGenericConfigAdNetworksDetails.class);
    }

    public final void parseAll() {
        // Each call writes only its own field, so the order does not matter.
        parseData();
        parseWv();
        parseFno();
        parseFview();
    }

    public final void parseWv() {
        JSONObject wvObject = bannerObject.optJSONObject("wv");
        if (wvObject == null) {
            wvConfig = new RefGenericConfigAdNetworksDetails();
            return;
        }
        wvConfig = gson.fromJson(wvObject.toString(), RefGenericConfigAdNetworksDetails.class);
    }
}
