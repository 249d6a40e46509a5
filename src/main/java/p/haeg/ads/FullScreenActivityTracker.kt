/*
 * Finds the Activity that shows a full-screen ad and passes it to a callback. setup stores the
 * format, the accepted Activity class names and the callback. tryShow then tries the event itself,
 * then the current foreground Activity, and otherwise waits for foreground-change events until a
 * matching Activity appears. Nothing happens unless the format is full-screen and at least one
 * listed class is available at runtime. reset drops the subscription and clears all three fields,
 * so setup must run again before tryShow can fire.
 */
package p.haeg.ads

import android.app.Activity
import com.mibefen.sdk.engine.adformat.AdFormat
import com.mibefen.sdk.engine.lifecycle.ForegroundActivityManager
import java.lang.ref.WeakReference

class FullScreenActivityTracker {

    var adFormat: AdFormat? = null
    var activityClassNames: List<String>? = emptyList()
    var callback: ((Any?) -> Unit)? = null

    fun setup(
        adFormat: AdFormat,
        activityClassNames: List<String>?,
        callback: ((Any?) -> Unit)?
    ) {
        this.adFormat = adFormat
        this.activityClassNames = activityClassNames
        this.callback = callback
    }

    fun tryShow(event: Any?) {
        // A null format counts as not full-screen, so tryShow does nothing before setup or after
        // reset.
        val isFullScreen = adFormat?.let { it.isFullScreenFormat() } ?: false
        if (isFullScreen) {
            if (!hasAvailableSdk(activityClassNames)) return
            if (event is Activity) {
                if (isTargetActivity(event)) {
                    callback?.invoke(event)
                    return
                }
            }

            val foregroundActivity = ForegroundActivityManager.currentActivity
            if (isTargetActivity(foregroundActivity)) {
                callback?.invoke(foregroundActivity)
            } else {
                waitForForeground()
            }
        }
    }

    private fun waitForForeground() {
        // Without an initialised foreground manager no change events would arrive, so the callback
        // gets whatever FieldAccessor.findActivity returns, once.
        if (ForegroundActivityManager.isInitialized().not()) {
            callback?.invoke(FieldAccessor.findActivity())
            return
        }
        EventBusProvider.eventBus().subscribe(AppEvent.APP_ON_FOREGROUND_ACTIVITY_CHANGED, ::onForegroundActivityChanged)
    }

    fun isTargetActivity(activity: Activity?): Boolean {
        // A null class-name list, as left by reset, gives false.
        return activityClassNames?.contains(activity?.javaClass?.name) ?: false
    }

    fun hasAvailableSdk(classNames: List<String>?): Boolean {
        return classNames?.firstOrNull { ClassAvailability.isAvailable(it) } != null
    }

    fun reset() {
        unregisterForegroundListener()
        activityClassNames = null
        callback = null
        adFormat = null
    }

    private fun onForegroundActivityChanged(reference: WeakReference<Activity>?) {
        reference?.get()?.let { activity ->
            if (isTargetActivity(activity)) {
                // Unsubscribing before invoking stops later foreground changes from calling the
                // callback again.
                unregisterForegroundListener()
                callback?.invoke(activity)
            }
        }
    }

    fun unregisterForegroundListener() {
        EventBusProvider.eventBus().unsubscribe(AppEvent.APP_ON_FOREGROUND_ACTIVITY_CHANGED, ::onForegroundActivityChanged)
    }
}
