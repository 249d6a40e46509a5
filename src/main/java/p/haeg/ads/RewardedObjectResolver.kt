/*
 * Finds the underlying Pangle rewarded ad object behind a mediated rewarded ad. getAdObject
 * chooses a path by mediator. ADMOB, GAM, MAX, ADMOST and GRAVITE use a reflective search of the
 * mediator ad for a PAGRewardedAd. LEVELPLAY and IRONSOURCE follow a chain of adapter fields. Any
 * other mediator gets the raw ad object. The listener comes from AdAdapterBinder, and there is
 * never an extra listener.
 */
package p.haeg.ads

import com.mibefen.sdk.engine.AdSdk
import com.mibefen.sdk.engine.adformat.AdFormat
import com.bytedance.sdk.openadsdk.api.reward.PAGRewardedAd
import com.ironsource.mediationsdk.AbstractAdapter
import com.ironsource.mediationsdk.adunit.adapter.internal.BaseAdAdapter

class RewardedObjectResolver(val adNetworkParams: AdNetworkParams) : BaseAdapter() {

    override fun getParams(): AdNetworkParams = adNetworkParams

    override fun getAdObject(): Any? {
        return when (getParams().mediatorExtraData.mediatorSdk) {
            AdSdk.ADMOB,
            AdSdk.GAM,
            AdSdk.MAX,
            AdSdk.ADMOST,
            AdSdk.GRAVITE -> getPangleRewardedObject()

            AdSdk.LEVELPLAY,
            AdSdk.IRONSOURCE -> getIronSourceRewardedObject()

            else -> getParams().adObject
        }
    }

    override fun createListener(): AdAdapterBinder = AdAdapterBinder(getParams())

    override fun createExtraListener(): Nothing? = null

    fun getIronSourceRewardedObject(): Any? {
        // Both ironSource classes must be loadable before the casts and class literals below are
        // used.
        if (ClassUtils.isClassAvailable("com.ironsource.mediationsdk.adunit.adapter.internal.BaseAdAdapter") &&
            ClassUtils.isClassAvailable("com.ironsource.mediationsdk.AbstractAdapter")) {
            val adapterRepository = LevelPlayManager
            val loadedAdapters = adapterRepository.getLoadedAdapters()
            // Looks for a loaded adapter named "Pangle"; without one there is nothing to resolve.
            val pangleAdapter = ReflectionUtils.findAdapterByName(
                loadedAdapters,
                "Pangle", 0
            ) ?: return null

            // Get map to slot listeners
            val abstractAdapter = pangleAdapter.getObject() as AbstractAdapter
            // Each step ends the search with null as soon as its link is missing.
            val slotListener = readFirstMapValue(abstractAdapter, "mSlotIdToRewardedVideoListener")
                ?: return null

            // Get Adapter
            val listenerAdapter = adapterRepository.getAdapterFromListener(slotListener)
            // Takes the first BaseAdAdapter field of the listener's adapter, then the first
            // AbstractAdapter field inside that.
            val adapter = ReflectionUtils.getFieldOfType(BaseAdAdapter::class.java, listenerAdapter, 0)
                ?: return null

            // Get map to rewarded ad listener
            val rewardedAbstractAdapter =
                ReflectionUtils.getFieldOfType(AbstractAdapter::class.java, adapter, 0) ?: return null
            return readFirstMapValue(rewardedAbstractAdapter,
                "mSlotIdToRewardedVideoAdListener")
        }
        return null
    }

    private fun readFirstMapValue(adapter: AbstractAdapter, fieldName: String): Any? {
        // Uses only the first value in the map's iteration order, so other slot ids are ignored. A
        // missing or empty map gives null.
        return FieldAccessor.getFieldValue(adapter, fieldName, MutableMap::class.java)?.values?.firstOrNull()
    }

    fun getPangleRewardedObject(): PAGRewardedAd? {
        // Returns null when the Pangle rewarded ad class is not on the classpath.
        if (ClassUtils.isClassAvailable("com.bytedance.sdk.openadsdk.api.reward.PAGRewardedAd")) {

            val pangleConfig = ConfigRegistry.getInstance()
                .getConfig(AdSdk.PANGLE, AdFormat.REWARDED) as PangleRewardedConfig

            // MAX ads use the config's maxObject entry; every other mediator routed here uses
            // googleObject.
            return if (getParams().mediatorExtraData.mediatorSdk == AdSdk.MAX) {
                ReflectionUtils.findObject(
                    ObjectRefId.PANGLE_MAX_OBJECT,
                    PAGRewardedAd::class.java,
                    getParams().adObject,
                    pangleConfig.maxObject.md.toInt()
                )
            } else {
                ReflectionUtils.findObject(
                    ObjectRefId.PANGLE_GOOGLE_OBJECT,
                    PAGRewardedAd::class.java,
                    getParams().adObject,
                    pangleConfig.googleObject.md.toInt()
                )
            }
        }
        return null
    }

}
