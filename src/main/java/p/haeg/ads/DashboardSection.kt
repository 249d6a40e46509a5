package p.haeg.ads

import android.content.Context

import org.json.JSONArray
import org.json.JSONObject

data class DashboardSection(
    val header: DashboardHeader,
    val items: List<DebugInfoItem>,
    val tab: DashboardTab
) {

    /**
     * Puts the header under "title" and each item, in list order, into the "items" array; an empty
     * list gives an empty array.
     */
    fun toJson(context: Context): JSONObject {
        return JSONObject().apply {
            put("title", header.toJson(context))
            val infoArray = JSONArray()
            items.forEach {
                infoArray.put(it.toJson(context))
            }
            put("items", infoArray)
        }
    }
}
