/*
 * Defines the failure reasons a UAN feature can report, each of which builds a readable message
 * from optional positional string arguments. Any missing argument is replaced by a bracketed
 * placeholder such as "[Unknown ad network]", so a message is produced even with no arguments.
 * toString gives the lower-case constant name, and findByName matches against that form, ignoring
 * case.
 */
package com.mibefen.sdk.engine.features.uan

import androidx.annotation.Keep
import java.util.Locale

@Keep
enum class UANFailureReason {
    VERSION_MISMATCH,
    UNSUPPORTED_ADAPTER,
    MISSING_CONFIG,
    PUBLISHER_ADNETWORK_IGNORE,
    INTERNAL_ERROR,
    INTEGRATION_ERROR,
    UNSUPPORTED_ADNETWORK,
    UNSUPPORTED_ADFORMAT;

    /**
     * Arguments are read by position and extra ones are ignored. For example, VERSION_MISMATCH
     * with ("net", "2.0") yields "Version mismatch, net has version 2.0, MibeFen supports versions
     * [Unknown support scope]".
     */
    fun getDescription(vararg arguments: String): String {
        // The when is exhaustive over the enum, so adding a constant will not compile until it
        // gets its own branch here.
        return when (this) {
            VERSION_MISMATCH -> getDescriptionForVersionMismatch(
                arguments.getOrNull(0), arguments.getOrNull(1), arguments.getOrNull(2)
            )
            UNSUPPORTED_ADAPTER -> getDescriptionForUnsupportedAdapter(arguments.firstOrNull())
            MISSING_CONFIG -> getDescriptionForMissingConfig()
            PUBLISHER_ADNETWORK_IGNORE -> getDescriptionForPublisherIgnore(arguments.firstOrNull())
            INTEGRATION_ERROR -> getDescriptionForIntegrationError()
            INTERNAL_ERROR -> getDescriptionForInternalError()
            UNSUPPORTED_ADNETWORK -> getDescriptionForUnsupportedNetwork(arguments.firstOrNull())
            UNSUPPORTED_ADFORMAT -> getDescriptionForUnsupportedFormat(arguments.firstOrNull())
        }
    }

    override fun toString(): String {
        // Locale.ROOT keeps the result locale-independent, so INTERNAL_ERROR always becomes
        // "internal_error", even under locales with special case rules for I.
        return super.toString().lowercase(Locale.ROOT)
    }

    private fun getDescriptionForUnsupportedAdapter(adapter: String?): String {
        return "Unsupported adapter: ${adapter ?: "[Unknown adapter]"}"
    }

    private fun getDescriptionForMissingConfig(): String {
        return "Failed to load the config"
    }

    private fun getDescriptionForVersionMismatch(
        adNetwork: String?,
        actualVersion: String?,
        supportedRanges: String?
    ): String {
        val ad = adNetwork ?: "[Unknown ad network]"
        val version = actualVersion ?: "[Unknown version]"
        val ranges = supportedRanges ?: "[Unknown support scope]"
        return "Version mismatch, $ad has version $version, MibeFen supports versions $ranges"
    }

    private fun getDescriptionForPublisherIgnore(adNetwork: String?): String {
        return "${adNetwork ?: "[Unknown ad network]"} is not added to monitored ad networks"
    }

    private fun getDescriptionForInternalError(): String {
        return "Internal error"
    }

    private fun getDescriptionForIntegrationError(): String {
        return "MibeFen SDK is not initialized"
    }

    private fun getDescriptionForUnsupportedNetwork(adNetwork: String?): String {
        return "${adNetwork ?: "[Unknown ad network]"} is not implemented yet"
    }

    private fun getDescriptionForUnsupportedFormat(format: String?): String {
        return "Ad format ${format ?: "[Unknown ad format]"} is not supported"
    }

    companion object {
        /**
         * Compares the lower-cased toString form with the lower-cased input, so "Missing_Config"
         * finds MISSING_CONFIG. Input matching no constant returns null rather than throwing as
         * valueOf would.
         */
        fun findByName(name: String): UANFailureReason? {
            return values().firstOrNull {
                it.toString().lowercase(Locale.ROOT) == name.lowercase(Locale.ROOT)
            }
        }
    }
}
