/*
 * Wraps a direct-mediation ad so that a real adapter is created only when the full-screen ad
 * activity is reported. On construction with params, it registers the ad format and unit ids with
 * a FullScreenActivityTracker, passing onAdActivityDisplayed as the callback, and creates a
 * resource holder. When that callback runs, the factory builds an adapter, which receives
 * onAdLoaded and onAdShown with the activity. Lifecycle, click and close calls are then forwarded
 * to that adapter. After release every reference is gone and requireAdNetworkParams throws.
 */
package p.haeg.ads

import android.app.Activity
import com.mibefen.sdk.adapter.DirectMediationAdNotVerifyReason
import com.mibefen.sdk.adapter.VerificationStatus
import com.mibefen.sdk.engine.AdResult
import com.mibefen.sdk.engine.AdSdk
import com.mibefen.sdk.engine.AdStateResult
import com.mibefen.sdk.engine.adformat.AdFormat

internal class AdNetworkWrapper(
    private var adapterFactory: AdNetworkAdapterFactory?,
    private var adNetworkParams: AdNetworkParams?,
    private var adUnitIds: List<String>?
) : AdListener2 {

    /**
     * Null until onAdActivityDisplayed runs while params and factory are still set; the forwarding
     * methods do nothing while it is null.
     */
    private var currentAdapter: AdListener2? = null
    private val callbacks = FullScreenActivityTracker()
    private var resourceHolder: AdResourceHolder? = null

    init {
        adNetworkParams?.let { params ->
            val adFormat = params.mediatorExtraData.adFormat
            // The method reference lets the tracker trigger adapter creation once the ad activity
            // appears.
            registerFormat(adFormat, adUnitIds, ::onAdActivityDisplayed)
            resourceHolder = AdResourceHolder(params.eventDispatcher).apply {
                create {}
            }
        }
    }

    fun registerFormat(
        adFormat: AdFormat,
        adUnitIds: List<String>?,
        onAdActivityDisplayed: ((Activity?) -> Unit)?
    ) {
        callbacks.setup(adFormat, adUnitIds, onAdActivityDisplayed)
    }

    fun sendEvent(event: Any?) {
        // Events from onAdShown come here and go to the tracker, not to currentAdapter.
        callbacks.tryShow(event)
    }

    fun onAdActivityDisplayed(activity: Activity?) {
        // Each call replaces the adapter with a new one from the factory; it becomes null after
        // release.
        currentAdapter = adNetworkParams?.let { params ->
            adapterFactory?.create(params)
        }
        currentAdapter?.let {
            // The activity is passed as the ad object for both the load and the show callback.
            it.onAdLoaded(activity)
            it.onAdShown(activity)
        }
    }

    fun releaseCallbacks() {
        callbacks.reset()
    }

    /**
     * After this, onAdActivityDisplayed creates no adapter because params and factory are null.
     */
    override fun release() {
        releaseCallbacks()
        resourceHolder?.releaseResources()
        resourceHolder = null
        currentAdapter?.release()
        currentAdapter = null
        adapterFactory = null
        adNetworkParams = null
        adUnitIds = null
    }

    override fun requireAdNetworkParams(): AdNetworkParams {
        return adNetworkParams ?: throw IllegalStateException("AdNetworkParams is null. It may have been released.")
    }

    override fun adNetworkSdk(): AdSdk {
        return adNetworkParams?.mediatorExtraData?.adNetworkSdk ?: AdSdk.NONE
    }

    override fun resume() {
        currentAdapter?.resume()
    }

    override fun pause() {
        currentAdapter?.pause()
    }

    override fun adResult(): AdResult {
        // With no adapter yet, the result is UNKNOWN.
        return currentAdapter?.adResult() ?: AdResult(AdStateResult.UNKNOWN)
    }

    override fun start() {
        currentAdapter?.start()
    }

    override fun verificationStatus(): VerificationStatus {
        return VerificationStatus.DO_NOT_WAIT
    }

    override fun onAdLoaded(ad: Any?) {
        adNetworkParams?.let { params ->
            params.eventDispatcher?.dispatch(AdTask.ON_AD_LOADED, ad)
            // Loading dispatches ON_AD_LOADED, then reports the ad as not verified with
            // AD_VALIDATED_ON_DISPLAY as the reason.
            params.verificationListener?.reportNotVerified(
                params.mediatorExtraData.adSourceName,
                params.mediatorExtraData.adFormat,
                params.mediatorExtraData.adNetworkSdk,
                params.mediatorExtraData.adapterVersion,
                DirectMediationAdNotVerifyReason.AD_VALIDATED_ON_DISPLAY,
                params.adInfo
            )
        }
    }

    override fun onAdClosed() {
        currentAdapter?.onAdClosed()
    }

    override fun onAdClicked() {
        currentAdapter?.onAdClicked()
    }

    override fun onAdShown(event: Any?) {
        sendEvent(event)
    }

    override fun onStop() {
        currentAdapter?.onStop()
    }
}
