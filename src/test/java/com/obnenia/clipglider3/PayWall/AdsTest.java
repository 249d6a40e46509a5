/*
 * Checks how the two ad kinds give way to the paywall. An app-open ad loaded through the ads SDK
 * must not show while a paywall dialog is open, and shows once it is closed. A periodic paywall
 * request shows an interstitial first and opens the dialog only after that ad is dismissed.
 * PayWallManager.currentDialog is static, so it is cleared before and after each test, and the
 * Apphud paywalls are reset afterwards. Both tests launch and open the paywall through
 * PaywallTest's helpers.
 */
package com.obnenia.clipglider3.PayWall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.view.View;

import androidx.preference.PreferenceManager;

import com.apphud.sdk.Apphud;
import com.obnenia.clipglider3.AppOpenAdManager;
import com.obnenia.clipglider3.MainActivity;
import com.obnenia.clipglider3.R;
import com.obnenia.clipglider3.TestApp;
import com.yandex.mobile.ads.appopenad.AppOpenAdLoader;
import com.yandex.mobile.ads.common.AdRequestConfiguration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/** Job 19: app-open and interstitial ads around the paywall. */
@RunWith(RobolectricTestRunner.class)
public class AdsTest {

    @Before
    public void noPaywallOpen() {
        // A dialog left from an earlier test's activity would otherwise count as an open paywall
        // here.
        PayWallManager.currentDialog = null;
    }

    @After
    public void resetStore() {
        Apphud.setPaywallsForTest(null);
        PayWallManager.currentDialog = null;
    }

    @Test
    public void appOpenAdIsNotShownOverThePaywall() {
        MainActivity activity = PaywallTest.startWithStore();
        View dialog = PaywallTest.openPaywall(activity, "open-paywall");
        // With adController as the load listener, the loaded ad is handed to the controller just
        // as in the app.
        AppOpenAdLoader loader = new AppOpenAdLoader(activity); // the SDK delivers an ad
        loader.setAdLoadListener(activity.adController);
        loader.loadAd(new AdRequestConfiguration.Builder("unit").build());
        TestApp.idle(1);

        // showAd refuses while the paywall is up. The ad stays loaded, since after closing it
        // shows without another load.
        assertFalse(activity.adController.showAd(activity));

        dialog.findViewById(R.id.dismiss_button).performClick(); // close the paywall
        TestApp.idle(1);
        assertTrue(activity.adController.showAd(activity));
        TestApp.idle(1);
        assertTrue(AppOpenAdManager.isAdShowing());
        // isAdShowing stays true from the show until onAdDismissed, which the test calls as the
        // SDK would when the user closes the ad.
        activity.adController.onAdDismissed();
        assertFalse(AppOpenAdManager.isAdShowing());
    }

    @Test
    public void periodicPaywallShowsTheInterstitialFirstThenTheDialog() {
        MainActivity activity = PaywallTest.startWithStore();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);

        // A periodic request opens no dialog at first: the interstitial shows instead, and
        // WEB_PAYWALL_WAS_ACTIVE is saved as true.
        assertNull(PaywallTest.openPaywall(activity, "https://gui.example/?action=open-paywall-periodically"));
        assertTrue(InterstitialAdManager.isAdShowing());
        assertTrue(prefs.getBoolean("WEB_PAYWALL_WAS_ACTIVE", false));

        // adManager is a private static field of PayWallManager, read by reflection so the test
        // dismisses the very ad it showed.
        InterstitialAdManager ads = ReflectionHelpers.getStaticField(PayWallManager.class, "adManager");
        ads.onAdDismissed(); // the user closes the ad
        TestApp.idle(1);
        assertFalse(InterstitialAdManager.isAdShowing());
        assertTrue(PayWallManager.isDialogShowing());
        assertEquals(View.INVISIBLE, PayWallManager.currentDialog.getView().findViewById(R.id.close_text).getVisibility());

        PayWallManager.currentDialog.getView().findViewById(R.id.dismiss_button).performClick();
        TestApp.idle(1);
        assertFalse(PayWallManager.isDialogShowing());
        // The read defaults to true, so this passes only if the flag was written false, not merely
        // left unset.
        assertFalse(prefs.getBoolean("WEB_PAYWALL_WAS_ACTIVE", true));
    }
}
