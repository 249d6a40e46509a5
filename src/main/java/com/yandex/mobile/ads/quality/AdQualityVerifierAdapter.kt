/*
 * Adapts an ad-quality analyzer to the base AdQualityVerifierAdapter contract. verifyAd
 * initializes the analyzer through the bridge and releases any ad still tracked from an earlier
 * call. verifyWithWaiting then registers the new ad with analyzer.adapterManager and suspends
 * until the analysis callback chain resumes the coroutine. The three nullable fields hold the
 * tracked ad, and the display, click, close and invalidate hooks forward events only while
 * adConfiguration is set and its type maps to a format. Each new verifyAd call tears down the
 * previously tracked ad before starting over.
 */
package com.yandex.mobile.ads.quality

import android.content.Context
import androidx.annotation.VisibleForTesting
import com.mibefen.sdk.configuration.AHSdkConfiguration
import com.mibefen.sdk.configuration.AHSdkDebug
import com.mibefen.sdk.engine.mediators.AdAnalysisParameters
import com.monetization.ads.quality.base.model.AdQualityVerificationError
import com.monetization.ads.quality.base.model.AdQualityVerifierAdapterInfo
import com.monetization.ads.quality.base.model.configuration.AdQualityVerificationAdConfiguration
import com.monetization.ads.quality.base.model.configuration.AdQualityVerifierAdapterConfiguration
import com.monetization.ads.quality.base.result.AdQualityVerificationResult
import java.lang.ref.WeakReference
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.suspendCancellableCoroutine

class AdQualityVerifierAdapter @VisibleForTesting constructor(
    private val analyzer: AdAnalyzer,
    private val bridge: AdQualityBridge,
    private val configHelper: AdQualityConfigHelper,
    private val formatMapper: AdFormatMapper,
    private val networkMapper: AdSdkNetworkMapper,
    private val adObjectHelper: AdObjectHelper,
    private val errorFactory: AdQualityErrorFactory,
    private var adConfiguration: AdQualityVerificationAdConfiguration? = null,
    private var adapterConfiguration: AdQualityVerifierAdapterConfiguration? = null,
    private var verificationCallback: VerificationCallback? = null,
) : com.monetization.ads.quality.base.AdQualityVerifierAdapter() {

    /**
     * Default wiring takes the analyzer and the bridge from shared factories, and all tracked-ad
     * state starts as null.
     */
    constructor() : this(
        AdQualityComponentsFactory.create(),
        ServiceLocator.getVerifier(),
        AdQualityConfigHelper(),
        AdFormatMapper(),
        AdSdkNetworkMapper(),
        AdObjectHelper(),
        AdQualityErrorFactory()
    )

    /**
     * Returns fixed metadata and reads no adapter state.
     */
    override fun getAdapterInfo() : AdQualityVerifierAdapterInfo =
        AdQualityVerifierAdapterInfo.Builder()
            .setAdapterVersion("1.0.2")
            .setVerifierName("mibefen")
            .setVerifierSdkVersion("1.0.2")
            .build()

    override suspend fun verifyAd(
        context: Context,
        verifierAdapterConfiguration: AdQualityVerifierAdapterConfiguration,
        adConfig: AdQualityVerificationAdConfiguration
    ): AdQualityVerificationResult {

        try {
            val debugConfig = AHSdkDebug(verifierAdapterConfiguration.debug)
            // The timeout is configured in seconds and converted to milliseconds, so 5 becomes
            // 5000.
            val adSdkConfig = AHSdkConfiguration.Builder(verifierAdapterConfiguration.apiKey)
                .withTimeout(TimeUnit.SECONDS.toMillis(verifierAdapterConfiguration.verificationTimeoutInSec))
                .withDebugConfig(debugConfig)
                .build()
            // Initialization runs on every call, before any old state is touched, so an
            // InitFailure returns NotVerified and leaves the previous ad still tracked.
            val result = bridge.initialize(context.applicationContext, adSdkConfig)
            if (result is InitFailure) {
                val errorMessage = result.reason ?: "Unknown reason"
                return AdQualityVerificationResult.NotVerified(
                    AdQualityVerificationError.InvalidInit(errorMessage)
                )
            } else {
                // Release the previously verified ad before starting a new verification
                if (adConfiguration != null || verificationCallback != null || adapterConfiguration != null) {
                    // Both hooks read adConfiguration, so they must run before the fields are
                    // cleared below. If only the callback or the adapter configuration was set,
                    // they do nothing.
                    onAdClosed()
                    onInvalidated()
                }
                adConfiguration = null
                adapterConfiguration = null
                verificationCallback = null
            }

            return verifyWithWaiting(verifierAdapterConfiguration, adConfiguration = adConfig)
        } catch (e: Throwable) {
            // Any exception thrown during setup or verification becomes UnknownError, carrying its
            // message or a fallback text.
            val errorMessage = e.message ?: "Unknown reason"
            return AdQualityVerificationResult.NotVerified(
                AdQualityVerificationError.UnknownError(errorMessage)
            )
        }
    }

    override fun onAdWillDisplay() {
        // Returns silently when no ad is tracked or its type has no mapped format. The other hooks
        // use the same guard.
        val adConfiguration = adConfiguration ?: return
        val adFormat = AdFormatMapper.toAdFormat(adConfiguration.adType) ?: return
        analyzer.adapterManager
            .onAdDisplayed(adConfiguration.adObject, adFormat)
    }

    override fun onAdClicked() {
        adConfiguration?.let { configuration ->
            AdFormatMapper.toAdFormat(configuration.adType)?.let { adFormat ->
                analyzer.adapterManager
                    .adClicked(configuration.adObject, adFormat)
            }
        }
    }

    override fun onAdClosed() {
        adConfiguration?.let { configuration ->
            AdFormatMapper.toAdFormat(configuration.adType)?.let { adFormat ->
                analyzer.adapterManager
                    .adClosed(configuration.adObject, adFormat)
            }
        }
    }

    override fun onInvalidated() {
        adConfiguration?.let { configuration ->
            AdFormatMapper.toAdFormat(configuration.adType)?.let { adFormat ->
                analyzer.adapterManager
                    .removeAd(adFormat, configuration.adObject)
            }
        }
    }

    private suspend fun verifyWithWaiting(
        verifierAdapterConfiguration: AdQualityVerifierAdapterConfiguration,
        adConfiguration: AdQualityVerificationAdConfiguration
    ) : AdQualityVerificationResult {
        val format = AdFormatMapper.toAdFormat(adConfiguration.adType)
        val network = networkMapper.getNetworkSdk(adConfiguration.verifiableAdNetwork)
        // The network is checked before the format, so an ad with neither one mapped yields
        // UnsupportedNetwork.
        if (network == null) {
            return AdQualityVerificationResult.NotVerified(
                AdQualityVerificationError.UnsupportedNetwork()
            )
        }
        if (format == null) {
            return AdQualityVerificationResult.NotVerified(
                AdQualityVerificationError.InvalidAdObject()
            )
        }

        // State is stored only after both checks pass, so a rejected ad leaves the fields null, as
        // verifyAd cleared them, and the hooks have nothing to act on.
        val verificationStateHolder = VerificationStateHolder()
        verificationCallback = verificationStateHolder
        this.adConfiguration = adConfiguration
        this.adapterConfiguration = verifierAdapterConfiguration

        // The call suspends until the deliverer resumes this continuation, and the deliverer holds
        // it only through a weak reference.
        return suspendCancellableCoroutine { continuation ->
            val verificationResultDeliverer = VerificationResultDeliverer(
                verificationStateHolder,
                WeakReference(continuation),
            )

            val analysisCallback = AdAnalysisCallback(
                verificationResultDeliverer,
                formatMapper,
                VerificationErrors()
            )
            // The request carries the ad's object, identifiers, content and extra data, and
            // results come back through AdAnalysisCallback into the deliverer.
            analyzer.adapterManager.analyzeAd(
                AdAnalysisParameters(
                    adConfiguration.adObject,
                    format,
                    network,
                    adConfiguration.adUnitId,
                    adConfiguration.adNetworkUnitId,
                    adConfiguration.adContent,
                    adConfiguration.mediationId,
                    adConfiguration.adNetworkCreativeId,
                    adConfiguration.extraData
                ),
                analysisCallback
            )
        }
    }
}
