// Stand-in for the Google Play services API failure (com.google.android.gms.common.api.ApiException):
// a checked exception whose message starts with the status code. The sign-in stand-in fails its tasks with it.
package com.google.android.gms.common.api;

public class ApiException extends Exception {

    public ApiException(int statusCode, String message) {
        super(statusCode + ": " + message);
    }
}
