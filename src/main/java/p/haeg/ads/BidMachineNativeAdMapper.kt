/*
 * Turns a BidMachine native ad into JSON, either by taking the response data when it is a
 * JSONObject or by copying the ad's title, description, call to action, video flag and image URLs.
 */
package p.haeg.ads

import io.bidmachine.nativead.NativeAd
import org.json.JSONObject

class BidMachineNativeAdMapper : AdJsonSource {

    override fun toJsonWithData(nativeAd: Any, response: AdResponse<*>?): JSONObject? {
        return response?.data as? JSONObject
    }

    override fun toJson(ad: Any): JSONObject? {
        return if (ClassAvailability.isAvailable("io.bidmachine.nativead.NativeAd") && ad is NativeAd) {
            JSONObject().apply {
                put("title", ad.title)
                put("description", ad.description)
                put("action", ad.callToAction)
                put("has_video", ad.hasVideo())
                // The icon and image keys are added only when the asset and its remote URL are
                // both present.
                ad.icon?.let { icon -> icon.remoteUrl?.let { put("icon", it) } }
                ad.mainImage?.let { image -> image.remoteUrl?.let { put("image", it) } }
            }
        } else null
    }
}
