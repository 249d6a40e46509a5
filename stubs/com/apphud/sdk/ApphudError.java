// Stand-in for the Apphud SDK error (com.apphud.sdk.ApphudError): a message, an optional second
// message and an optional error code.
package com.apphud.sdk;

public class ApphudError extends Exception {

    private final String secondErrorMessage;
    private final Integer errorCode;

    public ApphudError(String message, String secondErrorMessage, Integer errorCode) {
        super(message);
        this.secondErrorMessage = secondErrorMessage;
        this.errorCode = errorCode;
    }

    public String getSecondErrorMessage() {
        return secondErrorMessage;
    }

    public Integer getErrorCode() {
        return errorCode;
    }
}
