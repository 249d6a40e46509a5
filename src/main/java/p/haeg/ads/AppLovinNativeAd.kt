/*
 * Reads an AppLovin native ad's JSON response by reflection and keeps the first ad entry, its
 * ad_id and the response's event_id. It does this only when the response key matches expectedKey,
 * ignoring case. loadAdView does nothing once an ad entry is stored, until reset clears all three
 * fields.
 */
package p.haeg.ads

import com.mibefen.sdk.engine.AdSdk
import com.mibefen.sdk.engine.adformat.AdFormat
import com.applovin.sdk.AppLovinSdk
import org.json.JSONObject
import java.lang.ref.WeakReference

class AppLovinNativeAd(
    private val params: AppLovinParams?,
    private val mediationSdk: AdSdk,
    private val adFormat: AdFormat,
    private val expectedKey: String?
) : AdResponse<Any?> {

    private var adId: String? = null
    private var eventId: String? = null
    private var adJson: JSONObject? = null
    override fun loadAdView(adView: WeakReference<Any?>) {
        if (this.adJson != null) return
        // Nothing is read when the AppLovin SDK classes are not on the classpath.
        if (!ClassUtils.isAvailable("com.applovin.sdk.AppLovinSdk")) return

        var adObject: Any? = adView.get()
        // When handed the AppLovinSdk itself, the native ad object is resolved from it; if that
        // fails, the SDK object is read as is.
        if (adView.get() is AppLovinSdk) {
            ReflectionUtils.resolveObject(
                ObjectRefId.APPLOVIN_NATIVE_OBJECT,
                AppLovinSdk::class.java,
                adView.get(),
                9
            )?.let { adObject = it }
        }
        // A null params leaves json null, so nothing is stored.
        val json = this.params?.let {
            ReflectionAdDataReader.readJson(
                ObjectRefId.APPLOVIN_NATIVE_JSON,
                adObject,
                it.settings.getMe(),
                it.settings.getKeys(),
                it.settings.getActualMd(mediationSdk, adFormat)
            )
        }
        json?.let {
            try {
                val responseKey = AdIdRegistry.extractString(it)
                // On a key mismatch all fields stay untouched, and a later loadAdView call reads
                // again.
                if (responseKey.equals(expectedKey, true)) {
                    val ads = it.getJSONArray("ads")
                    eventId = it.optString("event_id")
                    // With an empty ads array, eventId is set but adJson stays null, so the guard
                    // above does not block another read.
                    if (ads.length() > 0) {
                        val ad = ads.getJSONObject(0)
                        adId = ad.optString("ad_id")
                        adJson = ad
                    }
                }
            } catch (e: Exception) {
                // A missing ads array throws here and is logged; eventId keeps its earlier value.
                SdkLogger.log(e)
            }
        }

    }

    override fun release() = Unit
    fun getAdId() = adId
    override val data: JSONObject?
        get() = adJson
    fun getEventId() = eventId

    fun reset() {
        adJson = null
        adId = null
        eventId = null
    }
}
