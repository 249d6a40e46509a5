/*
 * Supplies JSON for a native ad in two ways. buildNativeAdJson copies a Vungle NativeAd's text
 * fields and star rating into a new object. extractJsonData returns the response payload only when
 * that payload is already a JSONObject.
 */
package p.haeg.ads

import com.vungle.ads.NativeAd
import org.json.JSONException
import org.json.JSONObject

class NativeAdJsonExtractor : AdJsonSource {

    @Throws(JSONException::class)
    override fun buildNativeAdJson(nativeAd: Any): JSONObject? {
        // Returns null when the Vungle class is absent. When the class is present but nativeAd is
        // another type, an empty JSONObject is returned.
        if (ClassAvailability.isAvailable("com.vungle.ads.NativeAd")) {
            val retJson = JSONObject()

            (nativeAd as? NativeAd)?.let {
                retJson.put("description", it.getAdBodyText())
                retJson.put("title", it.getAdTitle())
                retJson.put("action_text", it.getAdCallToActionText())
                retJson.put("ad_start_rating", it.getAdStarRating())
                retJson.put("sponsored_text", it.getAdSponsoredText())
            }
            return retJson
        }
        return null
    }

    override fun extractJsonData(nativeAd: Any, response: AdResponse<*>?): JSONObject? {
        val data = response?.data
        return if (data is JSONObject) {
            data
        } else {
            null
        }
    }
}
