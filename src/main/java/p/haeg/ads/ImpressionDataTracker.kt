/*
 * Hooks into the LevelPlay impression-data callback through reflection, falling back to
 * IronSource, and turns each impression into a revenue JSON that is posted to the ad context as
 * ON_REVENUE_EXTRACTED. createTracker builds an instance and calls registerLevelPlayListener,
 * which hands the instance back only if registration finished and trackIfReady added it to the
 * shared companion queue; otherwise it unregisters and returns null. registerListener sets the
 * mediator class, listener class and proxy, and unregisterListener reads them to remove the
 * listener before clearState nulls them. When the coroutine scope's Job completes, the tracker is
 * taken out of the queue and its listener is removed.
 */
package p.haeg.ads

import com.mibefen.sdk.configuration.model.adnetworks.RefJsonConfigAdNetworksDetails
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import org.json.JSONObject
import java.lang.reflect.Proxy
import java.util.concurrent.ConcurrentLinkedQueue

/**
 * The constructor is private, so instances come only from createTracker, which keeps a tracker
 * only after its registration succeeded.
 */
internal class ImpressionDataTracker private constructor(
    private var mediatorConfig: MediatorConfig?,
    private var coroutineScope: CoroutineScope?,
) {

    /**
     * These three fields are filled by registerListener, and all three must be non-null for the
     * tracker to count as registered.
     */
    private var mediatorClass: Class<*>? = null
    private var listenerClass: Class<*>? = null
    private var listenerProxy: Any? = null

    init {
        // Drop the tracker once the owning scope's job completes
        coroutineScope?.coroutineContext?.get(Job)?.invokeOnCompletion {
            JsonUtils.runCatchingSafe { removeTracker(this@ImpressionDataTracker) }
        }
    }

    companion object {
        /**
         * Holds every tracker whose registration finished, and registerLevelPlayListener tests
         * membership in it to decide success; ConcurrentLinkedQueue allows adds and removals from
         * different threads.
         */
        private val trackers = lazy { ConcurrentLinkedQueue<ImpressionDataTracker>() }

        internal fun createTracker(
            mediatorConfig: MediatorConfig?,
            coroutineScope: CoroutineScope?,
            adContext: AdContext?
        ): ImpressionDataTracker? {
            // Yields null when neither the LevelPlay nor the IronSource listener could be
            // registered.
            return ImpressionDataTracker(mediatorConfig, coroutineScope).registerLevelPlayListener(adContext)
        }

        /**
         * Takes the tracker out of the queue first, then removes its listener from the SDK and
         * clears its fields.
         */
        private fun removeTracker(tracker: ImpressionDataTracker?) {
            tracker?.let {
                trackers.value.remove(tracker)
                tracker.unregisterListener()
            }
        }
    }

    private fun isIronSourceAvailable(): Boolean {
        return ClassAvailability.isAvailable("com.ironsource.mediationsdk.IronSource") &&
                ClassAvailability.isAvailable("com.ironsource.mediationsdk.impressionData.ImpressionDataListener") &&
                ClassAvailability.isAvailable("com.ironsource.mediationsdk.impressionData.ImpressionData")
    }

    private fun clearState() {
        mediatorConfig = null
        listenerProxy = null
        listenerClass = null
        mediatorClass = null
        coroutineScope = null
    }

    /**
     * All three fields are set only if registerListener ran to its end, so a half-finished
     * registration is never queued.
     */
    private fun trackIfReady() {
        if (mediatorClass != null && listenerClass != null && listenerProxy != null) {
            trackers.value.add(this)
        }
    }

    /**
     * Looks up the static removeImpressionDataListener by the stored listener class and calls it
     * with a null receiver; clearState runs only if that call does not throw.
     */
    private fun unregisterListener(): Unit? = JsonUtils.runCatchingSafe {
        val removeMethod = mediatorClass?.getMethod("removeImpressionDataListener", listenerClass)
        removeMethod?.invoke(null, listenerProxy)
        clearState()
    }

    private fun registerIronSourceListener(adContext: AdContext?) {
        if (isIronSourceAvailable()) {
            registerListener(
                "com.ironsource.mediationsdk.IronSource",
                "com.ironsource.mediationsdk.impressionData.ImpressionDataListener",
                adContext
            )
        }
    }

    private fun registerListener(mediatorClassName: String, listenerClassName: String, adContext: AdContext?) {
        // Class.forName throws when a class is absent; on the LevelPlay path that exception is
        // caught in registerLevelPlayListener, which then tries IronSource.
        mediatorClass = Class.forName(mediatorClassName)
        listenerClass = Class.forName(listenerClassName)
        // Looks up the static addImpressionDataListener that takes the listener interface; a
        // missing method throws NoSuchMethodException to the caller.
        val addListenerMethod =
            mediatorClass?.getMethod("addImpressionDataListener", listenerClass!!)

        // A dynamic proxy implements the listener interface, and only onImpressionSuccess does any
        // work; equals, hashCode and toString use identity, so the same proxy can later be matched
        // and removed.
        listenerProxy = Proxy.newProxyInstance(
            listenerClass!!.classLoader,
            arrayOf(listenerClass!!)
        ) { proxy, method, args ->
            when (method.name) {
                "onImpressionSuccess" -> {
                    // The first callback argument is the impression-data object, which is read
                    // reflectively.
                    fetchRevenueDetails(
                        args?.get(0),
                        adContext
                    )
                    // The callback returns nothing, so the proxy returns null.
                    null
                }

                "equals" -> proxy === args?.get(0)
                "hashCode" -> System.identityHashCode(proxy)
                "toString" -> "LevelPlayListener@${Integer.toHexString(System.identityHashCode(proxy))}"
                else -> null
            }
        }

        // A null receiver is passed because the add method is static.
        addListenerMethod?.invoke(null, listenerProxy!!)
        trackIfReady()
    }

    private fun hasLevelPlayClasses(): Boolean {
        return ClassAvailability.isAvailable("com.unity3d.mediation.LevelPlay") &&
                ClassAvailability.isAvailable("com.unity3d.mediation.impression.LevelPlayImpressionDataListener") &&
                ClassAvailability.isAvailable("com.unity3d.mediation.impression.LevelPlayImpressionData")
    }

    /**
     * Tries LevelPlay first; if those classes are missing or its registration throws, it tries
     * IronSource, and the tracker is then kept or dropped according to whether it reached the
     * queue.
     */
    private fun registerLevelPlayListener(adContext: AdContext?): ImpressionDataTracker? {
        return JsonUtils.runCatchingSafe {
            if (hasLevelPlayClasses()) {
                try {
                    registerListener(
                        "com.unity3d.mediation.LevelPlay",
                        "com.unity3d.mediation.impression.LevelPlayImpressionDataListener",
                        adContext
                    )
                } catch (e: Exception) {
                    SdkLogger.log(e)
                    registerIronSourceListener(adContext)
                }
            } else {
                registerIronSourceListener(adContext)
            }

            if (trackers.value.contains(this@ImpressionDataTracker)) {
                this@ImpressionDataTracker
            } else {
                // Undoes any partial registration, for example a listener class found but no add
                // method, so nothing is left attached.
                unregisterListener()
                null
            }
        }
    }

    /**
     * Returns the ad-network details whenever a config exists, even if readData gives null and no
     * event is posted; the proxy ignores this return value.
     */
    private fun fetchRevenueDetails(data: Any?, adContext: AdContext?): RefJsonConfigAdNetworksDetails? =
        JsonUtils.runCatchingSafe {
            mediatorConfig?.adNetworkDetails?.let { details ->
                ReflectionAdDataReader.readData(
                    data = data,
                    methods = details.me,
                    keys = details.keys,
                    mappings = details.md
                )?.let {
                    val revenueData = JSONObject().apply {
                        // With the org.json defaults, a missing currency becomes "USD", missing
                        // revenue or lifetimeRevenue becomes NaN, and a missing precision becomes
                        // an empty string.
                        put("currency", it.optString("currency", "USD"))
                        put("revenue", it.optDouble("revenue"))
                        put("precision", it.optString("precision"))
                        put("lifetimeRevenue", it.optDouble("lifetimeRevenue"))
                    }

                    adContext?.post(AdEvent2.ON_REVENUE_EXTRACTED, revenueData)
                }
                details
            }
        }
}
