/*
 * Keeps one observable verification state per holder, starting at NotStarted. Every callback
 * overwrites the value unconditionally, so the most recent event determines what observers read.
 */
package com.yandex.mobile.ads.quality;

import com.monetization.ads.quality.base.model.AdQualityVerificationBlockingReasons;
import com.monetization.ads.quality.base.model.AdQualityVerificationError;
import com.monetization.ads.quality.base.model.configuration.AdQualityVerifierAdType;
import com.monetization.ads.quality.base.state.AdQualityVerificationState;

import e8.l0_2;
import e8.w_2;

import java.util.ArrayList;

/**
 * Owns the shared `MutableStateFlow<AdQualityVerificationState>` and pushes terminal states from all four
 * [VerificationCallback] methods.
 *
 * - `onBlocked` publishes `Blocked`.
 * - `onShouldBlockOnDisplay` publishes `ShouldBeBlockedOnDisplay`.
 */
public final class VerificationStateHolder implements VerificationCallback {

    /**
     * Single source of state. VerificationResultDeliverer writes Error and Verified directly to
     * this flow instead of calling the matching holder methods, with the same effect.
     */
    public final w_2 stateFlow = l0_2.a(AdQualityVerificationState.NotStarted.INSTANCE);
    /**
     * Same object as stateFlow, not a copy. VerificationResultDeliverer wraps it into the result
     * given to the caller.
     */
    public final w_2 stateFlowView = this.stateFlow;

    @Override
    public void onShouldBlockOnDisplay(
        Object adObject,
        AdQualityVerifierAdType adType,
        String adAppId,
        int adAppTag,
        String adName,
        String description,
        ArrayList codes,
        ArrayList descriptions,
        long startTime
    ) {
        // Only codes and descriptions are kept, as blocking reasons; the ad object, identifiers,
        // name, description and start time are dropped.
        this.stateFlow.setValue(new AdQualityVerificationState.ShouldBeBlockedOnDisplay(
            new AdQualityVerificationBlockingReasons(codes, descriptions)
        ));
    }

    @Override
    public void onError(AdQualityVerificationError error) {
        this.stateFlow.setValue(new AdQualityVerificationState.Error(error));
    }

    @Override
    public void onVerified() {
        this.stateFlow.setValue(AdQualityVerificationState.Verified.INSTANCE);
    }

    @Override
    public void onBlocked(
        Object adObject,
        AdQualityVerifierAdType adType,
        String adAppId,
        int adAppTag,
        String adName,
        String description,
        ArrayList codes,
        ArrayList descriptions,
        long startTime
    ) {
        this.stateFlow.setValue(new AdQualityVerificationState.Blocked(
            new AdQualityVerificationBlockingReasons(codes, descriptions)
        ));
    }
}
