/*
 * Finds the concrete IronSource ad object inside the ad held by AdNetworkParams and supplies an
 * AdCallback built by AdHandlerFactory. The constructor calls the inherited getResult(). Any
 * override that call reaches therefore runs during construction, after adFactory is set, because
 * property initializers run before init. The lookups in createSource overwrite adObject and
 * adObjectExtracted on the shared params, so later readers see either the resolved object or null.
 */
package p.haeg.ads

import com.mibefen.sdk.engine.AdSdk
import com.ironsource.mediationsdk.adunit.adapter.utility.AdData

internal class IronSourceAdapter(private val adNetworkParams: AdNetworkParams) : WeakAdHolder() {

    private var adFactory: AdFactory? = AdHandlerFactory()

    init {
        getResult()
    }

    /**
     * Match test passed to AdHelper.findAdObject. It returns false when the AdData class is absent
     * at runtime or the candidate is not AdData. Otherwise it returns true when the configuration
     * zoneId equals the mediator adUnitId or placementId, or when serverData contains the
     * auctionId.
     */
    fun isCorrectAdData(any: Any?): Boolean {
        if (!ClassAvailability.isAvailable("com.ironsource.mediationsdk.adunit.adapter.utility.AdData")) {
            return false
        }

        if (any !is AdData) return false

        // A missing adInfoJson or auctionId key gives an empty string, and an empty auctionId
        // disables the serverData check.
        val auctionId = getParams().mediatorExtraData.adInfoJson?.optString("auctionId") ?: ""
        val zoneId = any.configuration?.get("zoneId") as? String
        val serverData = any.serverData
        val isSameZone = zoneId == getParams().mediatorExtraData.adUnitId || zoneId == getParams().mediatorExtraData.placementId
        val isSameServerData =
            auctionId.isNotEmpty() && serverData != null && serverData.contains(auctionId)
        return isSameZone || isSameServerData
    }

    override fun getParams(): AdNetworkParams {
        return adNetworkParams
    }

    override fun createResult(): AdCallback? {
        return adFactory?.create(getParams())
    }

    override fun createInfo(): Nothing? {
        return null
    }

    override fun createSource(): Any? {
        // MAX ads are unwrapped through NetworkUtils, IronSource and LevelPlay ads are searched
        // inside the ad's structure, and other mediators keep adObject as it is.
        return when (getParams().mediatorExtraData.mediatorSdk) {
            AdSdk.MAX -> resolveMaxAdObject()
            AdSdk.IRONSOURCE, AdSdk.LEVELPLAY -> resolveAdObject()
            else -> getParams().adObject
        }
    }

    override fun release() {
        // Once the factory is dropped, any later createResult call returns null.
        adFactory = null
        super.release()
    }

    private fun resolveAdObject(): Any? {
        // Matches candidates either with isCorrectAdData or by the mediator ad unit id, depending
        // on what AdHelper reports for the current ad object.
        return if (AdHelper.canMatchAdData(getParams().adObject)) {
            loadAdWithCallback()
        } else {
            loadAdWithConfigZone()
        }
    }

    private fun resolveMaxAdObject(): Any? {
        val maxAdObject = NetworkUtils.extractMaxAdObject(adObject = getParams().adObject)
        if (maxAdObject != null) {
            getParams().adObjectExtracted = true
            getParams().adObject = maxAdObject
        } else {
            getParams().adObjectExtracted = false
            getParams().adObject = null
        }
        return getParams().adObject
    }

    private fun loadAdWithCallback(): Any? {
        // A null match clears adObject and sets adObjectExtracted to false, so the params never
        // keep the unresolved wrapper as if it had been extracted.
        return JsonUtils.runCatchingSafe unit@{
            val adObject = AdHelper.findAdObject(getParams().adObject, ::isCorrectAdData)

            if (adObject != null) {
                getParams().adObjectExtracted = true
                getParams().adObject = adObject
            } else {
                getParams().adObjectExtracted = false
                getParams().adObject = null
            }
            getParams().adObject
        }
    }

    private fun loadAdWithConfigZone(): Any? {
        return JsonUtils.runCatchingSafe unit@{
            val adObject = AdHelper.findAdObject(getParams().adObject, getParams().mediatorExtraData.adUnitId)

            if (adObject != null) {
                getParams().adObjectExtracted = true
                getParams().adObject = adObject
            } else {
                getParams().adObjectExtracted = false
                getParams().adObject = null
            }
            getParams().adObject
        }
    }
}
