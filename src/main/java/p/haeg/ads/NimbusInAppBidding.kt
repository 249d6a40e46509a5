/*
 * Exposes a Nimbus in-app bidding ad through the native adapter and data-provider interfaces.
 * Placement, render type and names come from the supplied DataExtractor. Request ID, size,
 * container, mediator and ad unit come from the optional AdData2. onAdLoaded binds the
 * InAppBidding object to the extractor, and destroy releases the ad data after the base cleanup.
 */
package p.haeg.ads

import android.view.ViewGroup
import com.mibefen.sdk.engine.AdSdk
import com.mibefen.sdk.engine.adformat.AdFormat
import com.mibefen.sdk.engine.adnetworks.inappbidding.InAppBidding
import java.lang.ref.WeakReference

internal class NimbusInAppBidding(
    private val inAppBidding: InAppBidding,
    private val dataExtractor: DataExtractor,
    private val adData: AdData2?,
    private val adKind: AdDataKind?,
    eventBus: AdContext?,
) : BaseNativeAdapter(null, eventBus), AdDataProvider {

    override fun getDataExtractor(): DataExtractor = dataExtractor

    override fun getMediatorName(): String {
        // The mediator name is the extractor's name, the same value that getSourceName returns.
        return getSourceName()
    }

    override fun getNullResult(): Void? {
        return null
    }

    override fun getAdType(): AdDataKind? {
        return adKind
    }

    override fun getNetwork(): AdSdk {
        return AdSdk.NIMBUS
    }

    override fun getAdRequestId(): String? {
        return adData?.getRequestId()
    }

    override fun getAdSize(): AdSizeInfo {
        // Without ad data, a default banner size info is returned, so this never gives null.
        return adData?.getFormatInfo(AdFormat.BANNER) ?: AdSizeInfo(AdFormat.BANNER)
    }

    override fun getAdFormatType(): RenderType {
        return dataExtractor.getRenderType()
    }

    override fun getAdPlacement(): String {
        return dataExtractor.getPlacement()
    }

    override fun getSourceName(): String {
        return dataExtractor.getName()
    }

    override fun getAdContainer(): ViewGroup? {
        return adData?.getView() as? ViewGroup
    }

    override fun getMediatorNetwork(): AdSdk {
        // Missing ad data reports AdSdk.NONE instead of null.
        return adData?.mediatorSdk ?: AdSdk.NONE
    }

    override fun getAdUnitId(): String {
        // orEmpty turns missing ad data or a missing ad unit into an empty string.
        return adData?.getAdUnitId().orEmpty()
    }

    override fun getAdSource(ad: Any?): String? {
        return dataExtractor.getSourceName()
    }

    override fun isRewarded(): Boolean {
        return false
    }

    override fun onAdLoaded(adId: Any?) {
        // The bid object is bound, not the adId argument. It is held weakly, so the extractor does
        // not keep it alive.
        dataExtractor.bindAdView(WeakReference(inAppBidding))
    }

    override fun onAdImpression() {
    }

    override fun destroy() {
        super.destroy()
        // Ad data is released after the base destroy, and only when it is present.
        adData?.release()
    }

}
