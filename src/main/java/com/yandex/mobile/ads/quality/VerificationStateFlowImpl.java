/*
 * Immutable value handed to a resumed verification caller, pairing the chosen verification mode
 * with the state flow it should watch.
 */
package com.yandex.mobile.ads.quality;

import com.monetization.ads.quality.base.AdQualityVerificationStateFlow;
import com.monetization.ads.quality.base.model.AdQualityVerificationMode;

import e8.j0_2;
import e8.w_2;

public final class VerificationStateFlowImpl implements AdQualityVerificationStateFlow {

    public final AdQualityVerificationMode verificationMode;

    public final j0_2 verificationResultStateFlow;

    @Override
    public AdQualityVerificationMode getVerificationMode() {
        return verificationMode;
    }

    @Override
    public j0_2 getVerificationResultStateFlow() {
        return verificationResultStateFlow;
    }

    /**
     * Stores the passed flow object itself, so reads through getVerificationResultStateFlow see
     * every later value the VerificationStateHolder sets.
     */
    public VerificationStateFlowImpl(AdQualityVerificationMode verificationMode, w_2 verificationResultStateFlow) {
        this.verificationMode = verificationMode;
        this.verificationResultStateFlow = verificationResultStateFlow;
    }
}
