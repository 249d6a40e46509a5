/*
 * Exposes a myTarget ad through the AdHandler interface by forwarding each query to one of two
 * sources. Unit id, size and container come from mediatorExtraData; metadata, type, placement and
 * slot come from the MyTargetExtractor. The ad object is held through a weak reference set at
 * construction. onAdLoaded passes that reference to the extractor and startExtraction starts it.
 * release tears down the base adapter, the extractor and the mediator data in that order.
 */
package p.haeg.ads

import android.view.ViewGroup
import com.mibefen.sdk.engine.AdSdk
import com.mibefen.sdk.engine.adformat.AdFormat
import java.lang.ref.WeakReference

internal class MyTargetAdapterData(
    adObject: Any,
    activityNames: List<String>?,
    private val adFormat: AdFormat,
    private val mediatorExtraData: AdData,
    private var extractor: MyTargetExtractor,
    eventBus: EventBus
) : BaseNativeAdapter(
    activityNames, eventBus
), AdHandler {

    init {
        setAdReference(WeakReference(adObject))
    }

    override fun getMediatorName(): String? {
        return mediatorExtraData.getMediator()
    }

    override fun getMediatorSdk(): AdSdk {
        return mediatorExtraData.getMediatorSdk()
    }

    override fun getSdkType(): AdSdk {
        return AdSdk.MYTARGET
    }

    override fun getAdMetadata(): AdDataKind {
        return extractor.getAdDataKind()
    }

    override fun getAdResultInfo(): AdType {
        return extractor.getAdType()
    }

    override fun getAdUnitId(): String {
        return mediatorExtraData.getAdUnitId()
    }

    override fun getPlacement(adObject: Any?): String {
        return extractor.getPlacement()
    }

    override fun getNetworkSlot(): String {
        return extractor.getNetworkSlot()
    }

    override fun getAdSize(): AdSizeInfo {
        return mediatorExtraData.getAdSize(adFormat)
    }

    override fun getAdContainer(): ViewGroup? {
        // Returns null when the stored container is not a ViewGroup.
        return mediatorExtraData.getContainer() as? ViewGroup
    }

    override fun getExtractor(): AdResponse<*> {
        return extractor
    }

    override fun getVoidBanner() = null

    override fun getVoidNative() = null

    override fun getVoidReward() = null

    override fun onAdLoaded(obj: Any?) {
        // The extractor is left untouched when adReference() gives null.
        adReference()?.let { reference ->
            extractor.setAdReference(reference)
        }
    }

    override fun startExtraction() {
        extractor.start()
    }

    override fun release() {
        super.release()
        extractor.release()
        mediatorExtraData.clear()
    }
}
