// Stand-in for Google Sign-In (com.google.android.gms.auth.api.signin.GoogleSignIn), which is not
// served here. It cannot sign anyone in: every account lookup gives a failed task.
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.tasks.Task;

public final class GoogleSignIn {

    private GoogleSignIn() {
    }

    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        // The options go unused here; in Google Sign-In they shape the request.
        return new GoogleSignInClient();
    }

    /**
     * Whatever the sign-in screen returned, no account can come of it.
     */
    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        return GoogleSignInClient.signInRequired();
    }
}
