/*
 * Supplies an HTML-rendered MRAID value for an ad object, using the network configuration that
 * AdManager returns for AdMob and this source's ad format. resolveAdData fills resolvedValue once.
 * The data source's non-blank raw tag is used first; otherwise a string is read from JSON through
 * objectRefId using the config's jsonDetails. getValue works separately: it takes the raw tag
 * resolved by the configuration, extracts a value with the configured regex and caches it in
 * cachedValue. release drops the data source and resolvedValue but leaves cachedValue in place.
 */
package p.haeg.ads

import com.mibefen.sdk.engine.AdSdk
import com.mibefen.sdk.engine.adformat.AdDataType
import com.mibefen.sdk.engine.adformat.AdFormat
import java.lang.ref.WeakReference
import java.util.regex.Pattern

internal class MraidAdSource(
    private val mediatorSdk: AdSdk,
    private val adFormat: AdFormat,
    private val objectRefId: AdObjectKey,
    private var dataSource: ScarBiddingRedirectData?,
) : AdDataBase<Any>() {

    private var configuration: ConfigAdNetworkBase? = null
    private var resolvedValue: String? = null
    /**
     * An empty string means nothing was extracted yet, so getValue keeps retrying while it is
     * blank.
     */
    private var cachedValue: String = ""

    init {
        loadConfig()
    }

    override fun getData(): Void? {
        return null
    }

    override fun getDataType(): AdDataType {
        return AdDataType.MRAID
    }

    override fun getRenderType(): AdType {
        return AdType.HTML
    }

    override fun getCachedValue(): String? {
        return cachedValue
    }

    override fun getLastValue(): String? {
        return resolvedValue
    }

    override fun release() {
        dataSource?.clearRawTag()
        dataSource = null
        resolvedValue = null
    }

    override fun resolveAdData(adView: WeakReference<Any>) {
        // Runs only while no value is held; a non-blank resolvedValue stays until release clears
        // it.
        if (resolvedValue.isNullOrBlank()) {
            dataSource?.rawTag?.takeIf { !it.isBlank() }?.let {
                resolvedValue = it
                // This return leaves resolveAdData, so the JSON lookup is skipped whenever the raw
                // tag is usable.
                return
            }
            // If the configuration or its jsonDetails is null, resolvedValue stays as it was; an
            // empty JSON string also leaves it null.
            configuration?.jsonDetails?.let { details ->
                resolvedValue = objectRefId.readJsonObject(
                    adView.get(), details.me, details.keys,
                    details.getActualMd(mediatorSdk, adFormat)
                )
                    ?.optString(details.value)
                    ?.takeIf { it.isNotEmpty() }
            }
        }
    }

    /**
     * Returns the part after the first '=' of the first match of the configured pattern.
     */
    fun extractValue(rawTag: String): String? {
        val reg = configuration?.stringDetails?.reg ?: return null
        val pattern = Pattern.compile(reg)
        repeat(11) {
            if (pattern.matcher(rawTag).find()) {
                val matcher = pattern.matcher(rawTag)
                if (matcher.find()) {
                    matcher.group(0)?.let {
                        // For example, a match "id=abc" gives "abc" and "a=b=c" gives "b", while
                        // "id=" splits into "id" and "", drops the trailing empty piece and yields
                        // null.
                        return it.split("=".toRegex()).dropLastWhile { part -> part.isEmpty() }
                            .getOrNull(1)
                    }
                }
                return null
            }
        }
        return null
    }

    override fun getValue(adView: Any): String {
        if (!cachedValue.isBlank()) {
            return cachedValue
        }

        val rawTag = configuration?.resolveValue(adView, mediatorSdk, adFormat)

        if (rawTag != null) {
            // A failed extraction stores "", so the next getValue call tries again.
            cachedValue = extractValue(rawTag) ?: ""
        }

        return cachedValue
    }

    override fun init() {
        this.loadConfig()
    }

    private fun loadConfig() {
        // The config is always looked up for AdMob, whatever mediatorSdk is, and the cast throws
        // if getConfig returns null or another type.
        configuration = AdManager.getInstance().getConfig(AdSdk.ADMOB, adFormat) as ConfigAdNetworkBase
    }
}
