/*
 * Tracks, process-wide, which Activity is current and whether the app is in the foreground, and
 * publishes the changes as AdEvent2 events through AdSdkSettings. start() looks up the current
 * Activity through FieldAccessor, tracks it, and hooks the process lifecycle and component
 * callbacks. ActivityTracker counts started activities: the first start signals foreground, and
 * the last stop that is not a configuration change signals background. Memory-trim callbacks
 * become low-memory or will-terminate events. State lives in atomics shared by all of these paths,
 * and the Activity is held only through a WeakReference.
 */
package com.mibefen.sdk.engine.lifecycle

import android.annotation.SuppressLint
import android.app.Activity
import android.app.Application
import android.content.ComponentCallbacks2
import android.content.res.Configuration
import android.os.Bundle
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner
import java.lang.ref.WeakReference
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import p.haeg.ads.AdEvent2
import p.haeg.ads.AdSdkSettings
import p.haeg.ads.FieldAccessor
import p.haeg.ads.LtvSessionManager
import p.haeg.ads.ScopeProvider

@SuppressLint("StaticFieldLeak")
object ForegroundActivityManager {

    /**
     * Becomes true once an Activity has been tracked; while false, getCurrentActivity keeps
     * probing FieldAccessor.
     */
    private val initialized: AtomicBoolean = AtomicBoolean(false)

    /**
     * Lets only the first trackActivity call publish foreground directly.
     */
    private val firstLaunch: AtomicBoolean = AtomicBoolean(true)

    /**
     * Number of started but not yet stopped activities seen by ActivityTracker; it is never
     * decremented below 0.
     */
    private val startedCount: AtomicInteger = AtomicInteger(0)

    /**
     * Gate that stops the foreground and background events from being published twice in a row.
     */
    private val inForeground: AtomicBoolean = AtomicBoolean(false)

    private val processObserverRegistered: AtomicBoolean = AtomicBoolean(false)

    private val activityCallbacksRegistered: AtomicBoolean = AtomicBoolean(false)

    /**
     * Weak, so a tracked Activity can still be collected; every reader must expect null.
     */
    private var activityRef = WeakReference<Activity?>(null)

    fun start() {
        // Reset first so that, if no Activity is found, getCurrentActivity keeps trying to
        // discover one later.
        initialized.set(false)
        LtvSessionManager.instance.resetIfNeeded()

        // Attempt to discover current Activity and auto-attach
        val current = FieldAccessor.currentActivity()
        if (current != null) {
            trackActivity(current)
            // Runs on Main because adding an observer to ProcessLifecycleOwner's lifecycle has to
            // happen on the main thread.
            ScopeProvider.scope().launch(Dispatchers.Main) {
                registerProcessLifecycleObserver(current.application)
            }
            attachComponentCallbacks(current.application)
        } else {
            initialized.set(false)
        }
    }

    fun getCurrentActivity(): Activity? {
        if (!initialized.get()) {
            val current = FieldAccessor.currentActivity()
            if (current != null) {
                trackActivity(current)
            }
        }
        // Falls back to a fresh FieldAccessor lookup when the weak reference has been cleared.
        return activityRef.get() ?: FieldAccessor.currentActivity()
    }

    fun trackActivity(activity: Activity?) {
        // getAndSet registers the tracker once even when start() runs repeatedly.
        activity?.application?.let {
            if (!activityCallbacksRegistered.getAndSet(true)) it.registerActivityLifecycleCallbacks(ActivityTracker())
        }
        if (activity != null) {
            activityRef = WeakReference(activity)
            initialized.set(true)
            // The tracker registered just above never saw this Activity start, so foreground is
            // published here and the count is reset to 0. When that Activity later stops, the
            // count stays 0, so background is still published.
            if (firstLaunch.getAndSet(false)) {
                if (!inForeground.get()) {
                    startedCount.set(0)
                    notifyForeground()
                }
            }
        }
    }

    fun moveToBackgroundIfNeeded() {
        // Move to background only when previously in foreground
        if (inForeground.get()) {
            notifyBackground()
        }
    }

    /**
     * Matches on the fully qualified class name; a null activity or list gives false.
     */
    fun isActivityExcluded(activity: Activity?, excluded: List<String>?): Boolean {
        return activity?.let { excluded?.contains(it.javaClass.name) } ?: false
    }

    fun isInitialized(): Boolean {
        return initialized.get()
    }

    fun isInForeground(): Boolean = inForeground.get()

    /**
     * Has no guard of its own; callers check inForeground first.
     */
    fun notifyForeground() {
        inForeground.set(true)
        LtvSessionManager.instance.onApplicationForegrounded()
        AdSdkSettings.instance().publish(AdEvent2.APP_ON_FOREGROUND, true)
    }

    fun notifyBackground() {
        // Process onStop, TRIM_MEMORY_UI_HIDDEN and the last activity stop can all arrive for one
        // transition, and this early return publishes background only once.
        if (!inForeground.get()) return
        inForeground.set(false)
        LtvSessionManager.instance.onApplicationBackgrounded()
        AdSdkSettings.instance().publish(AdEvent2.APP_ON_BACKGROUND, true)
    }

    fun registerProcessLifecycleObserver(application: Application) {
        // The flag is set before addObserver, so an add that throws is not retried on later calls.
        if (processObserverRegistered.getAndSet(true)) return
        try {
            ProcessLifecycleOwner.get().lifecycle.addObserver(object : DefaultLifecycleObserver {
                override fun onStart(owner: LifecycleOwner) {
                    super.onStart(owner)
                }

                override fun onStop(owner: LifecycleOwner) {
                    super.onStop(owner)
                    onProcessStop(this@ForegroundActivityManager)
                }
            })
        } catch (_: Exception) {
        }
    }

    fun onProcessStop(manager: ForegroundActivityManager) {
        manager.moveToBackgroundIfNeeded()
    }

    fun attachComponentCallbacks(application: Application) {
        try {
            application.registerComponentCallbacks(object : ComponentCallbacks2 {
                override fun onConfigurationChanged(newConfig: Configuration) {}
                override fun onLowMemory() {
                    onCriticalMemory(this@ForegroundActivityManager, "LOW_MEMORY")
                }
                override fun onTrimMemory(level: Int) {
                    // Map memory pressure to AdEvent2 notifications
                    when (level) {
                        ComponentCallbacks2.TRIM_MEMORY_COMPLETE -> onCriticalMemory(this@ForegroundActivityManager, "MEMORY_COMPLETE")
                        ComponentCallbacks2.TRIM_MEMORY_MODERATE -> onLowMemoryLevel(this@ForegroundActivityManager, "MODERATE")
                        ComponentCallbacks2.TRIM_MEMORY_BACKGROUND -> onLowMemoryLevel(this@ForegroundActivityManager, "BACKGROUND")
                        ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN -> onAppBackground(this@ForegroundActivityManager)
                        ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL -> onCriticalMemory(this@ForegroundActivityManager, "MEMORY_CRITICAL")
                    }
                }
            })
        } catch (_: Exception) {
        }
    }

    fun onAppForeground(manager: ForegroundActivityManager) {
        manager.notifyForeground()
    }

    fun onAppBackground(manager: ForegroundActivityManager) {
        manager.notifyBackground()
    }

    fun onLowMemoryLevel(manager: ForegroundActivityManager, memoryLevelDescription: String?) {
        manager.reportLowMemory(memoryLevelDescription)
    }

    fun onCriticalMemory(manager: ForegroundActivityManager, memoryLevelDescription: String?) {
        manager.reportWillTerminate(memoryLevelDescription)
    }

    private fun reportLowMemory(memoryLevelDescription: String?) {
        AdSdkSettings.instance().publish(AdEvent2.APP_LOW_MEMORY_WARNING, memoryLevelDescription)
    }

    private fun reportWillTerminate(memoryLevelDescription: String?) {
        AdSdkSettings.instance().publish(AdEvent2.APP_WILL_TERMINATE, memoryLevelDescription)
    }

    /**
     * Registered at most once per process through activityCallbacksRegistered, and updates the
     * outer object's counters and reference.
     */
    private class ActivityTracker : Application.ActivityLifecycleCallbacks {
        override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
            return
        }

        override fun onActivityStarted(activity: Activity) {
            // getAndIncrement returns the count before the increment, so only the 0 to 1 step
            // publishes foreground; a second started activity does not, nor a restart after a
            // configuration change that never left the foreground.
            val previous = startedCount.getAndIncrement()
            if (previous == 0 && !inForeground.get()) {
                onAppForeground(ForegroundActivityManager)
            }
        }

        override fun onActivityResumed(activity: Activity) {
            // Clearing the old reference also empties the WeakReference published with the
            // previous APP_ON_FOREGROUND_ACTIVITY_CHANGED, so its subscribers see null.
            activityRef.clear()
            activityRef = WeakReference(activity)
            AdSdkSettings.instance().publish(AdEvent2.APP_ON_FOREGROUND_ACTIVITY_CHANGED, activityRef)
        }

        override fun onActivityPaused(activity: Activity) {}

        override fun onActivityStopped(activity: Activity) {
            var remaining = startedCount.get()
            // The guard keeps the count at 0 when an Activity stops whose start was never counted,
            // such as the one taken over in trackActivity.
            if (remaining > 0) {
                remaining = startedCount.decrementAndGet()
            }
            AdSdkSettings.instance().publish(AdEvent2.APP_ON_FOREGROUND_ACTIVITY_STOPPED, WeakReference(activity))
            val isChangingConfig = activity.isChangingConfigurations
            // On a rotation the count drops to 0, but isChangingConfigurations is true, so no
            // background is sent. The restart then sees previous 0 with inForeground still true
            // and sends no foreground either.
            if (remaining == 0 && !isChangingConfig) {
                onAppBackground(ForegroundActivityManager)
            }
            // Runs after the events, so the stopped Activity is dropped only if it is still the
            // current one.
            clearIfCurrent(activity)
        }

        override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}

        override fun onActivityDestroyed(activity: Activity) {
            clearIfCurrent(activity)
        }

        private fun clearIfCurrent(activity: Activity) {
            // Compares by identity. A newly resumed Activity has already replaced the reference,
            // so a later stop of the old one leaves the new reference intact.
            if (activityRef.get() === activity) activityRef.clear()
        }
    }
}
