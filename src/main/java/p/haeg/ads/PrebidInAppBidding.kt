/*
 * In-app bidding source that returns the wrapped Prebid object for any format and ad unit, and
 * null for the Amazon and Nimbus objects.
 */
package p.haeg.ads

import com.mibefen.sdk.engine.adformat.AdFormat
import com.mibefen.sdk.engine.adnetworks.inappbidding.InAppBidding

class PrebidInAppBidding(
    private val prebidObject: Any?
) : InAppBidding {

    override fun getPrebidObject(adFormat: AdFormat, mediationAdUnitId: String) = prebidObject

    override fun getAmazonObject(adFormat: AdFormat, mediationAdUnitId: String): Void? = null

    override fun getNimbusObject(adFormat: AdFormat, mediationAdUnitId: String): Void? = null
}
