/*
 * Builds the set of per-ad feature flows from an ad config, registers their event data with the ad
 * context, and tells the context once every feature has finished. Each flow's create callback
 * appends a feature name to a state flow. A collector compares that list's size with the number of
 * flows, posts ON_ALL_FEATURES_DONE once, and then stops. The init block's order matters: flows
 * must exist before monitoring registers them and before the count is compared. release undoes the
 * registration and drops the config and flows, after which every add and lookup does nothing.
 */
package p.haeg.ads

import com.mibefen.sdk.engine.adformat.AdFormat
import com.mibefen.sdk.engine.features.abnormalads.AbNormalAdFlow
import com.mibefen.sdk.engine.features.clickthreshold.ClickThresholdFlow
import com.mibefen.sdk.engine.features.ltv.LtvAdFlow
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.launch

internal class FeatureManager(private var adConfig: AdConfig2?) {
    private var collectionJob: Job? = null
    /**
     * Set to null by release, so every later flows?. call is skipped.
     */
    private var flows: MutableList<AbstractAdAction>? = mutableListOf()

    private val featureList = MutableStateFlow<List<String?>>(listOf())

    init {
        addAbNormalFlow()
        addLtvFlow()
        addWpFlow()
        addFormatFlow()
        addClickThresholdFlow()
        startMonitoring()
        collectFeatureListFinishInformation()
    }

    fun getAdContext() = adConfig

    private fun findPrimaryFlow(): AdBaseTimeLimit? {
        return flows
            ?.filterIsInstance<AdBaseTimeLimit>()
            ?.getOrNull(0)
    }

    private fun findWpFlow(): PlayerMuterEventsWrapper? {
        return flows
            ?.filterIsInstance<PlayerMuterEventsWrapper>()
            ?.getOrNull(0)
    }

    fun hasPrimaryFlow(): Boolean {
        return findPrimaryFlow() != null
    }

    /**
     * Starts the force-close timer of the first AdBaseTimeLimit flow, and returns null when there
     * is none.
     */
    fun stopPrimaryFlow() = findPrimaryFlow()?.startForceCloseTimer()

    fun stopWpFlow() = findWpFlow()?.stop()

    fun cancelCollection() {
        collectionJob?.cancel()
        collectionJob = null
    }

    fun addFeatureName(name: String?) {
        // A new list is assigned rather than the old one changed, so the state flow emits. Null
        // and duplicate names each still add one to the count.
        featureList.value = featureList.value + name
    }

    fun release() {
        cancelCollection()
        flows?.forEach {
            adConfig?.getAdContext()?.unregisterAll(it.eventsData)
            it.eventsData.clear()
            it.stop()
        }
        flows?.clear()
        flows = null
        adConfig?.releaseResources()
        adConfig = null
    }

    private fun collectFeatureListFinishInformation() {
        collectionJob = ScopeProvider.scope().launch {
            featureList.collect { list ->
                flows?.let { currentFlows ->
                    // Every feature has reported its name, so all features are done
                    if (list.size >= currentFlows.size) {
                        // Throws if the job was cancelled, so no completion is posted after
                        // cancelCollection or release.
                        ensureActive()
                        getAdContext()?.getAdContext()?.post(AdTask.ON_ALL_FEATURES_DONE, true)
                        // Cancels this very collector, so the completion is posted at most once.
                        cancelCollection()
                    }
                }
            }
        }
    }

    private fun addAbNormalFlow() {
        val adConfig = adConfig ?: return

        AbNormalAdFlow(
            adConfig.getAdFormat()
        ).create {
            addFeatureName(AbNormalAdFlow::class.simpleName)
        }?.let {
            flows?.add(it)
        }
    }

    private fun addClickThresholdFlow() {
        val adConfig = adConfig ?: return

        ClickThresholdFlow(
            adConfig.getAdContext(),
            adConfig.getScope(),
            adConfig.getExpectedActivities(),
            adConfig.getAdNetwork(),
            adConfig.getAdFormat(),
            adConfig.getMediation(),
            adConfig.getPublisherTimeout()
        ).create {
            addFeatureName(ClickThresholdFlow::class.simpleName)
        }?.let {
            flows?.add(it)
        }
    }

    private fun addFormatFlow() {
        val adConfig = adConfig ?: return

        // Only INTERSTITIAL and REWARDED get a time-limit flow, and any other format adds nothing
        // here. REWARDED also receives the config object.
        when (adConfig.getAdFormat()) {
            AdFormat.INTERSTITIAL -> InterstitialTimeLimit(
                adConfig.getAdContext(),
                adConfig.getScope(),
                adConfig.getExpectedActivities(),
                adConfig.getAdNetwork(),
                adConfig.getMediation(),
                adConfig.getPublisherTimeout()
            )

            AdFormat.REWARDED -> RewardedTimeLimit(
                adConfig.getAdContext(),
                adConfig.getScope(),
                adConfig.getExpectedActivities(),
                adConfig.getAdNetwork(),
                adConfig.getMediation(),
                adConfig.getConfig(),
                adConfig.getPublisherTimeout()
            )

            else -> {
                null
            }
        }?.create {
            addFeatureName(AdBaseTimeLimit::class.simpleName)
        }?.let {
            flows?.add(it)
        }
    }

    private fun addLtvFlow() {
        // Unlike the other adders, this one runs even when adConfig is null and passes a null
        // format. A flow is added only if create returns non-null.
        LtvAdFlow(
            adConfig?.getAdFormat()
        ).create {
            addFeatureName(LtvAdFlow::class.simpleName)
        }?.let {
            flows?.add(it)
        }
    }

    private fun addWpFlow() {
        val adConfig = adConfig ?: return

        PlayerMuterEventsWrapper(
            adConfig.getScope(),
            adConfig.getAdContext(),
            adConfig.getSettings()
        ).create {
            addFeatureName(PlayerMuterEventsWrapper::class.simpleName)
        }?.let {
            flows?.add(it)
        }
    }

    private fun startMonitoring() {
        flows?.forEach { flow ->
            flow.fillEventsData()
            flow.monitorFilters()
            adConfig?.getAdContext()?.register(flow.eventsData)
        }
    }

}
