/*
 * Lazily builds and caches a listener, info and a weak reference to the ad object, resolving the
 * source before either is created. release clears all three, so the next call rebuilds them.
 */
package p.haeg.ads

import java.lang.ref.WeakReference

internal abstract class WeakAdHolder {

    private var cachedResult: AdListener2? = null
    private var cachedRef: WeakReference<Any?>? = null
    private var cachedInfo: AdDetails? = null

    abstract fun createResult(): AdListener2?
    abstract fun createInfo() : AdDetails?
    abstract fun createSource(): Any?
    abstract fun getParams(): AdNetworkParams

    open fun setCachedInfo(info: AdDetails?) {
        cachedInfo = info
    }

    /**
     * A null from createResult is not cached, so creation is tried again on each call.
     */
    fun getResult(): AdListener2? {
        if (cachedResult == null) {
            resolveSource()
            cachedResult = createResult()
        }
        return cachedResult
    }

    open fun getInfo(): AdDetails? {
        if(cachedInfo == null) {
            resolveSource()
            cachedInfo = createInfo()
        }
        return cachedInfo
    }

    /**
     * Never returns null: a missing or collected ad object yields a fresh placeholder Any.
     */
    fun resolveSource(): Any? {
        return getCachedRef()?.get() ?: Any()
    }

    fun getCachedRef(): WeakReference<Any?>? {
        if (cachedRef == null) {
            // A non-null source replaces the params' ad object. The reference is taken only once,
            // so later setAdObject calls are not seen until release.
            createSource()?.let { getParams().setAdObject(it) }
            cachedRef = WeakReference(getParams().getAdObject())
        }
        return cachedRef
    }

    open fun release() {
        cachedRef?.clear()
        cachedRef = null
        cachedResult?.destroy()
        cachedResult = null
        setCachedInfo(null)
    }

    companion object {
        /**
         * Shared by every holder instance rather than kept per ad.
         */
        private var sharedExtras: Map<String, Any>? = null

        fun setSharedExtras(data: Map<String, Any>?) {
            sharedExtras = data
        }

        fun getSharedExtras(): Map<String, Any>? {
            return sharedExtras;
        }
    }
}
