/*
 * Holds a block-list configuration held as JSON. loadConfig parses text passed in, or text stored
 * in Preferences, into sections (clkDomains, domains, bidders, sdk_settings, sdk_config) and
 * decodes an optional priority object with Gson. Most feature getters read nested "ff" objects
 * from sdk_settings on every call and fall back to defaults when keys are missing. Expiry compares
 * a stored last-update time against a delay read from shared config. activeFlag (cleared by
 * deactivate) and ConfigBase's enabledState (used by markInactive and isActive) are separate
 * flags.
 */
package p.haeg.ads

import com.mibefen.sdk.engine.AdSdk
import com.mibefen.sdk.engine.features.FeaturePriorityInfo
import com.google.gson.Gson
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONException
import org.json.JSONObject

internal class BlockListConfig :
    ConfigBase(StorageKeys(fileName = "bl_ge.txt", lastUpdateTimeKey = "bl_last_update", hasDataKey = "ge_bl_exist")),
    BlockListSource {

    /**
     * Each field starts as an empty JSONObject, so getters called before any successful load
     * return their defaults instead of failing.
     */
    private var rawJson: JSONObject = JSONObject()
    private var domainsJson: JSONObject = JSONObject()
    private var clkDomainsJson: JSONObject = JSONObject()
    private var biddersJson: JSONObject = JSONObject()
    private var sdkSettingsJson: JSONObject = JSONObject()
    private var sdkConfigJson: JSONObject = JSONObject()
    /**
     * Replaced only when sdk_settings holds a "p" object; otherwise the earlier or default
     * instance stays.
     */
    var priorityInfo: FeaturePriorityInfo = FeaturePriorityInfo()
        private set
    /**
     * Only deactivate changes this flag, and nothing here sets it back to true.
     */
    val activeFlag = AtomicBoolean(true)

    // ltv settings are read once, on first access
    private val ltvEnabledLazy: Lazy<Boolean> = lazy {
        // Because the value is cached, a later loadConfig that changes ff.ltv does not change
        // isLtvEnabled. If it is read before any load, the default false sticks.
        sdkSettings.optJSONObject("ff")?.optJSONObject("ltv")?.optBoolean("e", false) ?: false
    }
    private val ltvThresholdLazy: Lazy<Long> = lazy {
        // "th" is in seconds, so the default of 600 becomes 600000 ms.
        val thresholdSeconds = sdkSettings.optJSONObject("ff")?.optJSONObject("ltv")?.optLong("th", 600) ?: 600L
        TimeUnit.SECONDS.toMillis(thresholdSeconds)
    }

    /**
     * Gives an empty object when the key is missing or its value is not an object. In the second
     * case getJSONObject throws, and the exception is reported before the empty object is
     * returned.
     */
    @Synchronized
    private fun safeGetObject(obj: JSONObject, key: String): JSONObject {
        try {
            if (obj.has(key)) {
                return obj.getJSONObject(key)
            }
        } catch (e: JSONException) {
            AhCrashLoggerAdapter.sendException(e, "saved_exception", ExceptionCategory.SDK_EXCEPTION, "exception", null)
            e.log()
        }
        return JSONObject()
    }

    /**
     * Stored data needs no decoding, so the text passes through unchanged.
     */
    override fun decodeData(rawData: String): String {
        return rawData
    }

    // Uses the flag held by ConfigBase, not activeFlag
    override fun markInactive() {
        enabledState.set(false)
    }

    override fun isActive(): Boolean {
        return enabledState.get()
    }

    /**
     * Order of sources: non-empty rawData wins. Otherwise the stored text is used if the
     * ge_bl_exist flag is true. Otherwise the method returns and all state stays as it was.
     */
    override fun loadConfig(rawData: String?) {
        val jsonStr = when {
            !rawData.isNullOrEmpty() -> rawData
            Preferences.instance().getBoolean("ge_bl_exist", false) ->
                Preferences.instance().getString("bl_ge.txt", "ge_bl_exist")
            else -> return
        }

        // An empty stored string also leaves the state untouched.
        if (jsonStr.isEmpty()) return

        try {
            rawJson = JSONObject(jsonStr)

            // Each section that is missing or not an object becomes an empty object rather than
            // null.
            clkDomainsJson = safeGetObject(rawJson, "clkDomains")
            domainsJson = safeGetObject(rawJson, "domains")
            biddersJson = safeGetObject(rawJson, "bidders")
            sdkSettingsJson = safeGetObject(rawJson, "sdk_settings")
            sdkConfigJson = safeGetObject(rawJson, "sdk_config")

            val priorityJson = sdkSettingsJson.optJSONObject("p")
            if (priorityJson != null) {
                val gson = Gson()
                // A Gson failure here is caught below like a parse error.
                priorityInfo = gson.fromJson(priorityJson.toString(), FeaturePriorityInfo::class.java)
            }
        } catch (ex: Exception) {
            // Only rawJson is reset. Section fields already assigned before the throw keep their
            // new values, so if Gson fails, the five sections hold fresh data while rawJson is
            // empty.
            rawJson = JSONObject()
            ex.log()
        }
    }

    override fun getRawJson(): JSONObject {
        return rawJson
    }

    /**
     * True only when the text parses as a JSON object; arrays or plain values give false.
     */
    override fun isValidJson(decodedData: String): Boolean {
        return try {
            JSONObject(decodedData)
            true
        } catch (e: JSONException) {
            false
        }
    }

    override fun hasData(): Boolean {
        // Examples: data with only domains gives true through the right operand; data with only
        // clkDomains gives true; a non-empty object with neither section gives false.
        return (rawJson.length() > 0 && clkDomainsJson.length() > 0) || domainsJson.length() > 0
    }

    /**
     * Clears activeFlag only; isActive reads enabledState and is unaffected.
     */
    @Synchronized
    override fun deactivate() {
        activeFlag.set(false)
    }

    /**
     * Marks the client as active and removes the stored last key; clearStoredState does the
     * reverse.
     */
    override fun clearClientState() {
        Preferences.instance().putBoolean("client_active", true)
        Preferences.instance().remove("client_last_key")
    }

    override fun getEndPoint(): EndPoint<Any> {
        // Created once with the key current at first call; later key changes do not reach an
        // existing endpoint.
        if (endPoint == null) {
            endPoint = BlockListConfigEndPoint(ClientKeyProvider.currentKey(), AdResult2(false), Any::class.java, null)
        }
        return endPoint as BlockListConfigEndPoint
    }

    /**
     * After the base clear, the data flag is set to false, so loadConfig without rawData returns
     * early until new data is stored.
     */
    override fun clearStoredState() {
        super.clearStoredState()
        Preferences.instance().putBoolean("ge_bl_exist", false)
        Preferences.instance().putBoolean("client_active", false)
        Preferences.instance().putString("client_last_key", ClientKeyProvider.currentKey())
    }

    override fun isRemoteEnabled() = false

    /**
     * With the default delay of 7200000 ms (2 h), a missing last-update time reads as 0, so the
     * config counts as expired.
     */
    override fun isExpired(): Boolean {
        val lastUpdate = Preferences.instance().getLong("bl_last_update", 0)
        return System.currentTimeMillis() - lastUpdate > blockListDelay
    }

    override val delayTime: Long
        get() = blockListDelay

    /**
     * Read from shared config on every access, so a changed delay applies without reloading.
     */
    val blockListDelay: Long
        get() = SdkCore.sharedConfig().getLong("b_delay_time", 7200000L)

    val isScEnabled: Boolean
        get() = sdkSettingsJson.optJSONObject("ff")?.optJSONObject("sc")?.optBoolean("e", false) ?: false

    val scTime: Int
        get() = sdkSettingsJson.optJSONObject("ff")?.optJSONObject("sc")?.optInt("t", 24) ?: 24

    val isAbtEnabled: Boolean
        get() = sdkSettingsJson.optJSONObject("ff")?.optJSONObject("abt")?.optBoolean("e", false) ?: false

    val isLtvEnabled: Boolean
        get() = ltvEnabledLazy.value

    val ltvThresholdMillis: Long
        get() = ltvThresholdLazy.value

    val isAdvfEnabled: Boolean
        get() = sdkSettingsJson.optJSONObject("ff")?.optJSONObject("advf")?.optBoolean("e", false) ?: false

    val isAnaEnabled: Boolean
        get() = sdkSettingsJson.optJSONObject("ff")?.optJSONObject("ana")?.optBoolean("e", false) ?: false

    val anaMaxAds: Int
        get() = sdkSettingsJson.optJSONObject("ff")?.optJSONObject("ana")?.optInt("mna", 1000) ?: 1000

    val anaMaxOccurrences: Int
        get() = sdkSettingsJson.optJSONObject("ff")?.optJSONObject("ana")?.optInt("mof", 7) ?: 7

    val isFcEnabled: Boolean
        get() = sdkSettingsJson.optJSONObject("ff")?.optJSONObject("fc")?.optBoolean("e", false) ?: false

    val fcMaxTime: Long
        get() = sdkSettingsJson.optJSONObject("ff")?.optJSONObject("fc")?.optLong("mt", 15) ?: 15L

    /**
     * Each element is cast to Int and mapped with AdSdk.valueFrom. A JSONException returns an
     * empty list and drops any SDKs already collected.
     */
    val usanSdks: List<AdSdk>
        get() {
            val adSdks = mutableListOf<AdSdk>()
            return try {
                val usanArray = sdkSettingsJson.optJSONObject("ff")?.optJSONObject("fc")?.optJSONArray("usan")
                usanArray?.let {
                    for (i in 0 until it.length()) {
                        adSdks.add(AdSdk.valueFrom(it.get(i) as Int))
                    }
                }
                // Returns a read-only copy, so callers cannot change the working list.
                adSdks.toList()
            } catch (e: JSONException) {
                e.log()
                emptyList()
            }
        }

    val xFeature: JSONObject?
        get() = sdkSettingsJson.optJSONObject("ff")?.optJSONObject("x")

    val isFcrEnabled: Boolean
        get() = sdkSettingsJson.optJSONObject("ff")?.optJSONObject("fcr")?.optBoolean("e", false) ?: false

    val fcrMaxTime: Long
        get() = sdkSettingsJson.optJSONObject("ff")?.optJSONObject("fcr")?.optLong("mt", 20) ?: 20L

    /**
     * Same steps as usanSdks, but reading ff.fcr.usan.
     */
    val fcrUsanSdks: List<AdSdk>
        get() {
            val adSdks = mutableListOf<AdSdk>()
            return try {
                val usanArray = sdkSettingsJson.optJSONObject("ff")?.optJSONObject("fcr")?.optJSONArray("usan")
                usanArray?.let {
                    for (i in 0 until it.length()) {
                        adSdks.add(AdSdk.valueFrom(it.get(i) as Int))
                    }
                }
                adSdks.toList()
            } catch (e: JSONException) {
                e.log()
                emptyList()
            }
        }

    val dbmFeature: JSONObject?
        get() = sdkSettingsJson.optJSONObject("ff")?.optJSONObject("dbm")

    /**
     * These getters hand out the stored objects themselves, so a caller that mutates one changes
     * this config's state.
     */
    val clkDomains: JSONObject
        get() = clkDomainsJson

    val domains: JSONObject
        get() = domainsJson

    val bidders: JSONObject
        get() = biddersJson

    val sdkConfig: JSONObject
        get() = sdkConfigJson

    val sdkSettings: JSONObject
        get() = sdkSettingsJson

    val isApsEnabled: Boolean
        get() = sdkSettingsJson.optJSONObject("ff")?.optJSONObject("aps")?.optBoolean("e", false) ?: false

    /**
     * Reads sdk_config directly, with no "ff" level, unlike the sdk_settings flags.
     */
    val isApsmEnabled: Boolean
        get() = sdkConfigJson.optJSONObject("apsm")?.optBoolean("e", false) ?: false

}
