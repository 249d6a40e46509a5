/*
 * Enriches an ad's JSON content with click data: enrich registers a CONTENT step that calls
 * insertVastClickThrough and then rewriteClickUrls on params.getJsonData(). The VAST step picks
 * one click action, shrinks click_actions to that action and writes its URL into the video's
 * vast_xml as a ClickThrough. The rewrite step replaces click URLs with store URLs built from each
 * action's app_package_id. Both steps log JSON errors and return their input instead of throwing.
 */
package p.haeg.ads

import android.text.TextUtils
import com.mibefen.sdk.engine.AdSdk
import com.mibefen.sdk.engine.adformat.AdFormat
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class ClickUrlDataEnricher(coroutineDispatcher: CoroutineDispatcher = Dispatchers.Default) : DataEnricherTask(coroutineDispatcher), AdDataHolder2{

    /**
     * Read once per instance; its click action type decides which click action
     * insertVastClickThrough prefers.
     */
    var gamConfig =
       ConfigProvider
           .getInstance()
           .getAdNetworkConfig(AdSdk.GAM, AdFormat.NATIVE) as GamNativeConfig

    override fun enrich(params: AdParams, dataEnricherCallback: EnricherCallback) =
        enrich(
            params, dataEnricherCallback, EnricherType.CONTENT to {
                insertVastClickThrough(params.getJsonData())
                rewriteClickUrls(params.getJsonData())
            }
        )

    private fun rewriteClickUrls(jsonData: JSONObject?) : JSONObject? {
        return jsonData?.also { json ->
            try {
                ConfigProvider.getInstance().getUrlPattern()
                    ?.let { urlPattern ->
                        val urlRegex = urlPattern.toRegex()

                        json.optJSONObject("tracking_urls_and_actions")
                            ?.optJSONArray("click_actions")
                            ?.let { clickActions ->
                                for (i in 0 until clickActions.length()) {
                                    val item = clickActions.getJSONObject(i)
                                    val url = item.optString("url")

                                    // Each action for which urlRegex.f(url) is false gets the
                                    // store URL for its app_package_id; optString gives an empty
                                    // string when a key is missing.
                                    if (!urlRegex.f(url)) {
                                        val packageId = item.optString("app_package_id")
                                        val newUrl = AppStoreIdResolver.getStoreUrl(packageId)

                                        //since we are modifying the original jsonArray we don't need to replace it in json object
                                        item.put("url", newUrl)
                                    }
                                }
                            }
                    }
            } catch (e: Exception) {
                // An exception ends the loop, so actions changed before it stay changed and the
                // rest keep their URLs.
                log(e)
            }
        }
    }

    private fun insertVastClickThrough(jsonData: JSONObject?): JSONObject? {
        if (jsonData == null) {
            return null
        }
        return try {
            // Only video ads with a tracking_urls_and_actions.click_actions array are touched; any
            // other input is returned unchanged.
            if (!jsonData.has("video")) {
                return jsonData
            }

            if (!jsonData.has("tracking_urls_and_actions")) {
                return jsonData
            }

            if (!jsonData.getJSONObject("tracking_urls_and_actions").has("click_actions")) {
                return jsonData
            }

            var clickUrl: String? = null
            val clickActions = jsonData.getJSONObject("tracking_urls_and_actions")
                .getJSONArray("click_actions")
            if (clickActions.length() < 1) {
                return jsonData
            }
            var clickActionObject: JSONObject? = JSONObject()
            // Takes the first action with a url whose type equals the configured click action
            // type; otherwise clickUrl ends as the url of the last action that has one. Example:
            // with types 1, 2, 3 and a config type of 2, the loop stops at the second action.
            for (i in 0 until clickActions.length()) {
                clickActionObject = clickActions.getJSONObject(i)
                if (clickActionObject.has("url")) {

                    val actionType: Int = try {
                        clickActionObject.optInt("type", 0)
                    } catch (e: JSONException) {
                        log(e)
                        return jsonData
                    }
                    if (actionType == gamConfig.getClickActionType()) {
                        clickUrl = clickActionObject.optString("url")
                        break
                    }
                    clickUrl = clickActionObject.optString("url")
                }
            }
            if (TextUtils.isEmpty(clickUrl)) {
                return jsonData
            }
            // click_actions becomes a one-element array holding the entry the loop stopped on: the
            // matched entry after a break, otherwise the last entry. This happens before vast_xml
            // is checked, so it also applies when vast_xml is missing or already has a
            // ClickThrough.
            jsonData
                .getJSONObject("tracking_urls_and_actions")
                .put("click_actions", JSONArray().put(clickActionObject))

            val videoJson = jsonData.getJSONObject("video")
            if (!videoJson.has("vast_xml"))
                return jsonData
            val vastXml = videoJson.getString("vast_xml")

            // An existing ClickThrough anywhere in the XML is kept as it is.
            if (vastXml.contains("<ClickThrough")) {
                return jsonData
            }

            if (vastXml.contains("<VideoClicks>")) {
                // Only the first closing tag counts because of limit = 2. Example:
                // "<VideoClicks><ClickTracking/></VideoClicks>" becomes
                // "<VideoClicks><ClickTracking/><ClickThrough><![CDATA[url]]></ClickThrough></VideoClicks>".
                val splitVastXml = vastXml.split("</VideoClicks>", limit = 2)
                if (splitVastXml.size < 2) {
                    return jsonData
                }

                val newVastXml = StringBuilder(splitVastXml[0])
                    .append("<ClickThrough><![CDATA[")
                    .append(clickUrl)
                    .append("]]></ClickThrough>")
                    .append("</VideoClicks>")
                    .append(splitVastXml[1])
                jsonData
                    .getJSONObject("video")
                    .put("vast_xml", newVastXml.toString())
                return jsonData
            }
            // With no VideoClicks element, a new one holding the ClickThrough goes just before the
            // first </Linear>; XML without </Linear> is returned unchanged.
            val splitVastXmlForVideoClicks = vastXml.split("</Linear>", limit = 2)
            if (splitVastXmlForVideoClicks.size < 2) {
                return jsonData
            }
            val newVastXmlForVideoClicks = StringBuilder(splitVastXmlForVideoClicks[0])
                .append("<VideoClicks>")
                .append("<ClickThrough><![CDATA[")
                .append(clickUrl)
                .append("]]></ClickThrough>")
                .append("</VideoClicks>")
                .append("</Linear>")
                .append(splitVastXmlForVideoClicks[1])
            jsonData
                .getJSONObject("video")
                .put("vast_xml", newVastXmlForVideoClicks.toString())
            jsonData
        } catch (e: JSONException) {
            log(e)
            jsonData
        }
    }
}
