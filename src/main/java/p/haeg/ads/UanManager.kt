package p.haeg.ads

import com.mibefen.sdk.engine.AdSdk
import com.mibefen.sdk.engine.adformat.AdFormat
import com.mibefen.sdk.engine.features.uan.UANData
import com.mibefen.sdk.engine.features.uan.UANDataHandler
import com.mibefen.sdk.engine.features.uan.UANFailureReason
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Stores UAN events and sends them in batches. Every entry point returns at once and does its work
 * in a coroutine.
 */
internal object UanManager {

    /**
     * Launches a coroutine that creates or updates the given UAN through [UANDataHandler].
     */
    @JvmStatic
    fun addUan(uan: UANData): Job {
        return CoroutineScopeProvider.scope().launch {
            UANDataHandler.createOrUpdateUAN(uan)
        }
    }

    /**
     * Builds a [UANData] for the given failure, filling in the registered SDK versions and the
     * SDK state flags, and stores it via [addUan].
     *
     * @param failureReason The reason for the failure.
     * @param description A description of the failure.
     * @param hdAdFormat The ad format id (-1 if none).
     * @param sdkAdFormat The id of a second ad SDK whose version is recorded (-1 if none).
     * @param adSDK The ad SDK id (-1 if none).
     * @param ahSDKSupportRange The supported version range; when empty, the range registered for [adSDK] is used.
     */
    @JvmStatic
    fun reportFailure(
        failureReason: UANFailureReason,
        description: String = "",
        hdAdFormat: Int = -1,
        sdkAdFormat: Int = -1,
        adSDK: Int = -1,
        ahSDKSupportRange: String = ""
    ) {
        // -1 means "no SDK". Only a real id is looked up, so an unknown or unregistered id leaves
        // the version fields empty.
        val adSdk = if (adSDK != -1) AdSdk.valueFrom(adSDK) else null
        val secondSdk = if (sdkAdFormat != -1) AdSdk.valueFrom(sdkAdFormat) else null
        val sdkInfo = adSdk?.let { AdSdkRegistry.sdkInfoMap()[adSdk] }
        val secondSdkInfo = secondSdk?.let { AdSdkRegistry.sdkInfoMap()[it] }

        val adSDKVersion = sdkInfo?.sdkVersion ?: ""
        val secondSdkVersion = secondSdkInfo?.sdkVersion ?: ""
        // A non-empty explicit range takes precedence over the registered one. If neither is
        // available the range is an empty string.
        val adSDKVersionRange = if (ahSDKSupportRange.isEmpty()) sdkInfo?.adVersionRange ?: "" else ahSDKSupportRange
        // The three SDK state flags are read now, so the stored event reflects the state at the
        // moment of the failure.
        val sdkInit = SdkConstants.isInitialized()
        val sdkLog = SdkConstants.loggingFlag().get()
        val sdkSession = SdkConstants.currentSession() != null

        val uan = UANData(
            failureReason = failureReason,
            description = description,
            activeSdkName = secondSdkVersion,
            hdAdFormatId = hdAdFormat,
            sdkAdFormatId = sdkAdFormat,
            activeSdkId = adSDK,
            activeSdkVersion = adSDKVersion,
            sdkVersionRange = adSDKVersionRange,
            sdkInitFlag = sdkInit,
            sdkLogFlag = sdkLog,
            hasSession = sdkSession,
            adFormatId = hdAdFormat
        )

        // The returned Job is dropped, so this call returns before the event is stored.
        addUan(uan)
    }

    /**
     * Reports a version mismatch for the given ad network, using the SDK version and the
     * supported version range registered for it.
     */
    @JvmStatic
    fun reportVersionMismatch(adNetwork: AdSdk, adFormat: AdFormat) {
        val sdkInfo = AdSdkRegistry.sdkInfoMap()[adNetwork]
        val adVersion = sdkInfo?.sdkVersion ?: ""
        val internalVersionRange = sdkInfo?.adVersionRange ?: ""
        reportFailure(
            failureReason = UANFailureReason.VERSION_MISMATCH,
            description = UANFailureReason.VERSION_MISMATCH.getDescription(
                adNetwork.displayName,
                adVersion,
                internalVersionRange
            ),
            hdAdFormat = adFormat.id,
            adSDK = adNetwork.id.toInt(),
            ahSDKSupportRange = internalVersionRange
        )
    }

    /**
     * Sends the stored UAN events and removes them once the request succeeds.
     * When there are no events, stores the current session id under "prev_pimp".
     */
    @JvmStatic
    fun sendUan(): Job {
        return CoroutineScopeProvider.scope().launch {
            val uanEvents = UANDataHandler.fetchAllUANEvents()

            // With nothing to send, no request is made. Only the current session id is recorded
            // under "prev_pimp".
            if (uanEvents.isEmpty()) {
                Preferences.getInstance().putString("prev_pimp", GlobalParamsConfig.sessionUuid.toString())
                return@launch
            }

            val jsonBody = UanEventsRequest(uanEvents)

            // Events are removed only on SUCCESS. On any other result they stay stored and are
            // sent again on the next call.
            AdEndPointUtils.send(jsonBody, onComplete = { successStatus, _, _ ->
                if (successStatus == RequestResult.SUCCESS) {
                    launch {
                        // Only the fetched list is removed, so events stored after the fetch are
                        // kept for the next send.
                        UANDataHandler.removeUANEvents(uanEvents)
                    }
                }
            })
        }
    }
}
