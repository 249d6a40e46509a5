/*
 * Builds one lifetime record for a single ad (timestamps, clicks, revenue, identifiers and block
 * triggers) as ad events arrive, and sends that record out each time it changes. Every event
 * handler changes the shared ltvAd while holding this instance's lock. It then calls
 * performAction, and prepareAction hands a copy of the record to ImpressionSender on a dispatcher
 * that runs one task at a time. create must run first; until then ltvAd is null and the handlers
 * change nothing. A close or a block ends the flow with finish, which runs once the write has
 * completed.
 */
package com.mibefen.sdk.engine.features.ltv

import com.mibefen.sdk.engine.AdBlockReason
import com.mibefen.sdk.engine.adformat.AdFormat
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.launch
import org.json.JSONObject
import p.haeg.ads.AbstractAdAction
import p.haeg.ads.AdContext
import p.haeg.ads.AdEvent2
import p.haeg.ads.AdEventCallback
import p.haeg.ads.AdFilterData
import p.haeg.ads.AdManager
import p.haeg.ads.AdResult2
import p.haeg.ads.AhConfig
import p.haeg.ads.DispatcherProvider
import p.haeg.ads.ExperienceThreshold
import p.haeg.ads.FeatureData
import p.haeg.ads.GlobalParamsConfig
import p.haeg.ads.ImpressionSender

class LtvAdFlow(private val adFormat: AdFormat? = null) : AbstractAdAction() {

    /**
     * Holds null until create succeeds, and stays null when LTV is disabled, so every handler
     * guarded by ltvAd?.let skips its update.
     */
    private var ltvAd: LtvAd? = null
    /**
     * Kept so that unregisterParamsForNativeAds can unsubscribe the same callback object it
     * subscribed.
     */
    private var nativeAdParamsEvent: AdEventCallback<AdResult2>? = null

    /**
     * Parallelism 1 makes record writes and filtered-impression notices run one after another,
     * never at the same time.
     */
    @OptIn(ExperimentalCoroutinesApi::class)
    private val ltvDispatcher = Dispatchers.b().limitedParallelism(1)

    /**
     * For NATIVE, display and feature-data events are not subscribed, so display time comes only
     * from the copy of load time made in onParamsReady.
     */
    override fun fillEventsData() {
        eventsData.apply {
            if (adFormat != AdFormat.NATIVE) {
                add(AdEventCallback(AdEvent2.ON_AD_DISPLAYED, ::onAdDisplayed))
                add(
                    AdEventCallback(
                        AdEvent2.ON_FEATURE_DATA_PREPARED,
                        ::onFeatureDataPrepared
                    )
                )
            }
            add(AdEventCallback(AdEvent2.ON_AD_LOADED, ::onAdLoaded))
            add(AdEventCallback(AdEvent2.ON_AD_BLOCKED, ::onAdBlocked))
            add(AdEventCallback(AdEvent2.ON_AD_CLOSED, ::onAdClosed))
            add(AdEventCallback(AdEvent2.ON_PARAMS_READY, ::onParamsReady))
            add(AdEventCallback(AdEvent2.ON_REVENUE_EXTRACTED, ::onRevenueExtracted))
            add(AdEventCallback(AdEvent2.ON_AD_CLICKED, ::onAdClicked))
        }
    }

    override fun stop() {
        releaseResources()
    }

    override fun releaseResources() {
        // A banner whose close time is still -1 has seen no close or block, so releasing it counts
        // as its close: the close time is stamped and written before finish.
        if (ltvAd?.padf == AdFormat.BANNER.id && ltvAd?.ad_close_ts == -1L) {
            onAdClosed(null)
        } else finish()
    }

    @Synchronized
    private fun onAdClicked(result: Any?) {
        ltvAd?.let {
            it.ad_clicks++
            performAction()
        }
    }

    @Synchronized
    private fun onAdClosed(result: Any?) {
        ltvAd?.let {
            it.ad_close_ts = System.currentTimeMillis()
        }
        performAction {
            test(false)
            finish()
        }
    }

    @Synchronized
    private fun onAdDisplayed(result: Any?) {
        ltvAd?.let {
            it.ad_display_ts = System.currentTimeMillis()
        }
        performAction()
    }

    @Synchronized
    private fun onFeatureDataPrepared(result: FeatureData?) {
        result?.let {
            ltvAd?.let { ad ->
                ad.ad_loaded_ts = it.timestamp
            }
            performAction()
        }
    }

    private fun updateRecordInDB(callback: (() -> Unit)? = null): LtvAd? {
        return ltvAd?.let { ltv ->
            if (!ltv.imp_id.isBlank()) {
                // The triggers set is copied as well, so later edits to the live record's set
                // cannot change the copy that is being written.
                val ltvCopy = ltv.copy(blocked_triggers = HashSet(ltv.blocked_triggers))
                DispatcherProvider.scope.launch(ltvDispatcher) {
                    ImpressionSender.updateRecord(ltvCopy)
                }.also { job ->
                    callback?.let { cb ->
                        job.invokeOnCompletion { cb() }
                    }
                }
            } else callback?.invoke()
            ltv
        }
    }

    override fun create(onDoneCallback: () -> Unit): AbstractAdAction? {
        if (!AhConfig.blockListConfig.isLtvEnabled()) return null
        // Starts a fresh record under the current session id. The null returned above means LTV is
        // off and no action is created.
        ltvAd = LtvAd(GlobalParamsConfig.sessionUuid.toString())
        return super.create(onDoneCallback)
    }

    override fun <T> prepareAction(result: T?, onResult: ((Unit) -> Unit)?) {
        // onResult runs when the write's job completes, whether it finished or failed, or at once
        // when there is no impression id yet to write.
        updateRecordInDB { onResult?.invoke(Unit) }
    }

    @Synchronized
    fun onAdLoaded(result: Any?) {
        ltvAd?.let {
            val ts = System.currentTimeMillis()
            // Keeps the earliest load time. -1 means unset. A stored value at or after now, for
            // example one taken from a feature-data timestamp, is replaced. With 1000 stored and
            // now 1500, 1000 stays and no write happens.
            if (it.ad_loaded_ts == -1L || it.ad_loaded_ts >= ts) {
                it.ad_loaded_ts = ts
                performAction()
            }
        }
    }

    @Synchronized
    fun onAdBlocked(reasons: Array<AdBlockReason>?) {
        if (reasons == null) return
        ltvAd?.let { ltv ->
            val lastTriggers = reasons.map { it.id }.toMutableSet()
            // For rewarded ads, two experience reasons are stored under their rewarded threshold
            // ids. For example, {FORCE_CLOSE, other} becomes {REWARDED_TIME_LIMIT, other}. Reasons
            // not in the map pass through unchanged.
            if (ltv.padf == AdFormat.REWARDED.id) {
                val replacements = mapOf(
                    AdBlockReason.APP_EXPERIENCE_FORCE_CLOSE_AD.id to ExperienceThreshold.REWARDED_TIME_LIMIT.id,
                    AdBlockReason.APP_EXPERIENCE_CLICKS_THRESHOLD.id to ExperienceThreshold.REWARDED_CLICKS_THRESHOLD_BLOCKING.id
                )
                replacements.forEach { (trigger, value) ->
                    if (lastTriggers.remove(trigger)) lastTriggers.add(value)
                }
            }
            ltv.blocked_triggers = lastTriggers
            // Stamping the close time here means releaseResources will not treat a blocked banner
            // as still open.
            ltv.ad_close_ts = System.currentTimeMillis()
        }
        performAction {
            test(true)
            finish()
        }
    }

    @Synchronized
    fun onParamsReady(paramData: AdResult2?) {
        paramData?.let {
            ltvAd?.let { ltv ->
                ltv.imp_id = it.impressionUuid.toString()
                ltv.creative_id = it.creativeId
                ltv.padf = it.adFormat.id
                ltv.mediation = it.mediationSdk.id.toInt()
                ltv.mediation_ver = AdManager.getInstance().getAdapterVersion(it.mediationSdk)
                ltv.ad_network = it.adNetworkSdk.id.toInt()
                ltv.ad_network_ver = AdManager.getInstance().getAdapterVersion(it.adNetworkSdk)
                it.revenueData?.let { revenueData ->
                    ltv.revenue = revenueData.optDouble("revenue", 0.0)
                }
            }

            ltvAd?.let { ltv ->
                if (ltv.padf == AdFormat.BANNER.id || ltv.padf == AdFormat.NATIVE.id) {
                    ltv.ad_display_ts = ltv.ad_loaded_ts
                }
            }
            performAction()
        }
    }

    @Synchronized
    override fun onAdFilterDataExtracted(result: AdFilterData?) {
        if (result?.hasData() == true) {
            // The filtered notice needs an impression id, which only onParamsReady supplies.
            ltvAd?.takeIf { !it.imp_id.isBlank() }?.let {
                DispatcherProvider.scope.launch(ltvDispatcher) {
                    ImpressionSender.onImpressionFiltered(it.imp_id)
                }
            }
        }
        super.onAdFilterDataExtracted(result)
    }

    @Synchronized
    fun onRevenueExtracted(revenueData: JSONObject?) {
        ltvAd?.let { ltv ->
            revenueData?.let {
                ltv.revenue = it.optDouble("revenue", 0.0)
                // optString gives an empty string when precision is missing.
                ltv.precision = it.optString("precision")
                performAction()
            }
        }
    }

    /**
     * Nothing is subscribed when LTV is disabled. Otherwise the callback is stored for a later
     * unregister on the same bus.
     */
    fun registerParamsForNativeAds(eventBus: AdContext) {
        if (!AhConfig.blockListConfig.isLtvEnabled()) return
        nativeAdParamsEvent = AdEventCallback<AdResult2>(AdEvent2.ON_PARAMS_READY, ::onParamsReady).also {
            eventBus.subscribe(it)
        }
    }

    fun unregisterParamsForNativeAds(eventBus: AdContext) {
        if (!AhConfig.blockListConfig.isLtvEnabled()) return
        nativeAdParamsEvent?.let {
            eventBus.unsubscribe(it)
            nativeAdParamsEvent = null
        }
    }

    // Called with true after a block and false after a close; does nothing.
    fun test(isBlocked: Boolean) {
        
    }
}
