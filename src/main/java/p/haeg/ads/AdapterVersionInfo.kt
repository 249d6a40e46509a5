/*
 * Holds an ad SDK together with its adapter version, integrated version and supported version
 * range as read-only values.
 */
package p.haeg.ads

import com.mibefen.sdk.engine.AdSdk

internal class AdapterVersionInfo(
    val adSdk: AdSdk, val adapterVersion: String, val integratedVersion: String, val versionRange: String
)
