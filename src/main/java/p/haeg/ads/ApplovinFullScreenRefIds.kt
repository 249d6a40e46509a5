/*
 * Bundles four ObjectRefId values into one data class with value-based equality.
 */
package p.haeg.ads

data class ApplovinFullScreenRefIds(
    val obj: ObjectRefId,
    val json: ObjectRefId,
    val creativeId: ObjectRefId,
    val tag: ObjectRefId
)
