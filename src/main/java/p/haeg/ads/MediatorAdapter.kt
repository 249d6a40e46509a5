/*
 * Defines the contract every mediator adapter follows, and gives defaults for the load retry loop,
 * building network parameters, creating the FeatureManager lazily, validating analysis parameters,
 * building the ad result and teardown. The state sits in mutable properties that implementors
 * provide, such as weakAdHolder, adStateHolder and featureManager, and the default methods read
 * and replace them. The ad-loading steps fill weakAdHolder, createAdResult builds adStateHolder
 * from it, startAdWork and finishAdWork drive that holder, and destroy clears the state again.
 */
package p.haeg.ads

import com.mibefen.sdk.configuration.model.AdapterStatus
import com.mibefen.sdk.engine.AdResult
import com.mibefen.sdk.engine.AdSdk
import com.mibefen.sdk.engine.AdStateResult
import com.mibefen.sdk.engine.adformat.AdFormat
import com.mibefen.sdk.engine.mediators.AHAnalyzeListener
import com.mibefen.sdk.engine.mediators.AdAnalysisParameters
import com.mibefen.sdk.engine.mediators.AdAnalysisResult
import kotlinx.coroutines.CoroutineScope

/**
 * Interface to include all methods that every mediator adapter should implement
 */
interface MediatorAdapter<T> : AdLifecycle {

    val adContext: AdContext
    var featureManager: FeatureManager?
    val refreshHandler: AdRefreshHandler?
    var mediationParams: MediationParams?
    var adStateHolder: AdStateHolder<T>?
    var adDataHolder2: AdDataHolder2?
    var analysisParameters: AdAnalysisParameters?
    var weakAdHolder: WeakAdHolder?
    val scope: CoroutineScope

    fun setupAdProvider(ad: Any, mediatorExtraData: AdData2, adId: String? = null)

    /**
     * Makes up to five attempts, and each attempt receives the data detected by the one before it.
     * When a retry is needed, the mediator SDK is set to NONE and the next attempt uses nextAdId;
     * otherwise the method returns at once. Example: if the first detection asks for a retry and
     * the second does not, two attempts run and weakAdHolder keeps the second result. After five
     * retries the loop simply ends with the last holder.
     */
    fun loadAdWithRetries(ad: Any, mediatorExtraData: AdData2, adId: String?) {
        var currentAdId = adId
        var detectedAdData: AdDataHolder? = null
        repeat(times = 5) {
            prepareRetry()
            val currentAdParams = createNetworkParams(ad, mediatorExtraData, currentAdId).apply {
                previousAdData = detectedAdData
            }
            weakAdHolder = AdStateFactory.create(currentAdParams)
            detectedAdData = AdDataExtractor.extract(weakAdHolder)


            // A null detection result counts as no retry needed.
            val shouldRetry = detectedAdData?.needsRetry() ?: false
            if (shouldRetry) {
                mediatorExtraData.setMediatorSdk(AdSdk.NONE)
                currentAdId = detectedAdData?.nextAdId()
            } else {
                return
            }
        }
    }

    fun prepareRetry()

    fun createNetworkParams(ad: Any, mediatorExtraData: AdData2, adId: String?): AdNetworkParams {
        return AdNetworkParams(
            refreshHandler = refreshHandler,
            mediatorExtraData = mediatorExtraData,
            ad = ad,
            adContext = adContext,
            mediationUnitId = mediationParams?.mediationUnitId,
            mediationPlacementId = mediationParams?.placementId,
        ).apply {
            // A null ad id is stored as an empty string.
            this.adId = adId ?: ""
        }
    }

    fun onAdStart() {
        // intentionally empty
    }

    fun finishAdWork() {
        adStateHolder?.finish()
    }

    fun startAdWork() {
        adStateHolder?.start()
    }

    fun resetAdState()

    fun initAdData() {
        // Only the first call creates a FeatureManager; later calls keep the existing one.
        if (featureManager != null) return

        AdConfig2(
            adContext = adContext,
            adSdk = analysisParameters?.adNetworkSdk ?: AdSdk.NONE,
            mediatorSdk = mediationParams?.adSdk ?: AdSdk.NONE,
            scope = scope,
            features = emptyList(),
            adFormat = AdFormat.NATIVE,
            mediatorAdId = null,
        ).also {
            featureManager = FeatureManager(it)
        }
    }

    fun onAdLoaded(ad: T) {
        // The state is reset before the ad listener and the ON_AD_LOADED event see the new ad.
        resetAdState()
        weakAdHolder?.info?.adListener?.onAdLoaded(ad)
        adContext.post(AdEvent2.ON_AD_LOADED, ad)
    }

    fun analyzeAd(
        adDataParams: AdAnalysisParameters,
        listener: AHAnalyzeListener?
    ) {
        analysisParameters = adDataParams
        val request = AdRefreshRequest(
            listener = listener
        )
        refreshHandler?.requestRefresh(request)
    }

    /**
     * The checks run in order and the first failure is returned, so an empty unit id gives
     * MISSING_AD_NETWORK_UNIT_ID even if the SDK is also disabled; null means all checks passed.
     */
    fun validateAdParams(adParameters: AdAnalysisParameters): AdAnalysisResult? {
        return when {
            adParameters.adNetworkUnitId.isNullOrEmpty() -> AdAnalysisResult.MISSING_AD_NETWORK_UNIT_ID
            !AdManager.getInstance().isSdkEnabled(adParameters.adNetworkSdk) -> AdAnalysisResult.UNSUPPORTED_AD_NETWORK
            AdapterUtils.getAdapterStatus(
                adSdk = adParameters.adNetworkSdk,
            ) == AdapterStatus.VERSION_MISMATCH -> AdAnalysisResult.VERSION_MISMATCH

            else -> null

        }
    }

    fun releaseAdBridge() {
        weakAdHolder?.release()
        weakAdHolder = null
    }

    fun getAdResult(): AdResult {
        // Reports UNKNOWN when no state holder has been created yet.
        return adStateHolder?.getStateResult() ?: AdResult(AdStateResult.UNKNOWN)
    }

    fun emptyAdInfo(): Nothing? = null

    fun emptyAdData(): Nothing? = null

    /**
     * Builds a new state holder from the current weakAdHolder's info and params; these are passed
     * as null when there is no holder.
     */
    fun createAdResult(): AdResult? {
        adStateHolder =
            AdStateHolder(
                weakAdHolder?.info,
                weakAdHolder?.params,
                adDataHolder2,
                adContext,
                null,
                refreshHandler
            )
        return adStateHolder?.getAdResult()
    }

    fun hasNoAdData(): Boolean = weakAdHolder == null

    fun closeAdWithCallback() {
        // Posts the close event and waits until that event is handled before destroying the ad.
        AdEvent2.ON_AD_CLOSED.also {
            adContext.post(it, true)
            adContext.waitForEvents(it) {
                destroyAd()
            }
        }
    }

    fun destroyAd() {
        destroy()
    }

    fun onAdDisplayed(ad: Any?) {
        // intentionally empty
    }

    /**
     * Cancels refreshes before releasing the feature manager and state holder, then calls
     * prepareRetry and nulls the parameter properties so a later load starts from empty state.
     */
    fun destroy() {
        refreshHandler?.cancel()
        adContext.releaseResources()
        featureManager?.release()
        featureManager = null
        adStateHolder?.release()
        adStateHolder = null
        adDataHolder2 = null
        prepareRetry()
        analysisParameters = null
        mediationParams = null
        adContext.releaseResources()
    }
}
