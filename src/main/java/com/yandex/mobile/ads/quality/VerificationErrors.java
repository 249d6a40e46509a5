/*
 * Converts a failed AdAnalysisResult, plus the ad SDK involved, into an AdQualityVerificationError
 * whose message names that SDK.
 */
package com.yandex.mobile.ads.quality;

import com.mibefen.sdk.engine.AdSdk;
import com.mibefen.sdk.engine.mediators.AdAnalysisResult;
import com.monetization.ads.quality.base.model.AdQualityVerificationError;

/**
 * Maps the SDK's [AdAnalysisResult] failure cases to the public surface.
 */
public final class VerificationErrors {

    /**
     * Appends the SDK by string concatenation; for example, "VERSION_MISMATCH" with a null SDK
     * gives "VERSION_MISMATCH (adSdk=null)".
     */
    public static String appendSdkInfo(String message, AdSdk adSdk) {
        if (adSdk != null) {
            return message + " (adSdk=" + adSdk + ")";
        } else {
            return message + " (adSdk=null)";
        }
    }

    public static AdQualityVerificationError toVerificationError(AdAnalysisResult adResult, AdSdk adSdk) {
        switch (adResult) {
            case INVALID_AD_OBJECT:
                return new AdQualityVerificationError.InternalError(
                    appendSdkInfo("INVALID_AD_OBJECT", adSdk));
            case MISSING_AD_NETWORK_UNIT_ID:
                return new AdQualityVerificationError.InternalError(
                    appendSdkInfo("MISSING_AD_NETWORK_UNIT_ID", adSdk));
            case VERSION_MISMATCH:
                return new AdQualityVerificationError.InternalError(
                    appendSdkInfo("VERSION_MISMATCH", adSdk));
            case UNSUPPORTED_AD_NETWORK:
                // An unsupported network is reported as UnsupportedNetwork only when an SDK is
                // known. With no SDK it becomes an InternalError carrying a fixed message.
                if (adSdk == null) {
                    return new AdQualityVerificationError.InternalError("UNSUPPORTED_AD_NETWORK (adSdk=null)");
                } else {
                    return new AdQualityVerificationError.UnsupportedNetwork();
                }
            // Any result not listed above becomes an UnknownError whose message names it. A null
            // adResult throws NullPointerException at the switch.
            default:
                return new AdQualityVerificationError.UnknownError(
                    appendSdkInfo("unknown analysis result: " + adResult, adSdk));
        }
    }
}
