/*
 * Holds, for one ad format, a map from a time limit in seconds to the ad SDKs listed for it.
 * appendConfig and mergeWith both change this instance in place and return it, so calls can be
 * chained. Merging concatenates the lists that share a key.
 */
package com.mibefen.sdk.configuration

import com.mibefen.sdk.engine.AdSdk
import com.mibefen.sdk.engine.adformat.AdFormat

class TimeLimitConfig(val adFormat: AdFormat) {

    var timeLimitInSeconds: MutableMap<Int, List<AdSdk>> = mutableMapOf()

    fun appendConfig(seconds: Int, adSdks: Array<AdSdk>): TimeLimitConfig {
        // Replaces any list already stored under this key rather than adding to it.
        timeLimitInSeconds[seconds] = adSdks.toList()
        return this;
    }

    fun mergeWith(timeLimit: TimeLimitConfig): TimeLimitConfig {
        // A config for another ad format is ignored, and this instance comes back unchanged.
        if (timeLimit.adFormat != adFormat)
            return this;

        timeLimitInSeconds = mergeTimeLimits(timeLimitInSeconds, timeLimit.timeLimitInSeconds)

        return this;
    }

    private fun mergeTimeLimits(
        first: Map<Int, List<AdSdk>>,
        second: Map<Int, List<AdSdk>>
    ): MutableMap<Int, List<AdSdk>> {
        // Example: {5=[A]} merged with {5=[B], 10=[C]} gives {5=[A, B], 10=[C]}; duplicates are
        // kept.
        return (first.asSequence() + second.asSequence())
            .groupBy({ it.key }, { it.value })
            .mapValues { it.value.flatten() }
            .toMutableMap()
    }

    override fun toString(): String {
        return "TimeLimitConfig(" +
                "adFormat=$adFormat, " +
                "timeLimitInSeconds={${timeLimitInSeconds.entries.joinToString(", ") { 
                    "${it.key}=[${it.value.joinToString(", ") { sdk -> sdk.name }}]" 
                }}}" +
                ")"
    }
}
