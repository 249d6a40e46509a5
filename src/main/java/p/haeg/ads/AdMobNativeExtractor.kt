/*
 * Turns a Google Mobile Ads native ad into a flat JSON object of its text fields, icon URI and
 * image URIs. toJson first checks that the NativeAd class can be loaded, then casts the ad and
 * delegates to buildJson. getJsonData does no extraction and returns the response data only when
 * it is already a JSONObject.
 */
package p.haeg.ads

import android.net.Uri
import com.google.android.gms.ads.nativead.NativeAd
import org.json.JSONObject

class AdMobNativeExtractor : AdJsonSource {

    override fun toJson(nativeAd: Any): JSONObject? {
        if (!ClassUtils.isAvailable("com.google.android.gms.ads.nativead.NativeAd")) return null
        return (nativeAd as? NativeAd)?.let { ad -> buildJson(ad) }
    }

    fun buildJson(nativeAd: NativeAd): JSONObject? {
        return try {
            JSONObject().apply {
                put("icon", nativeAd.icon?.uri)
                put("advertiser", nativeAd.advertiser)
                put("body", nativeAd.body)
                put("callToActionText", nativeAd.callToAction)
                put("headline", nativeAd.headline)
                put("price", nativeAd.price)
                put("starRating", nativeAd.starRating)
                put("store", nativeAd.store)
                // Images are keyed by their position, so the first image goes under "0" and the
                // second under "1", alongside the named fields.
                nativeAd.images.forEachIndexed { index, image ->
                    put(index.toString(), image.uri)
                }
            }
        } catch (e: Exception) {
            // An exception while reading any field drops the whole object: the error is logged and
            // null is returned instead of a partial JSON.
            SdkLogger.log(e)
            null
        }
    }

    override fun getJsonData(nativeAd: Any, adResponse: AdResponse<*>?): JSONObject? {
        return adResponse?.data as? JSONObject
    }
}
