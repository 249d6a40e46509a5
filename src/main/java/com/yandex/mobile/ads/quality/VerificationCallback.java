/*
 * Event contract for one ad's verification outcome. VerificationStateHolder turns each call into a
 * published state, while VerificationResultDeliverer also records a verification mode and resumes
 * the waiting caller.
 */
package com.yandex.mobile.ads.quality;

import com.monetization.ads.quality.base.model.AdQualityVerificationError;
import com.monetization.ads.quality.base.model.configuration.AdQualityVerifierAdType;

import java.util.ArrayList;

/**
 * Single callback interface for all events dispatched from ad quality verification.
 */
public interface VerificationCallback {

    /**
     * onShouldBlockOnDisplay and onBlocked share one parameter list. The implementations here use
     * only codes and descriptions, which become the blocking reasons.
     */
    void onShouldBlockOnDisplay(
        Object adObject,
        AdQualityVerifierAdType adType,
        String adAppId,
        int adAppTag,
        String adName,
        String description,
        ArrayList codes,
        ArrayList descriptions,
        long startTime
    );

    void onError(AdQualityVerificationError error);

    void onVerified();

    void onBlocked(
        Object adObject,
        AdQualityVerifierAdType adType,
        String adAppId,
        int adAppTag,
        String adName,
        String description,
        ArrayList codes,
        ArrayList descriptions,
        long startTime
    );
}
