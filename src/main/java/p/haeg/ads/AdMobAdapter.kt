/*
 * Serves AdMob ads inside a native-ad pipeline by answering the adapter queries from two sources:
 * an optional AdDataSource handler and the mediator's AdInfo2 data. The ad object is held only
 * through a weak reference, which onAdLoaded passes to the handler. getAdPayload tries the
 * handler's markup first, then the mediator's markup, then returns an empty string. After reset,
 * the handler-backed calls return null or fall through to the mediator data.
 */
package p.haeg.ads

import com.mibefen.sdk.engine.AdSdk
import com.mibefen.sdk.engine.adformat.AdFormat
import java.lang.ref.WeakReference

class AdMobAdapter(
    adObject: Any?,
    urlWords: List<String>,
    adContext: AdContext,
    private val adFormat: AdFormat,
    private var mediatorExtraData: AdInfo2,
    private var adHandler: AdDataSource<Any>?
) : BaseNativeAdapter(
    urlWords,
    adContext,
) {

    init {
        // A weak reference means the adapter does not keep the ad object alive by itself.
        this.setAdReference(WeakReference(adObject))
    }

    override fun reset() {
        super.reset()
        // Once this is null, getHtmlContent and getAdHandler return null, and getAdPayload goes
        // straight to the mediator markup.
        adHandler = null
        mediatorExtraData.release()
    }

    override fun destroyAd() {
        adHandler?.clear()
    }

    override fun getSdk(): AdSdk {
        return AdSdk.ADMOB
    }

    override fun onAdLoaded(adView: Any?) {
        this.getAdReference()?.let { adHandler?.loadAd(it) }
    }

    override fun getAdPayload(adView: Any?): String {
        // Empty markup counts as missing, so a handler returning "" and a mediator returning
        // "<div>" yields "<div>".
        adHandler?.getMarkup(resolveAdObject(adView))?.let {
            if (it.isNotEmpty()) return it
        }

        mediatorExtraData.getAdMarkup(getMediatorSdk(), getSdk())?.let {
            if (it.isNotEmpty()) return it
        }

        return ""
    }

    override fun getPlacementId(): String {
        return mediatorExtraData.getPlacementId()
    }

    override fun getMediatorSdk(): AdSdk {
        return mediatorExtraData.getMediatorSdk()
    }

    override fun getHtmlContent(): String? {
        return adHandler?.getHtmlContent()
    }

    override fun getAdUnitId(): String {
        return mediatorExtraData.getAdUnit()
    }

    override fun getAdHandler(): AdDataSource<Any>? {
        return adHandler
    }

    override fun getAdSize(): AdSizeInfo {
        return mediatorExtraData.getAdSize(adFormat)
    }

    override fun getAdTag(): String? {
        return null
    }

    override fun getNullResult(): Void? {
        return null
    }

    fun resolveAdObject(adObject: Any?): Any? {
        // LevelPlay, ironSource and MAX prefer the given object and fall back to the cached one;
        // other mediators prefer the cached ad object
        return if (mediatorExtraData.getMediatorSdk() == AdSdk.LEVELPLAY || mediatorExtraData.getMediatorSdk() == AdSdk.IRONSOURCE || mediatorExtraData.getMediatorSdk() == AdSdk.MAX) {
            // With MAX and a null argument, the cached ad object is used.
            adObject ?: getCachedAdObject()
        } else {
            getCachedAdObject() ?: adObject
        }
    }
}
