/*
 * Groups a required JSON reflection key with two optional keys that default to null.
 */
package p.haeg.ads

data class AdmobGamNativeAdReflectionIds(
    val jsonReflectionId: AdObjectKey,
    val objectReflectionId: AdObjectKey?,
    val customObjectReflectionId: AdObjectKey?
) {
    constructor(jsonReflectionId: AdObjectKey) : this(jsonReflectionId, null, null)
}
