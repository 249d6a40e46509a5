/*
 * Models the rows of a debug info listing as a sealed set of item kinds, each of which turns
 * itself into a JSONObject through toJson, using an Android Context to resolve text. Most kinds
 * emit a "title" and "value" pair. AdFormatItem and SwitchItem build that pair by reusing
 * LabelValueItem. AdNetworkItem instead emits its own network fields, tagged with type
 * "network_info".
 */
package p.haeg.ads

import android.content.Context
import com.mibefen.sdk.R
import com.mibefen.sdk.configuration.model.AdapterStatus
import com.mibefen.sdk.engine.adformat.AdFormat
import org.json.JSONArray
import org.json.JSONObject

sealed class DebugInfoItem {

    /**
     * Every subclass below overrides this, so only a kind added without an override would
     * serialize as an empty object.
     */
    open fun toJson(context: Context): JSONObject = JSONObject()

    data class LabelValueItem(
        val label: UiText,
        val value: UiText
    ) : DebugInfoItem() {

        override fun toJson(context: Context): JSONObject =
            JSONObject().apply {
                // Both texts are resolved through the context passed in at serialization time, not
                // when the item is created.
                put("title", label.resolve(context))
                put("value", value.resolve(context))
            }
    }

    data class AdFormatHeader(val adFormat: AdFormat) : DebugInfoItem() {
        override fun toJson(context: Context): JSONObject =
            JSONObject().apply {
                put("title", adFormat.toString())
                // The empty value keeps the header in the same title and value shape as the label
                // rows.
                put("value", "")
            }
    }

    data class AdFormatItem(val adFormatStatus: AdFormatStatus) : DebugInfoItem() {
        /**
         * Delegating to LabelValueItem makes a format status serialize exactly like any label and
         * value row.
         */
        override fun toJson(context: Context): JSONObject =
            LabelValueItem(adFormatStatus.label, adFormatStatus.value).toJson(context)
    }

    data class AdFormatUnitIDs(val unitIDs: List<String>) : DebugInfoItem() {
        override fun toJson(context: Context): JSONObject =
            JSONObject().apply {
                put("title", "Monitored Ad Unit IDs")
                // The IDs go out as a JSON array, unlike the string value of the other rows, so a
                // reader of "value" must handle both types.
                val valueArray = JSONArray()
                unitIDs.forEach { valueArray.put(it) }
                put("value", valueArray)
            }

        /**
         * This is the text shown on screen. An empty list shows the no-data string; otherwise the
         * IDs are separated by a blank line, so ["a","b"] gives "a\n\nb".
         */
        fun toDisplayText(context: Context): String {
            return if (unitIDs.isEmpty()) {
                context.getString(R.string.ah_ad_unit_no_data)
            } else {
                unitIDs.joinToString("\n\n")
            }
        }
    }

    data class AdNetworkItem(
        val name: String,
        val sdkVersion: String,
        val supportedVersionRange: String,
        val interstitialTimeLimit: String?,
        val rewardedTimeLimit: String?,
        val status: AdapterStatus
    ) : DebugInfoItem() {
        override fun toJson(context: Context): JSONObject =
            JSONObject().apply {
                put("name", name)
                put("type", "network_info")
                put("version", sdkVersion)
                put("supported_versions", supportedVersionRange)
                // The status is stored as text produced by AdStatusUtils, not as the enum itself.
                put("status", AdStatusUtils.getStatusText(status, context))
                // Both time limits pass through format strings, so the JSON holds the formatted
                // sentence rather than the raw limit.
                put(
                    "rewardedTimeLimit",
                    context.getString(R.string.ah_rewarded_time_limit_arg, rewardedTimeLimit)
                )
                put(
                    "interstitialTimeLimit",
                    context.getString(R.string.ah_interstitial_time_limit_arg, interstitialTimeLimit)
                )
            }
    }

    data class SwitchItem(
        val title: UiText,
        val description: UiText,
        val isChecked: () -> Boolean,
        val onCheckedChange: (Boolean) -> Unit,
    ) : DebugInfoItem() {
        /**
         * isChecked is invoked on every call, so the JSON shows the switch's state now, not its
         * state when the item was built.
         */
        override fun toJson(context: Context): JSONObject =
            LabelValueItem(title, UiTextFactory.forBoolean(isChecked.invoke()).toUiText())
                .toJson(context)

    }
}
