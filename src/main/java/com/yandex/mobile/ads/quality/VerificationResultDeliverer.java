/*
 * Implements the verification callbacks for one pending verification. Every event first updates
 * the shared VerificationStateHolder's flow, then tries to resume the caller waiting on
 * continuationRef with a Verified result. That result wraps the holder's flow together with a
 * verification mode, so the caller keeps observing later state changes through the same flow. The
 * mode is fixed by whichever comes first: setModeIfAbsent or the first event that sets one.
 */
package com.yandex.mobile.ads.quality;

import b8.n_2;

import com.monetization.ads.quality.base.model.AdQualityVerificationError;
import com.monetization.ads.quality.base.model.AdQualityVerificationMode;
import com.monetization.ads.quality.base.model.configuration.AdQualityVerifierAdType;
import com.monetization.ads.quality.base.result.AdQualityVerificationResult;
import com.monetization.ads.quality.base.state.AdQualityVerificationState;

import d7.q_2;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * Continuation-resume holder for a pending verification.
 *
 * Wraps [VerificationStateHolder] with the addition of:
 * - A weak reference to the suspending [n_2] continuation.
 * - The "resume with `verified` result" path that fires on terminal callbacks while the continuation is active.
 */
public final class VerificationResultDeliverer implements VerificationCallback {

    public final VerificationStateHolder stateHolder;
    /**
     * Weak reference: once the referent is collected, get returns null and events only update the
     * flow.
     */
    public final WeakReference continuationRef;
    /**
     * Null until the first mode-setting event or setModeIfAbsent; later writes through either path
     * are ignored.
     */
    public AdQualityVerificationMode verificationMode;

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
        // Display-time blocking and errors imply FAST_VERIFICATION, while onBlocked implies
        // LONG_VERIFICATION.
        if (verificationMode == null) {
            this.verificationMode = AdQualityVerificationMode.FAST_VERIFICATION;
        }
        this.stateHolder.onShouldBlockOnDisplay(
            adObject,
            adType,
            adAppId,
            adAppTag,
            adName,
            description,
            codes,
            descriptions,
            startTime
        );
        // Resuming after the state update means the Verified result handed to the caller already
        // exposes this event's state.
        this.resumeContinuation();
    }

    @Override
    public void onError(AdQualityVerificationError error) {
        if (verificationMode == null) {
            this.verificationMode = AdQualityVerificationMode.FAST_VERIFICATION;
        }
        this.stateHolder.stateFlow.setValue(new AdQualityVerificationState.Error(error));
        this.resumeContinuation();
    }

    @Override
    public void onVerified() {
        // Leaves the mode untouched, so resumeContinuation falls back to FAST_VERIFICATION unless
        // a mode was set earlier.
        this.stateHolder.stateFlow.setValue(AdQualityVerificationState.Verified.INSTANCE);
        this.resumeContinuation();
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
        if (verificationMode == null) {
            this.verificationMode = AdQualityVerificationMode.LONG_VERIFICATION;
        }
        this.stateHolder.onBlocked(
            adObject,
            adType,
            adAppId,
            adAppTag,
            adName,
            description,
            codes,
            descriptions,
            startTime
        );
        this.resumeContinuation();
    }

    /**
     * Example: setModeIfAbsent(LONG_VERIFICATION) followed by onError resumes with mode
     * LONG_VERIFICATION and a flow holding Error. Every event calls this method, so a second event
     * resumes again only if the continuation still reports active.
     */
    public final void resumeContinuation() {
        n_2 continuation = (n_2) continuationRef.get();
        if (continuation != null && continuation.isActive()) {
            AdQualityVerificationMode mode = verificationMode != null
                ? verificationMode
                : AdQualityVerificationMode.FAST_VERIFICATION;
            VerificationStateFlowImpl stateFlow = new VerificationStateFlowImpl(mode, stateHolder.stateFlowView);
            continuation.resumeWith(q_2.b(new AdQualityVerificationResult.Verified(stateFlow)));
        }
    }

    public final void setModeIfAbsent(AdQualityVerificationMode mode) {
        if (verificationMode == null) {
            this.verificationMode = mode;
        }
    }

    public VerificationResultDeliverer(VerificationStateHolder stateHolder, WeakReference continuationRef) {
        this.stateHolder = stateHolder;
        this.continuationRef = continuationRef;
    }
}
