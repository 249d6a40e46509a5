package p.haeg.ads

import com.mibefen.sdk.engine.InitializationFailureReason

/**
 * Sealed with four states, so a when over them needs no else branch. The objects are single
 * instances, and two Failed states are equal when their reasons are equal.
 */
sealed class InitializationState {
    /**
     * Represents a state when the SDK is successfully initialized.
     */
    internal object Initialized : InitializationState() {
        override fun toString(): String {
            return "Initialized"
        }
    }

    /**
     * Represents a state when the SDK is still initializing.
     */
    internal object Initializing : InitializationState() {
        override fun toString(): String {
            return "Initializing"
        }
    }

    /**
     * Represents a state when the SDK failed to initialize.
     *
     * @property reason Holds the reason for the initialization failure.
     */
    internal data class Failed(val reason: InitializationFailureReason) : InitializationState() {
        override fun toString(): String {
            return "Failed(reason=$reason)"
        }
    }

    /**
     * Represents a state when the SDK has not yet been initialized.
     */
    internal object NotInitialized : InitializationState() {
        override fun toString(): String {
            return "NotInitialized"
        }
    }
}
