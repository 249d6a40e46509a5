/*
 * Bridges the analysis SDK's initialization callbacks to a suspended initialization. Each callback
 * reads the continuation held by InitContinuationHolder and resumes it only while it is present
 * and active. Success resumes with the shared SuccessResult.SUCCESS. Failure first translates the
 * SDK reason into the local InitFailureReason, then resumes with an InitFailureResult carrying
 * that reason's code. A callback that arrives after the continuation was cleared or stopped being
 * active is dropped without effect.
 */
package com.yandex.mobile.ads.quality;

import com.mibefen.sdk.engine.InitializationFailureReason;
import com.mibefen.sdk.engine.listeners.OnMibeFenInitializationCompleteListener;

import d7.n_2;
import d7.q_2;

public final class InitCompletionListener implements OnMibeFenInitializationCompleteListener {

    public final InitContinuationHolder continuationHolder;
    public final InitFailureMapper failureMapper;

    // Maps the SDK failure reason and resumes the pending initialization if it is still active.
    @Override
    public void onFailure(InitializationFailureReason reason) {
        InitFailureReason failure;
        // Each SDK reason maps to the local constant of the same name. A reason not listed here
        // throws n_2 before the resume step, so the waiting continuation is left unresumed. A null
        // reason fails at the switch with a NullPointerException.
        switch (reason) {
            case MISSING_CONTEXT:
                failure = InitFailureReason.MISSING_CONTEXT;
                break;
            case MISSING_INTERNET_PERMISSION:
                failure = InitFailureReason.MISSING_INTERNET_PERMISSION;
                break;
            case MISSING_EXTERNAL_STORAGE_PERMISSION:
                failure = InitFailureReason.MISSING_EXTERNAL_STORAGE_PERMISSION;
                break;
            case INVALID_API_KEY:
                failure = InitFailureReason.INVALID_API_KEY;
                break;
            case INVALID_ACTIVATION:
                failure = InitFailureReason.INVALID_ACTIVATION;
                break;
            case MISSING_CONNECTION:
                failure = InitFailureReason.MISSING_CONNECTION;
                break;
            case MISSING_WEBVIEW_PACKAGE:
                failure = InitFailureReason.MISSING_WEBVIEW_PACKAGE;
                break;
            case INTERNAL_ERROR:
                failure = InitFailureReason.INTERNAL_ERROR;
                break;
            default:
                throw new n_2();
        }
        b8.n_2 continuation = (b8.n_2) this.continuationHolder.continuationRef.get();
        // Both the null check and the isActive check must pass; otherwise the mapped failure is
        // discarded, which keeps a late or repeated callback from resuming a continuation that is
        // no longer waiting.
        if (continuation != null && continuation.isActive()) {
            continuation.resumeWith(q_2.b(new InitFailureResult(failure.code)));
        }
    }

    @Override
    public void onSuccess() {
        b8.n_2 continuation = (b8.n_2) this.continuationHolder.continuationRef.get();
        if (continuation != null && continuation.isActive()) {
            continuation.resumeWith(q_2.b(SuccessResult.SUCCESS));
        }
    }

    public InitCompletionListener(InitContinuationHolder continuationHolder, InitFailureMapper failureMapper) {
        this.continuationHolder = continuationHolder;
        this.failureMapper = failureMapper;
    }
}
