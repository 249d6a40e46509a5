/*
 * Handles Prebid native banners on the rewarded adapter base, with a VAST player config and no
 * watched classes. A ready event is sent at most once between resets, guarded by an atomic flag.
 * onAdDataReady wraps the view in PrebidInAppBidding and pairs it with the data source's Prebid
 * extractor to build a native-banner AdViewAdapter. Verification does not wait, and reset releases
 * the banner session and clears the flag.
 */
package p.haeg.ads

import com.mibefen.sdk.adapter.VerificationStatus
import com.mibefen.sdk.engine.AdSdk
import com.mibefen.sdk.engine.adformat.AdDataType
import com.mibefen.sdk.engine.adformat.AdFormat
import java.util.concurrent.atomic.AtomicBoolean

internal class PrebidNativeBannerAdapter(adNetworkParams: AdNetworkParams) :
    BaseRewardedAdapter(
        adNetworkParams,
        FeatureManager(
            AdConfig(
                context = adNetworkParams.context,
                vendorSdk = AdSdk.PREBID,
                adFormat = AdFormat.BANNER,
                mediatorSdk = adNetworkParams.mediatorExtraData.mediatorSdk,
                mediatorId = adNetworkParams.mediatorExtraData.mediatorId,
                featureLoadOptions = adNetworkParams.adLoadOptions,

                classNames = emptyList(),
                playerParams = BannerPlayerConfig(
                    PlayerParams(
                        vendorSdk = AdSdk.PREBID,
                        adFormat = AdFormat.BANNER,
                        vendorAdType = AdDataType.VAST,
                        loadOptions = adNetworkParams.adLoadOptions,
                        refId = ObjectRefId.UNCACHEABLE
                    )
                )
            )
        ),
        false
    ) {
    /**
     * Set by the first onAdReady, so repeated ready calls send one event; reset clears it so a
     * later ad can report again.
     */
    private val isReported = AtomicBoolean(false)
    /**
     * Built at construction with PlayerParams that match the config's; reset releases it and sets
     * it to null, and this class does not rebuild it.
     */
    private var bannerHelper: BannerSession? = BannerSession(
        adContext,
        PlayerParams(
            vendorSdk = AdSdk.PREBID,
            adFormat = AdFormat.BANNER,
            vendorAdType = AdDataType.VAST,
            loadOptions = adNetworkParams.adLoadOptions,
            refId = ObjectRefId.UNCACHEABLE
        )
    )

    init {
        setupAd(adNetworkParams.adObject, adNetworkParams.mediatorExtraData, null)
    }

    override fun onAdReady(adPlayer: Any?) {
        if (isReported.get().not()) {
            isReported.set(true)
            // Goes through the data source's feature set, with the player as the payload.
            dataSource.features.sendEvent(AdEvent.ON_AD_PLAYER_DATA_READY, adPlayer)
        }
    }

    override fun onAdDataReady(adView: Any?, vastInfo: VastInfo?) {
        val inAppBidding = PrebidInAppBidding(adView)
        // An unchecked cast, so a response of any other type throws ClassCastException here.
        val basePrebidAdapter = dataSource.response as PrebidMetaDataExtractor
        adData = AdViewAdapter(
            inAppBidding,
            null,
            basePrebidAdapter,
            vastInfo,
            AdDataKind.NATIVE_BANNER_AD,
            adContext
        )
    }

    override fun getVerificationStatus(): VerificationStatus {
        return VerificationStatus.DO_NOT_WAIT
    }

    override fun reset() {
        // The base reset runs before the local session and the flag are cleared.
        super.reset()
        bannerHelper?.reset()
        bannerHelper = null
        isReported.set(false)
    }
}
