/*
 * Wraps a Prebid BannerView so its load, display, fail, click and close events pass through an
 * internal BannerViewListener before they reach the publisher's own listener. The constructor
 * builds the internal listener before calling hookAdListener. bindListener pulls the publisher's
 * listener out of the banner by reflection, and applyInternalListener installs the internal one on
 * the view. On load, onBannerReceived finds the banner's BannerEventHandler and either hands its
 * embedded banner to EmbeddedBannerProcessor or builds ad data itself through prebidAdLoaded, then
 * forwards onAdLoaded to the publisher.
 */
package p.haeg.ads

import com.mibefen.sdk.engine.AdSdk
import com.mibefen.sdk.engine.adformat.AdFormat
import org.prebid.mobile.api.exceptions.AdException
import org.prebid.mobile.api.rendering.BannerView
import org.prebid.mobile.api.rendering.listeners.BannerViewListener
import org.prebid.mobile.rendering.bidding.interfaces.BannerEventHandler

internal class PrebidBannerAdapter(mediationParams: MediationParams) :
    AdController<BannerView>(mediationParams) {

    private lateinit var internalAdListener: BannerViewListener
    private var externalListener: BannerViewListener? = null

    private val mediationParams: MediationParams

    init {
        this.mediationParams = mediationParams
        // Must run before hookAdListener, because applyInternalListener installs nothing until
        // internalAdListener is initialized.
        createInternalListener()
        hookAdListener()
    }

    override fun buildAdContext(
        view: BannerView,
        adapterSdkVersion: String?,
        source: Any?
    ): AdData2 {

        // Stored on the controller as well, so the version from the most recent call is the one
        // kept.
        this.adapterSdkVersion = adapterSdkVersion

        return AdData2(
            AdSdk.PREBID, view, AdFormat.BANNER, adapterSdkVersion
        )
    }

    override fun onBannerReceived(adView: Any?) {
        AdEngineMonitor.checkState()
        if (adView == null) {
            return
        }

        // With no handler found, nothing further happens, and the publisher's onAdLoaded is not
        // forwarded either.
        val handler = ReflectionUtils.findObject<BannerEventHandler?>(
            BannerEventHandler::class.java, adView, 0
        )

        if (handler != null) {

            val embeddedBannerField = FieldAccessor.getFieldByName(
                handler.javaClass,
                "embeddedBanner"
            )
            embeddedBannerField?.let { field ->
                field.isAccessible = true
                // A non-null embeddedBanner goes to EmbeddedBannerProcessor; when the field holds
                // null, prebidAdLoaded builds the ad data from the view instead.
                field[handler]?.let {
                    EmbeddedBannerProcessor(mediationParams).process(it)
                }  ?: prebidAdLoaded(adView as BannerView, handler)

                // Forwarded after either branch, but only when the embeddedBanner field itself
                // exists on the handler.
                externalListener?.onAdLoaded(adView as BannerView)
            }
        }
    }

    private fun prebidAdLoaded(bannerView: BannerView, handler: BannerEventHandler) {
        val adData = buildAdContext(bannerView, PrebidHandlerInfo.getAdapterSdkVersion(handler), null)

        // The first and last configured sizes become the size info: sizes 320x50 and 300x250 give
        // those two, a single size fills both slots, and no sizes give nulls.
        val sizes = bannerView.bidResponse.adUnitConfiguration.sizes
        adData.setSizeInfo(AdSizeInfo(AdFormat.BANNER, sizes.firstOrNull(), sizes.lastOrNull()))

        processAd(bannerView, adData, "PrebidBannerAdapter")

        // Stops before any callback is set when shouldSkip rejects the mediation ad for the banner
        // format.
        if (shouldSkip(this.mediationAd, AdFormat.BANNER)) return

        mediationAd?.apply {
            // The callback from getResult is stored on the mediation ad before onAdLoaded is sent
            // with resolveSource().
            adCallback = getResult()
            adCallback?.onAdLoaded(resolveSource())
        }

    }

    override fun bindListener() {
        try {
            // The publisher's listener is kept in a field of the banner, found by its type name
            adViewRef.get()?.let { view ->
                externalListener = FieldAccessor.getFieldValue(
                    view,
                    FieldAccessor.findFieldByType(
                        view.javaClass,
                        "BannerViewListener"
                    )
                ) as? BannerViewListener
            }
        } catch (e: Exception) {
            // A failed lookup is reported and logged rather than thrown, and externalListener
            // keeps its earlier value, so events are forwarded to no publisher listener if none
            // was found before.
            CrashSender.send(
                ErrorType.MISSING_AD_LISTENER,
                "BannerViewListener is Missing Prebid BannerViewListener"
            )
            SdkLogger.log(e)
        }
    }

    override fun applyInternalListener() {
        // Guards against installing before createInternalListener has run, since reading an
        // uninitialized lateinit field throws.
        if (::internalAdListener.isInitialized) {
            adViewRef.get()?.setBannerListener(internalAdListener)
        }
    }

    fun createInternalListener() {
        internalAdListener = object : BannerViewListener {
            override fun onAdLoaded(bannerView: BannerView?) {
                // The load is marked before the banner is handled, so it is recorded even when no
                // handler is found.
                markAdLoaded()
                this@PrebidBannerAdapter.onBannerReceived(bannerView)
            }

            override fun onAdDisplayed(bannerView: BannerView?) {
                // The ad callback hears of the display before the publisher does.
                adCallback?.onDisplayed(bannerView)
                externalListener?.onAdDisplayed(bannerView)
            }

            override fun onAdFailed(bannerView: BannerView?, exception: AdException?) {
                externalListener?.onAdFailed(bannerView, exception)
            }

            override fun onAdClicked(bannerView: BannerView?) {
                externalListener?.onAdClicked(bannerView)
            }

            override fun onAdClosed(bannerView: BannerView?) {
                externalListener?.onAdClosed(bannerView)
            }
        }
    }

    override fun getInternalListener(): BannerViewListener? {
        // Set during construction, so a value is present once the adapter exists.
        return internalAdListener
    }

    override fun releaseResources() {


    }
}
