/*
 * Presents an ad object as an AdWrapper that reports OPEN_WRAP_DFP as its SDK. Most properties are
 * read on demand from the extractor or from mediatorExtraData rather than stored. Load, refresh
 * and metadata requests go to the extractor. Banner and reward views are always null and debug is
 * always false.
 */
package p.haeg.ads

import android.view.ViewGroup
import com.mibefen.sdk.engine.AdSdk
import com.mibefen.sdk.engine.adformat.AdFormat
import java.lang.ref.WeakReference

class OpenWrapDfpAdWrapper(
    adObject: Any,
    val filterNames: List<String>?,
    override val adFormat: AdFormat,
    val mediatorExtraData: AdData2,
    override val extractor: AdDataBase<Any>,
    eventBus: EventBus
) : BaseNativeAdapter(filterNames, eventBus), AdWrapper {

    init {
        // The ad object is held weakly, so this wrapper alone does not keep it alive.
        c(WeakReference(adObject))
    }
    override val adSdk: AdSdk
        get() = AdSdk.OPEN_WRAP_DFP
    override val adInfo: AdType
        get() = extractor.e()
    override val adUnitId: String
        get() = mediatorExtraData.d()
    override val mediatorSdk: AdSdk
        get() = mediatorExtraData.j()
    override val containerView: ViewGroup?
        get() = mediatorExtraData.i() as? ViewGroup
    override val mediatorPlacement: String?
        get() = mediatorExtraData.e()
    override val adSize: AdSizeInfo
        get() = mediatorExtraData.a(adFormat)
    override val metaDataExtractor: AdDataProvider<*>?
        get() = extractor
    override val nativeFormat: AdDataKind
        get() = extractor.g()
    override val primaryMetaData: String?
        get() = extractor.k()
    override val secondaryMetaData: String?
        get() = extractor.j()
    override val bannerView: Void?
        get() = null
    override val rewardView: Void?
        get() = null
    override val isDebug: Boolean
        get() = false

    override fun onAdLoaded(adView: Any?) {
        // The adView argument is ignored; the extractor only receives t()'s result, and nothing
        // happens when that is null.
        t()?.let { extractor.a(it) }
    }

    override fun destroy() {
        // Base cleanup runs first, then the extractor and mediator data are released.
        super.destroy()
        extractor.l()
        mediatorExtraData.m()
    }

    override fun refresh() {
        extractor.b()
    }

    override fun getMetaData(adView: Any?): String {
        return extractor.f()
    }
}
