/*
 * Builds a JSON summary of a Bigo native ad from its text fields, creative type, icon and video
 * controller. Response data is passed through only when it is already a JSON object.
 */
package p.haeg.ads

import org.json.JSONObject
import sg.bigo.ads.api.NativeAd

class NativeAdJsonMapper : AdJsonSource {

    override fun toJson(ad: Any): JSONObject? {
        // The availability check comes first, so the type check is not reached when the SDK class
        // is absent.
        if (ClassUtils.isClassAvailable("sg.bigo.ads.api.NativeAd") && ad is NativeAd) {
            return JSONObject().apply {
                put("title", ad.title)
                put("description", ad.description)
                put("action", ad.callToAction)
                ad.creativeType?.name?.let { put("type", it) }
                put("advertiser", ad.advertiser)
                put("warning", ad.warning)
                put("hasIcon", ad.hasIcon())
                // This key is written only as true, and only when a controller exists.
                ad.videoController?.let { put("has_video_controller", true) }
            }
        }
        return null
    }

    override fun getJsonData(nativeAd: Any, response: AdResponse<*>?): JSONObject? {
        return (response?.data as? JSONObject)
    }

}
