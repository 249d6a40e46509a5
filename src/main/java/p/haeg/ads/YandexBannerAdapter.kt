package p.haeg.ads

import com.mibefen.sdk.engine.AdSdk
import com.mibefen.sdk.engine.adformat.AdFormat
import org.json.JSONObject

/**
 * Adapter class for handling Yandex banner ads.
 *
 * This class extends [AdapterBase] and provides implementation specific to loading and managing
 * Yandex banner ads and the necessary ad lifecycle methods.
 *
 * @param adNetworkParams Parameters required for loading and managing the ad.
 */
class YandexBannerAdapter(
    adNetworkParams: AdNetworkParams,
) : AdapterBase(adNetworkParams, createProvider(adNetworkParams), true) {

    // Loader for Yandex banner ads
    private var yandexBanner: YandexBannerLoader? = null

    /**
     * yandexBanner is declared above this block, so its null initializer runs first. Moving that
     * declaration below init would wipe out the loader found here. The loader is looked up before
     * initAdapter runs.
     */
    init {
        // Look up the Yandex banner loader during initialization
        loadYandexBanner()
        // Initialize the adapter with the ad object and extra data
        initAdapter(adNetworkParams.getAdObject(), adNetworkParams.getMediatorExtraData(), null)
    }

    /**
     * Starts the banner ad using the provided ad object and ad view tagger.
     *
     * @param adObject The ad object to be used for the ad.
     * @param adViewTagger An optional tagger for the ad view.
     */
    override fun startBannerAd(
        adObject: Any?,
        adViewTagger: AdInfo2?,
    ) {
        // Ensure the ad object is available
        adObject
            ?: return
        // Ensure the ad view tagger is available
        adViewTagger ?: return
        // Retrieve the ad data source from the ad network parameters
        val adDataSource = adNetworkParams.getAdResponse() as? AdDataSource<Any>
            ?: return
        // Create a new adLoader for the ad
        adLoader = YandexAdLoader(adObject, null, AdFormat.BANNER, adViewTagger, adDataSource, htmlContent)
    }

    /**
     * Resolves the ad object from the provided object.
     *
     * @param adObject The object to resolve the ad from.
     * @return Always null.
     */
    override fun resolveAdObject(adObject: Any?): Any? {
        // No ad object is resolved for Yandex banners
        return null
    }

    /**
     * Extracts JSON data from the provided ad view.
     *
     * @param adView The view of the ad.
     * @return A [JSONObject] containing the extracted ad data, or null if not available.
     */
    override fun extractJson(adView: Any): JSONObject? {
        // adView is ignored. Data that is not a JSONObject yields null.
        return adLoader?.getAdResponse()?.getData() as? JSONObject
    }

    /**
     * Looks up the Yandex banner loader, if one is registered.
     */
    private fun loadYandexBanner() {
        // This is null when no loader is registered for YANDEX banners, or when the registered one
        // is of another type.
        yandexBanner = ConfigRegistry.getInstance().getLoader(AdSdk.YANDEX, AdFormat.BANNER) as? YandexBannerLoader
    }

    /**
     * Releases resources and looks up the Yandex banner loader again.
     */
    override fun release() {
        // The base release runs first. The loader is then looked up again, so yandexBanner is set
        // again after release whenever one is registered.
        super.release()
        loadYandexBanner()  // Look up the banner loader again on release
    }

    /**
     * Retrieves the ad data of the ad response.
     *
     * @param adObject An optional ad object, not used here.
     * @param extra An optional string, not used here.
     * @return The ad data, or null if not available.
     */
    override fun getAdData(adObject: Any?, extra: String?): Any? {
        // Both parameters are ignored.
        return adNetworkParams.getAdResponse()?.getData()
    }

    /**
     * createProvider is called in the superclass constructor arguments, before any instance
     * exists. That is why it must live in the companion and use only adNetworkParams.
     */
    companion object {
        /**
         * Creates an instance of [FeatureManager] for Yandex ad configuration.
         *
         * This method initializes the [FeatureManager] with the necessary parameters
         * for managing Yandex ads.
         *
         * @param adNetworkParams Parameters required for loading and managing the ad.
         * @return An instance of FeatureManager configured for Yandex ads.
         */
        private fun createProvider(adNetworkParams: AdNetworkParams) = FeatureManager(
            ConfigParams(
                context = adNetworkParams.getAdContext(),
                scope = adNetworkParams.getScope(),
                referenceKey = AdSdk.YANDEX,
                urlWords = emptyList(),
                customFormat = AdFormat.BANNER,
                mediatorSdk = adNetworkParams.getMediatorExtraData().getMediatorSdk(),
                adUnit = adNetworkParams.getMediatorExtraData().getAdUnit(),
                callbacks = BannerCallbacks(),

                )
        )
    }

}
