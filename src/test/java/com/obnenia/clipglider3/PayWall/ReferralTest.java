/*
 * Replays the once-per-process paywall setup with a referral deep link. A tracking state is saved
 * in preferences, the initialized flag is reset so PayWallInit runs again, and the activity starts
 * from a VIEW intent whose URL carries utm parameters. The test then checks the Firebase user
 * property that marks a referral and that the saved preference is left as it was. After sign-in it
 * checks that the purchase URL carries only the link's utm values. @After replaces the store so
 * this sign-in does not leak into other tests.
 */
package com.obnenia.clipglider3.PayWall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import androidx.activity.result.ActivityResultCallback;
import androidx.preference.PreferenceManager;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.obnenia.clipglider3.MainActivity;
import com.obnenia.clipglider3.TestApp;

import okhttp3.HttpUrl;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** Job 21: install referrer and referral deep link at paywall setup. */
@RunWith(RobolectricTestRunner.class)
public class ReferralTest {

    @After
    public void signOut() {
        PayWallManager2.store = new BillingManager();
    }

    @Test
    public void referralDeepLinkIsRecordedAndTagsTheBillingUrls() {
        Application app = RuntimeEnvironment.getApplication();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // commit writes synchronously, so the value is already there when setup reads it.
        prefs.edit().putString("WEB_PAYWALL_AFFTRACKING_STATE", "utm_source=newsletter&utm_medium=email").commit();
        // paywall setup runs once a process: play a fresh start
        ActivityResultCallback signInHandler = PayWallInit.activityResultCallback;
        // initialized is private, so reflection clears it. Without this, the new start would skip
        // setup.
        ReflectionHelpers.setStaticField(PayWallInit.class, "initialized", false);
        // Clearing the property first means the value 1 read below was set by this setup.
        FirebaseAnalytics.getInstance(app).setUserProperty("refererred_by_somebody", null);

        MainActivity activity = TestApp.start(new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://clips.example/watch?utm_source=friend&utm_campaign=invite"))).get();
        PayWallInit.activityResultCallback = signInHandler;

        // the store's referrer service is not here: binding fails and setup goes on
        assertEquals("1", FirebaseAnalytics.getInstance(app).getUserProperties().get("refererred_by_somebody"));
        // The saved tracking state stays as it was in preferences, even though the link's values
        // are the ones that reach the URL.
        assertEquals("utm_source=newsletter&utm_medium=email", prefs.getString("WEB_PAYWALL_AFFTRACKING_STATE", null));

        PayWallManager2.store.signIn(new GoogleSignInAccount("id-token-2", "friend@mail.example", "Friend"));
        HttpUrl purchase = HttpUrl.parse(PayWallManager2.store.buildPurchaseUrl());
        assertEquals("friend", purchase.queryParameter("utm_source"));
        assertEquals("invite", purchase.queryParameter("utm_campaign"));
        assertNull(purchase.queryParameter("utm_medium")); // the new referral replaced the saved one
    }
}
