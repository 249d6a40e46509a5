/*
 * Removes every HTMLResource block from a JSON object's "ge_vast_content" string, in place. A
 * missing key is written back as an empty string, and a null object stays null.
 */
package p.haeg.ads

import org.json.JSONObject

fun JSONObject?.cleanVastContent(): JSONObject? = stripHtmlResources()

/**
 * The non-greedy match stops at the first closing tag. Without DOT_MATCHES_ALL, a block that spans
 * lines is not matched.
 */
private val VAST_HTML_RESOURCE_PATTERN = Regex("<HTMLResource>.*?</HTMLResource>")
fun JSONObject?.stripHtmlResources(): JSONObject? = this?.let {
    it.put(
        "ge_vast_content",
        VAST_HTML_RESOURCE_PATTERN.replace(
            it.optString("ge_vast_content", ""),
            VastTagStripper
        )
    )
}
