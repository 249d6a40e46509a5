/*
 * Supplies the InMobi data handlers for one ad. The mediator's ad format selects the InMobi config
 * and the cache type, and both are used to build a JSON handler and a simple handler.
 * dispatchAdView routes the ad view to one of those two handlers.
 */
package p.haeg.ads

import com.mibefen.sdk.engine.AdSdk
import com.mibefen.sdk.engine.adformat.AdFormat
import java.lang.ref.WeakReference

class InMobiAdHandler(adNetworkParams: AdNetworkParams) : BaseAdHandler(adNetworkParams) {

    private val adFormat: AdFormat by lazy {
        adNetworkParams.mediatorExtraData.adFormat
    }
    private val nativeConfig: InMobiConfig? by lazy {
        ConfigProvider
            .getInstance()
            .getAdNetworkConfig(AdSdk.INMOBI, getAdFormat()) as? InMobiConfig
    }
    /**
     * Banner, interstitial, rewarded and native each have their own JSON cache id; every other
     * format maps to UNCACHEABLE.
     */
    private val cacheType: ObjectRefId by lazy {
        when (getAdFormat()) {
            AdFormat.BANNER -> ObjectRefId.INMOBI_NATIVE_BANNER_JSON
            AdFormat.INTERSTITIAL -> ObjectRefId.INMOBI_INTERSTITIAL_JSON
            AdFormat.REWARDED -> ObjectRefId.INMOBI_REWARDED_JSON
            AdFormat.NATIVE -> ObjectRefId.INMOBI_NATIVE_JSON
            else -> ObjectRefId.UNCACHEABLE
        }
    }

    /**
     * Built during construction, so the lazy format, config and cache type are all resolved at
     * that point rather than on first use.
     */
    private val jsonHandler = InMobiJsonHandler(
        getNativeConfig(),
        adNetworkParams.mediatorExtraData.mediatorSdk,
        getAdFormat(),
        getCacheType()
    )
    private val simpleHandler = InMobiSimpleHandler(
        getNativeConfig(),
        adNetworkParams.mediatorExtraData.mediatorSdk,
        getAdFormat()
    )


    override fun getSimpleHandler(): AdDataBase<Any> {
        return simpleHandler
    }

    override fun getJsonHandler(): AdDataBase<Any> {
        return jsonHandler
    }

    fun getAdFormat(): AdFormat = adFormat

    fun getNativeConfig(): InMobiConfig? = nativeConfig

    fun getCacheType(): ObjectRefId = cacheType

    fun dispatchAdView(adView: WeakReference<Any>) {
        // When the handler params ask for the ad object, the simple handler gets a weak reference
        // to that object and the adView argument is ignored.
        if (this.getHandlerParams().useAdObject()) {
            getSimpleHandler()?.setAdView(WeakReference(this.getHandlerParams().getAdObject()))
        } else {
            getJsonHandler()?.setAdView(adView)
        }
    }



}
