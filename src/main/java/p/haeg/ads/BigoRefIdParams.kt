/*
 * Pairs two ObjectRefIds, and mraidRefId defaults to ObjectRefId.UNCACHEABLE when it is omitted.
 */
package p.haeg.ads

data class BigoRefIdParams(
    val vastRefId: ObjectRefId,
    val mraidRefId: ObjectRefId = ObjectRefId.UNCACHEABLE
)
