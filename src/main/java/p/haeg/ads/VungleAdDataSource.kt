/*
 * Pulls creative data out of a loaded Vungle ad so it can be read through the AdDataSource
 * getters. loadAd does all the work in one pass. It takes the creative id from the BaseAd and
 * reaches the internal advertisement by reflection. It then picks video or normal rendering from
 * the template's video URL, and fills either JSON data (video or native) or HTML (MRAID). The
 * getters only return what loadAd left behind, and clear drops the large fields while keeping the
 * identity ones. Every class check goes through ClassUtils.isAvailable, so without the Vungle
 * classes nothing is loaded.
 */
package p.haeg.ads

import com.mibefen.sdk.engine.adformat.AdDataType
import com.mibefen.sdk.engine.adformat.AdFormat
import com.vungle.ads.BaseAd
import com.vungle.ads.NativeAd
import com.vungle.ads.internal.AdInternal
import com.vungle.ads.internal.model.b_2
import org.json.JSONArray
import org.json.JSONObject
import java.lang.ref.WeakReference

/**
 * Class representing Vungle ad data, responsible for handling and parsing
 * various ad formats and their associated data.
 * This class extends [AdDataSource] and provides properties and methods
 * to manage video and non-video ad data.
 *
 * @property adFormat The format of the ad being used.
 */
class VungleAdDataSource(private val adFormat: AdFormat) :
    AdDataSource<Any>() {
    // JSON representation of the ad data
    private var data: JSONObject? = null
    /**
     * The internal advertisement found by reflection, and the source of the ad unit id, template
     * settings and MRAID arguments.
     */
    private var vungleAd: b_2? = null
    /**
     * Set only on the MRAID path, by extractHtml.
     */
    private var htmlContent: String? = null
    /**
     * Taken from the advertisement during loadAd; it stays null when no advertisement was reached.
     */
    private var adUnit: String? = null
    /**
     * An empty creativeId doubles as the "not loaded" flag that loadAd checks. If the BaseAd
     * reports a blank creative id, every later loadAd call parses again.
     */
    private var creativeId = ""
    /**
     * Both stay UNKNOWN until loadAd decides them, and a failure partway through can leave either
     * one UNKNOWN.
     */
    private var renderType = RenderType.UNKNOWN
    private var dataType = AdDataType.UNKNOWN

    /**
     * Loads the ad data from the provided ad view.
     *
     * @param adView A weak reference to the ad view object.
     */
    override fun loadAd(adView: WeakReference<Any>) {
        // Runs only while nothing is loaded, and only when ClassUtils reports the Vungle BaseAd
        // class present.
        if (creativeId.isBlank() &&
            ClassUtils.isAvailable("com.vungle.ads.BaseAd")
        ) {
            // If the view was already collected, nothing changes and creativeId stays blank, so a
            // later call can try again.
            adView.get()?.let {
                try {
                    // When the view is not a BaseAd, baseAd is null. creativeId then stays empty
                    // and nothing below yields data.
                    val baseAd = adView.get() as? BaseAd
                    creativeId = baseAd
                        ?.creativeId ?: ""
                    if (ClassUtils.isAvailable("com.vungle.ads.internal.AdInternal")) {
                        val adInternalObject =
                            ReflectionUtils.getValue(
                                ReflectionTarget.VUNGLE_INTERNAL_AD_OBJECT,
                                AdInternal::class.java,
                                baseAd,
                                1
                            )
                        // vungleAd is set only when the AdInternal class is present. Otherwise it
                        // stays null, and adUnit, HTML and JSON all stay empty.
                        vungleAd = adInternalObject?.advertisement
                    }
                    // With vungleAd null, adUnit becomes null and videoUrl below is null, so the
                    // ad is treated as NORMAL.
                    adUnit = vungleAd?.adUnit()?.id
                    // ORIGINAL_VIDEO_URL wins over MAIN_STREAM. A null or blank value counts as
                    // absent.
                    val videoUrl = listOf(
                        vungleAd?.adUnit()?.templateSettings?.normalReplacements?.get(
                            "ORIGINAL_VIDEO_URL"
                        ),
                        vungleAd?.adUnit()?.templateSettings?.normalReplacements?.get("MAIN_STREAM")
                    ).firstOrNull { !it.isNullOrBlank() }

                    // Example: MAIN_STREAM set and ORIGINAL_VIDEO_URL blank gives VIDEO with the
                    // MAIN_STREAM URL; both missing gives NORMAL.
                    renderType = if (videoUrl.isNullOrBlank()) {
                        RenderType.NORMAL
                    } else {
                        RenderType.VIDEO
                    }

                    if (renderType == RenderType.VIDEO) {
                        // buildVideoJson leaves data unchanged when the ad unit is missing, and
                        // dataType is still set to JSON just after.
                        buildVideoJson(
                            vungleAd,
                            videoUrl
                        )
                        dataType = AdDataType.JSON
                        // Full-screen video ads stop here with the video JSON. For other formats,
                        // the steps below either overwrite data with native JSON, or switch
                        // dataType to MRAID while data still holds the video JSON.
                        if (adFormat.isFullScreenFormat()) {
                            return
                        }
                    }

                    // The MRAID path is taken unless the format is NATIVE or the view is a
                    // NativeAd. The NativeAd type is checked only when that class is present.
                    if (adFormat != AdFormat.NATIVE && !(
                            ClassUtils.isAvailable(
                                "com.vungle.ads.NativeAd"
                            ) && adView.get() is NativeAd)
                    ) {
                        // dataType is set before extractHtml runs, so it stays MRAID even when no
                        // HTML is found.
                        dataType = AdDataType.MRAID
                        extractHtml(vungleAd)
                    } else {
                        // For the NATIVE format with a view that is not a NativeAd, dataType
                        // becomes JSON while buildNativeJson writes nothing.
                        dataType = AdDataType.JSON
                        buildNativeJson(adView.get(), vungleAd)
                    }

                } catch (e: Exception) {
                    // Fields assigned before the failure are kept. For example, creativeId may
                    // already be set while dataType is still UNKNOWN, and the non-blank creativeId
                    // then blocks any retry.
                    SdkLogger.log(e)
                }
            }
        }
    }

    /**
     * Showing the ad changes nothing here.
     */
    override fun onAdShown() {}

    /**
     * Retrieves the data type associated with the ad.
     *
     * @return The [AdDataType] of the ad.
     */
    override fun getDataType(): AdDataType {
        return dataType
    }

    /**
     * Retrieves the render type associated with the ad.
     *
     * The [RenderType] is normal or video once the ad is loaded.
     *
     * @return The [RenderType] of the ad.
     */
    override fun getRenderType(): RenderType {
        return renderType
    }

    /**
     * Retrieves the creative ID associated with the ad.
     *
     * @return The creative ID as a [String].
     */
    override fun getCreativeId(): String {
        // Empty until a BaseAd with a creative id has been loaded.
        return creativeId
    }

    /**
     * Retrieves the placement type associated with the ad based on its format and data type.
     *
     * The method evaluates the ad format and data type to return the appropriate [AdDataKind].
     *
     * @return The [AdDataKind] associated with the placement, or null if not applicable.
     */
    override fun getPlacementType(): AdDataKind? {
        // A BANNER whose view is a NativeAd always ends loadAd with JSON, so it gives NATIVE_AD
        // here. INTERSTITIAL and REWARDED map by format alone, whatever the data type.
        return when (adFormat) {
            AdFormat.NATIVE -> AdDataKind.NATIVE_AD
            AdFormat.INTERSTITIAL -> AdDataKind.INTERSTITIAL_AD_JSON
            AdFormat.REWARDED -> AdDataKind.REWARDED_AD_JSON
            AdFormat.BANNER -> {
                // A banner maps to NATIVE_AD only when it carries JSON data. MRAID banners give
                // null.
                if (dataType == AdDataType.JSON) {
                    AdDataKind.NATIVE_AD
                } else {
                    null
                }
            }

            else -> null
        }
    }


    /**
     * Retrieves the ad unit ID associated with the Vungle ad.
     *
     * @return The ad unit ID as a [String], or null if not available.
     */
    override fun getAdUnitId(): String? {
        return adUnit
    }

    /**
     * Retrieves the HTML content associated with the ad.
     *
     * @return The HTML content as a [String], or null if not available.
     */
    override fun getHtmlContent(): String? {
        return htmlContent
    }

    /**
     * Clears the cached HTML content, ad data and Vungle ad object.
     */
    override fun clear() {
        // creativeId, adUnit, renderType and dataType survive clear. Because creativeId is kept,
        // loadAd will not parse the ad again.
        htmlContent = null
        data = null
        vungleAd = null
    }

    /**
     * Retrieves the JSON representation of the ad data.
     *
     * @return A [JSONObject] containing the ad data, or null if not available.
     */
    override fun getData(): JSONObject? {
        return data
    }

    /**
     * Builds the JSON representation of a video ad.
     *
     * @param adObject The Vungle ad object.
     * @param videoUrl The URL of the video associated with the ad.
     */
    private fun buildVideoJson(adObject: b_2?, videoUrl: String?) {
        // Without the advertisement or its ad unit, data is left as it was.
        adObject ?: return
        val adUnit = adObject.adUnit()
            ?: return

        // The landing page falls back in order: a non-blank CTA_BUTTON_URL, then a non-blank
        // deeplinkUrl, then the URL resolved from APP_STORE_ID.
        val landingPage = adUnit.templateSettings?.normalReplacements?.get("CTA_BUTTON_URL")
            ?.takeIf { !it.isBlank() }
            ?: adUnit.deeplinkUrl?.takeIf { !it.isBlank() }
            ?: AppStoreIdResolver.resolve(
                adUnit.templateSettings?.normalReplacements?.get("APP_STORE_ID")
            )
        // The app icon is preferred over the EC_IMAGE.
        val imageUrl = adUnit.templateSettings?.cacheableReplacements?.get("APP_ICON")?.url
            ?: adUnit.templateSettings?.cacheableReplacements?.get("EC_IMAGE")?.url
        // The trackers key is always written, as an empty array when tpat is missing.
        val trackers = JSONArray()
        // All tracker lists are merged into one flat array, and their event keys are dropped.
        adUnit.tpat?.values?.flatten()?.forEach { trackers.put(it) }
        // Only the long description is used for the video JSON.
        val description =
            adUnit.templateSettings?.normalReplacements?.get("APP_LONG_DESCRIPTION")

        // In org.json, putting a null value removes the key, so missing fields are simply absent
        // from the JSON.
        data = JSONObject().apply {
            put("landingPage", landingPage)
            put("videoUrl", videoUrl)
            put("iconUrl", imageUrl)
            put("description", description)
            put("trackers", trackers)
        }
    }

    /**
     * Extracts HTML content from the provided Vungle ad object.
     *
     * @param adObject The Vungle ad object from which to extract HTML content.
     */
    private fun extractHtml(adObject: b_2?) {
        // When the object is null, or ADM_HTML is missing or blank, htmlContent keeps its earlier
        // value.
        adObject ?: return
        // Kotlin's String?.equals is null-safe and case-sensitive. A missing or "TRUE" flag falls
        // through to ADM_HTML.
        if (adObject.getMRAIDArgsInMap()["EC_HTML_COMPRESS"].equals("true")) {
            // On this branch only EC_HTML is read; ADM_HTML is not consulted.
            htmlContent = ClassUtils.decompress(adObject.getMRAIDArgsInMap()["EC_HTML"])
        } else {
            adObject.getMRAIDArgsInMap()["ADM_HTML"]?.let {
                if (!it.isBlank()) {
                    htmlContent = ClassUtils.decode(it)
                }
            }
        }
    }

    /**
     * Builds the JSON representation of a native ad.
     *
     * @param adView The ad view object.
     * @param adObject The Vungle ad object.
     */
    private fun buildNativeJson(adView: Any?, adObject: b_2?) {
        // Unlike the video JSON, the native landing page has no APP_STORE_ID step, and deeplinkUrl
        // is taken even when blank.
        val adUnit = adObject?.adUnit()
        val image =
            adUnit?.templateSettings?.cacheableReplacements?.get("APP_ICON")?.url
        // Views that are not a NativeAd leave data untouched, either null or the earlier video
        // JSON.
        if (adView is NativeAd) {
            // data is replaced as a whole, so any video JSON built earlier in loadAd is lost for
            // native views.
            data = JSONObject().apply {
                put(
                    "landingPage",
                    adUnit?.templateSettings?.normalReplacements?.get("CTA_BUTTON_URL")
                        ?.takeIf { !it.isBlank() }
                        ?: adUnit?.deeplinkUrl
                )
                // Title and body come from the NativeAd itself, not from the template settings.
                put("description", adView.adBodyText)
                put("title", adView.adTitle)
                // image_link is added only when an icon URL exists.
                image?.let { put("image_link", it) }
            }
        }
    }

    /**
     * Checks if the ad is a video ad.
     *
     * @return `true` if the ad is a video ad, `false` otherwise.
     */
    fun isVideo(): Boolean {
        // False before loadAd sets a render type, since UNKNOWN is not VIDEO.
        return renderType == RenderType.VIDEO
    }
}
