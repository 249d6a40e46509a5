/*
 * Base class describing one SDK adapter. Subclasses supply the SDK, a support check and a way to
 * read the adapter version. The first read of sdkVersion reads that version and, using the
 * registry's version array for the SDK, sets the supported SDK range, the supported adapter range
 * and adapterStatus. Those three keep their defaults until sdkVersion has been read. isEnabled
 * needs both the registry switch and isSupported.
 */
package p.haeg.ads

import com.mibefen.sdk.configuration.model.AdapterStatus
import com.mibefen.sdk.engine.AdSdk
import com.google.gson.GsonBuilder
import com.google.gson.internal.LinkedTreeMap

abstract class AdapterInfo {

    abstract val adSdk: AdSdk

    open fun isEnabled() = AdapterRegistry.isAdapterEnabled(adSdk) && isSupported()

    abstract fun isSupported(): Boolean

    /**
     * Stays VERSION_MISMATCH unless updateVersions finds the adapter version inside the supported
     * range.
     */
    var adapterStatus = AdapterStatus.VERSION_MISMATCH
        private set

    var sdkVersionRange = ""
        private set

    var adVersionRange = ""
        private set

    // Reads the adapter version once and refreshes the version ranges from it
    val sdkVersion by lazy {
        // An exception in reading or in updateVersions yields 0.0.0, discarding any version
        // already read.
        tryOrNull {
            readAdapterVersion().also {
                updateVersions(it)
            }
        } ?: "0.0.0"
    }


    abstract fun readAdapterVersion(): String

    private fun updateVersions(sdkVersion: String?) {

        // With no version array for the SDK, both ranges stay empty and the status stays
        // VERSION_MISMATCH.
        val versionsArray = AdapterRegistry.getVersionArray(adSdk) ?: return

        val gson = GsonBuilder().create()
        // The JSON array is reparsed through its string form into a list of string maps keyed by
        // "ad_ver" and "sdk_ver".
        val versionEntries: ArrayList<LinkedTreeMap<String, String>> =
            gson.fromJson(versionsArray.toString(), ArrayList<LinkedTreeMap<String, String>>().javaClass)

        // Sorted ascending by ad_ver, with a missing value counting as 0. sdkVersionRange takes
        // sdk_ver from the lowest and highest ad_ver entries.
        val sortedAdaptersByAdVersion =  versionEntries.sortedWith { o1, o2 ->
            val ver1 = o1["ad_ver"] ?: "0"
            val ver2 = o2["ad_ver"] ?: "0"
            VersionUtils.compareVersions(ver1, ver2)
        }
        // For example, entries {ad_ver 1.0, sdk_ver 2.0} and {ad_ver 1.5, sdk_ver 2.3} give "2.0 -
        // 2.3". first() and last() throw on an empty array, and tryOrNull in sdkVersion turns that
        // into "0.0.0".
        sdkVersionRange = "${sortedAdaptersByAdVersion.first()["sdk_ver"]} - ${sortedAdaptersByAdVersion.last()["sdk_ver"]}"

        val filteredAdVersions = ArrayList<LinkedTreeMap<String, String>>()

        for (adapterVersion in sortedAdaptersByAdVersion) {
            val sdkVerThatHBExists = adapterVersion["sdk_ver"] ?: "0"
            // Keeps only entries whose sdk_ver is at most 2.32.1. For example, 2.30.0 is kept and
            // 2.33.0 is dropped.
            if (VersionUtils.compareVersions("2.32.1", sdkVerThatHBExists) >= 0) {
                filteredAdVersions.add(adapterVersion)
            }
        }

        // When no entry passes the filter, adVersionRange stays empty and adapterStatus keeps its
        // previous value.
        if (filteredAdVersions.isNotEmpty()) {
            // Because the list is sorted by ad_ver, min and max are the lowest and highest adapter
            // versions among the kept entries.
            val min = filteredAdVersions.first()["ad_ver"]
            val max = filteredAdVersions.last()["ad_ver"]

            adVersionRange = "$min - $max"

            // Both bounds are inclusive. For example, a range of 1.0 - 1.5 accepts 1.0 and 1.5 but
            // rejects 1.6.
            val adapterStatusMinVersion = VersionUtils.compareVersions(sdkVersion, min ?: "0") >= 0
            val adapterStatusMaxVersion = VersionUtils.compareVersions(sdkVersion, max ?: "0") <= 0

            adapterStatus = if (adapterStatusMinVersion && adapterStatusMaxVersion) {
                AdapterStatus.COMPLETE
            } else {
                AdapterStatus.VERSION_MISMATCH
            }
        }
    }
}
