/*
 * Holds the process-wide config singletons and storage, and starts their loading. Each config is
 * wrapped in a ConfigHolder and read back with a typed cast when the object initialises.
 * initialize loads the SDK config first, then passes every config, the storage and both
 * dispatchers to the synchronizer.
 */
package p.haeg.ads

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.launch

object ConfigManager {

    /**
     * BlockListConfig
     */
    val blockListHolder = ConfigHolder(BlockListConfig())

    /**
     * BlockListConfig
     */
    val blockListConfig: BlockListConfig = blockListHolder.config as BlockListConfig

    /**
     * SdkConfigStore
     */
    val sdkHolder = ConfigHolder(SdkConfigStore())

    /**
     * SdkConfigStore
     */
    val sdkConfig: SdkConfigStore = sdkHolder.config as SdkConfigStore

    /**
     * AbTestingConfig
     */
    val abTestingHolder = ConfigHolder(AbTestingConfig())

    /**
     * AbTestingConfig
     */
    val abTestingConfig: AbTestingConfig = abTestingHolder.config as AbTestingConfig

    /**
     * AdFilterConfig
     */
    val adFilterHolder = ConfigHolder(AdFilterConfig())

    /**
     * AdFilterConfig
     */
    val adFilterConfig: AdFilterConfig = adFilterHolder.config as AdFilterConfig

    /**
     * Storage
     */
    val storage = Storage()

    /**
     * The service dispatcher runs the loading work, and the callback dispatcher and callback are
     * handed on to the synchronizer.
     */
    fun initialize(
        serviceCoroutineDispatcher: CoroutineDispatcher,
        callbackCoroutineDispatcher: CoroutineDispatcher,
        ahCallback: InitCallback,
    ) {
        // invokeOnCompletion runs whether the load finishes, throws or is cancelled, so
        // synchronization is reached in every case. It only ever starts after the SDK config load
        // has ended.
        ScopeProvider.Global.scope()
            .launch(serviceCoroutineDispatcher) {
                sdkConfig.load(null)
            }.invokeOnCompletion {
                ConfigCoroutineSynchronizer.synchronize(
                    serviceCoroutineDispatcher,
                    callbackCoroutineDispatcher,
                    ahCallback,
                    blockListConfig,
                    sdkConfig,
                    storage,
                    abTestingConfig,
                    adFilterConfig
                )
            }
    }
}
