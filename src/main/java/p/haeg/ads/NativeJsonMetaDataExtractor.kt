/*
 * Supplies JSON for native ads: the empty case is a fresh JSONObject, and extraction returns the
 * response data only when it is a JSONObject, otherwise null.
 */
package p.haeg.ads

import org.json.JSONObject

internal class NativeJsonMetaDataExtractor : AdJsonSource {

    override fun getEmptyMetaData(nativeAd: Any): JSONObject {
        return JSONObject()
    }

    override fun extractJson(nativeAd: Any, jsonNativeAdData: AdResponse<*>?): JSONObject? {
        return jsonNativeAdData?.getData() as? JSONObject
    }
}
