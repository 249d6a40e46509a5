/*
 * Keeps the SDK configuration as a JSONObject held in memory by the store. decodeConfig unwraps a
 * URL-encoded "json" field from raw data, and isValidJson checks that a decoded string parses.
 * load parses a given string or, when none is passed, the copy kept in Preferences under the
 * store's file key, guarded by the existence flag. Callers read per-SDK sections through
 * getMediationConfig and getAdSdkConfig. isFresh compares the stored last-update time with a limit
 * read from SdkSettings.
 */
package p.haeg.ads

import com.mibefen.sdk.engine.AdSdk
import org.json.JSONException
import org.json.JSONObject
import java.net.URLDecoder

class SdkConfigStore : BaseConfigStore(ConfigStoreParams("sdk_c.json", "sdk_c_last_update", "ge_sdk_c_exist")),
    ConfigSource {

    private var config = JSONObject()

    override fun getOrCreateEndPoint(): EndPoint<Any> {
        // The endpoint is created on the first call and reused afterwards; the endPoint field is
        // inherited from the base class.
        if (endPoint == null) {
            endPoint = SdkConfigEndPoint(EndpointOptions(false), Any::class.java, null)
        }
        return endPoint as SdkConfigEndPoint
    }

    override fun isEndpointEnabled(): Boolean {
        return (getOrCreateEndPoint() as? SdkConfigEndPoint)?.isEnabled() ?: false
    }

    override fun decodeConfig(rawData: String): String {
        // A missing or empty "json" field throws, and rawData that is not a JSON object makes the
        // JSONObject constructor throw JSONException. Only a successful decode records the SDK and
        // platform versions in Preferences.
        val jsonString = JSONObject(rawData).optString("json", "").let {
            if (it.isNotEmpty()) {
                URLDecoder.decode(it, "utf-8")
            } else {
                throw Exception("Can not decode SDKConfig, something is wrong with config [$rawData] or with key [json]")
            }
        }.also {
            Preferences.getInstance().putString("sdk_last_version", "2.32.1")
            Preferences.getInstance().putString(
                "p_last_version",
                PlatformVersion.get()
            )
        }
        return jsonString
    }

    override fun isValidJson(decodedData: String): Boolean {
        return try {
            JSONObject(decodedData)
            true
        } catch (_: JSONException) {
            false
        }
    }


    override fun reset() {
        existFlag.set(false)
    }

    override fun load(json: String?) {
        var jsonData = json
        // With no input, the copy in Preferences is used only when the existence flag is set;
        // otherwise the current config is kept unchanged.
        if (jsonData == null || jsonData.isEmpty()) {
            if (Preferences.getInstance().getBoolean("ge_sdk_c_exist", false)) {
                jsonData = Preferences.getInstance().getString("sdk_c.json", "")
            } else {
                return
            }
        }
        if (jsonData.isEmpty()) {
            return
        }
        try {
            config = JSONObject(jsonData!!)
        } catch (j: JSONException) {
            Preferences.getInstance().remove("ge_sdk_c_exist")
            Preferences.getInstance().remove("sdk_c_last_update")
            config = JSONObject()
            j.log()
        }
    }

    override fun getConfig(): JSONObject {
        return this.config
    }

    override fun hasConfig(): Boolean {
        return this.config.length() > 12
    }

    override fun isExist(): Boolean {
        return existFlag.get()
    }

    override fun getExpiryTime(): Long {
        return 0
    }

    /**
     * Checks if the SDK configuration data is still valid based on the last modification timestamp
     * and the current age limit defined in the SDK configuration.
     *
     * @return `true` if the configuration data is considered fresh; `false` otherwise.
     */
    override fun isFresh(): Boolean {
        // A missing timestamp reads as 0, so the elapsed time equals the current epoch
        // milliseconds, far beyond the default 259200000 ms limit; a config never saved is
        // therefore not fresh.
        val lastUpdate = Preferences.getInstance().getLong("sdk_c_last_update", 0L)
        // default age limit: three days
        val ageLimit = SdkSettings.sdkHolder.getLong("delay_time", 259200000L)
        return (System.currentTimeMillis() - lastUpdate) < ageLimit
    }

    fun getMediationConfig(adSdk: AdSdk): JSONObject? {
        return try {
            // A "mediations" value that is not an object makes getJSONObject throw, which is
            // logged and yields null. A missing entry for the SDK's lower-case name also yields
            // null.
            if (config.has("mediations")) {
                config.getJSONObject("mediations").optJSONObject(adSdk.getLowerCaseName())
            } else {
                null
            }
        } catch (e: JSONException) {
            e.log()
            null
        }
    }

    fun getAdSdkConfig(adSdk: AdSdk): JSONObject? {
        return try {
            if (config.has("adSdks")) {
                config.getJSONObject("adSdks").optJSONObject(adSdk.getLowerCaseName())
            } else {
                null
            }
        } catch (e: JSONException) {
            e.log()
            null
        }
    }

    override fun onCleared() {
    }

    /**
     * Stores the experimental feature sample value taken from the config
     */
    override fun logSample() {
        Preferences.getInstance().putDouble(
            "exp_sample",
            config.optDouble("e_s", 0.0)
        )
    }



}
