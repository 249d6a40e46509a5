/*
 * Pairs an enricher type with a deferred function producing its value.
 */
package p.haeg.ads

data class DataEnricherParams(val type: EnricherType, val function: () -> Any?)
