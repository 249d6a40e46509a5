/*
 * Polls an activity for a TextureView.SurfaceTextureListener and posts each one it finds to the
 * event bus as ON_AD_PLAYER_DATA_READY. onActivityResumed builds a DynamicPoller from
 * pollerConfig. The poller's task searches the activity by reflection, and its callback drops null
 * results. stopPolling stops the poller and discards it. Nothing starts when the activity or
 * pollerConfig is null.
 */
package p.haeg.ads

import android.app.Activity
import android.view.TextureView
import com.mibefen.sdk.configuration.model.adnetworks.RefDynamicPollerConfigAdNetworksDetails
import com.mibefen.sdk.configuration.model.adnetworks.RefGenericConfigAdNetworksDetails
import kotlinx.coroutines.CoroutineScope

internal class ExoPlayerPoller(
    private var pollerConfig: RefDynamicPollerConfigAdNetworksDetails?,
    private val genericConfig: RefGenericConfigAdNetworksDetails?,
    private val coroutineScope: CoroutineScope,
    private val eventBus: EventBus
) {
    private var poller: DynamicPoller<Any?>? = null

    fun onActivityResumed(activity: Activity?) {
        activity?.let {
            startPolling(it)
        }
    }

    fun stopPolling() {
        poller?.stop()
        poller = null
    }

    private fun findSurfaceListener(activity: Activity): Any? {
        return try {
            // The search depth comes from genericConfig. Exceptions are logged and turned into
            // null, so the poller callback just skips that round.
            AdReflection.findObjectOfType(
                TextureView.SurfaceTextureListener::class.java,
                activity,
                genericConfig?.getMd()
            )
        } catch (ex: Exception) {
            SdkLogger.log(ex)
            null
        }
    }

    private fun startPolling(activity: Activity) {
        pollerConfig?.let { config ->
            poller = DynamicPoller.factory.create(
                config = PollingConfig(
                    initialDelayMs = config.getInitialDelayMS(),
                    periodMs = config.getTimeoutMS(),
                    delayMultiplier = config.delayMultiplier,
                    coroutineScope = coroutineScope,
                    pollerDispatcher = b8.z0_2.a(),
                    callbackDispatcher = b8.z0_2.a(),
                    name = "G_javaClass_${config.hashCode()}_exoplayer",
                    detail = "Admob_GAM_Exoplayer"
                ),
                task = { findSurfaceListener(activity) },
                callback = { listener ->
                    listener?.let { eventBus.post(EventType.ON_AD_PLAYER_DATA_READY, it) }
                }
            )
        }
    }
}
