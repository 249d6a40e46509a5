/*
 * Holds banner metadata pulled from a loaded AdColony ad. loadBannerData finds the AdColonyAdView
 * inside the given ad object by reflection, reads a JSON object from that view, and copies fields
 * from it into public mutable fields. The config comes from AdManager for ADCOLONY and BANNER,
 * both at construction and on reset. Its primary section gives the search depth for the view. Its
 * secondary section gives the method, keys and depth for the JSON read. getData returns the url,
 * and getPayload always returns null.
 */
package p.haeg.ads;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.adcolony.sdk.AdColonyAdView;
import com.mibefen.sdk.engine.AdSdk;
import com.mibefen.sdk.engine.adformat.AdFormat;

import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads AdColony banner fields (url, session id, size, creative id, serve time) from a loaded ad,
 * using the reflection paths in the ADCOLONY BANNER config.
 */
public class AdColonyBannerAdData implements AdResponse<Object> {
    public final AdSdk sdk;
    public BannerConfig config;

    public int width = 0;
    public int height = 0;
    public String url;
    public String sessionId;
    public String creativeId;
    public double serveTime;

    @Override
    public void loadBannerData(@NonNull WeakReference<Object> adReference) {
        // A null reference or a collected referent leaves every field unchanged.
        if (adReference == null || adReference.get() == null) return;
        // Returns before AdColonyAdView is touched when the AdColony classes are absent at
        // runtime.
        if (!ClassAvailability.isClassAvailable("com.adcolony.sdk.AdColonyAdView")) {
            return;
        }
        AdColonyAdView adView = AdReflection.getTypedObject(
                AdObjectKey.ADCOLONY_BANNER_OBJECT,
                AdColonyAdView.class,
                adReference.get(),
                config.getPrimary().getMd());
        // No view found within the configured depth also ends the read, keeping the earlier
        // values.
        if (adView == null) return;

        // The secondary depth is looked up for the sdk given to the constructor and the BANNER
        // format.
        JSONObject jsonData = ReflectionAdDataReader.readJsonData(
                AdObjectKey.ADCOLONY_BANNER_JSON,
                adView,
                config.getSecondary().getMe(),
                config.getSecondary().getKeys(),
                config.getSecondary().getActualMd(sdk, AdFormat.BANNER)
        );

        // A null JSON result skips every assignment.
        if (jsonData != null) {
            try {
                // Each successful read overwrites these four fields, falling back to null or 0
                // when a key is missing.
                sessionId = jsonData.optString("ad_session_id", null);
                url = jsonData.optString("url", null);
                width = jsonData.optInt("width", 0);
                height = jsonData.optInt("height", 0);
                // serve_time and creative id come only from info.device_info. When that object is
                // absent, earlier values are kept; creativeId falls back to "", not null.
                if (jsonData.has("info") && jsonData.getJSONObject("info").has("device_info")) {
                    JSONObject deviceObject = jsonData.getJSONObject("info")
                            .getJSONObject("device_info");
                    // A device_info object without serve_time sets serveTime to 0 rather than
                    // keeping the earlier value.
                    serveTime = deviceObject.optDouble("serve_time", 0);
                    creativeId = deviceObject.optString("raw_ad_creative_id", "");
                }

            } catch (JSONException e) {
                //ignore
            }
        }
    }


    public AdColonyBannerAdData(AdSdk sdk) {
        this.sdk = sdk;
        // config must be set here, since loadBannerData dereferences it without a null check.
        loadConfig();
    }

    @Nullable
    @Override
    public HeaderBiddingProperties getPayload() {
        return null;
    }

    @Override
    public Object getData() {
        // getData is null until a read finds a url, and after that it returns the url.
        return url;
    }

    @Override
    public void reset() {
        // Only the config is reloaded; values read earlier stay in place.
        loadConfig();
    }

    @Nullable
    public String getCreativeId() {
        return creativeId;
    }

    @Nullable
    public String getUrl() {
        return url;
    }

    @Nullable
    public String getSessionId() {
        return sessionId;
    }

    /**
     * Reads the ADCOLONY banner config from the AdManager singleton. The constructor and reset are
     * the only shown callers.
     */
    public final void loadConfig() {
        config = (BannerConfig)
                AdManager
                        .getInstance()
                        .getConfig(AdSdk.ADCOLONY, AdFormat.BANNER);
    }
}
