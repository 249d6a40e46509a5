/*
 * Runs the store-backed paywall from end to end. startWithStore installs a Play Store package and
 * gives Apphud a paywall with a monthly and a yearly plan before launch, and openPaywall sends the
 * GUI messages that open the dialog. The tests then read the dialog's rows and check buy and
 * restore results, premium status and the external-payment billing URLs. The store, the
 * subscription, forced external billing, PayWallManager2.store and the static currentDialog are
 * all process-wide, so @After resets them for the next test. AdsTest and WebPaywallTest reuse
 * startWithStore and openPaywall.
 */
package com.obnenia.clipglider3.PayWall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.dialog.MessageDialog;

import com.apphud.sdk.Apphud;
import com.apphud.sdk.domain.ApphudPaywall;
import com.apphud.sdk.domain.ApphudProduct;
import com.apphud.sdk.domain.ApphudProductType;
import com.apphud.sdk.domain.PricingPhase;
import com.apphud.sdk.domain.PricingPhases;
import com.apphud.sdk.domain.SubscriptionOfferDetails;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.obnenia.clipglider3.GuiController;
import com.obnenia.clipglider3.MainActivity;
import com.obnenia.clipglider3.R;
import com.obnenia.clipglider3.TestApp;

import common.ExternalPayments;
import okhttp3.HttpUrl;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

/** Jobs 16 and 18: the paywall dialog with the store's products, buy, restore, premium status, external payments. */
@RunWith(RobolectricTestRunner.class)
public class PaywallTest {

    @Before
    public void noPaywallOpen() {
        PayWallManager.currentDialog = null; // a dialog of an earlier test's activity
    }

    @After
    public void resetStore() {
        Apphud.setPaywallsForTest(null);
        Apphud.setActiveSubscriptionForTest(false);
        ExternalPayments.setForceOptBilling(false);
        PayWallManager2.store = new BillingManager();
        PayWallManager.currentDialog = null;
    }

    /**
     * Builds a subscription with a single pricing phase. Micros are millionths of the currency
     * unit, so 3990000 is 3.99. price is the text shown, and period is an ISO 8601 duration such
     * as P1M.
     */
    private static ApphudProduct plan(String sku, String title, long micros, String price, String period) {
        PricingPhases phases = new PricingPhases(Arrays.asList(new PricingPhase(micros, price, period)));
        return new ApphudProduct(sku, title, "USD", ApphudProductType.SUBS,
                Arrays.asList(new SubscriptionOfferDetails(phases)), null);
    }

    /** The app started on a device with the Play Store, whose store offers a monthly and a yearly plan. */
    static ActivityController<MainActivity> startWithStore(Intent intent) {
        // The store package must be installed before TestApp.start so that it is already present
        // when the activity starts.
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo store = new PackageInfo();
        store.packageName = "com.android.vending";
        store.applicationInfo = new ApplicationInfo();
        store.applicationInfo.packageName = store.packageName;
        shadowOf(app.getPackageManager()).installPackage(store);
        // A single paywall named main with the monthly plan first. The dialog's rows follow this
        // order, so row 0 is the month and row 1 is the year.
        Apphud.setPaywallsForTest(Arrays.asList(new ApphudPaywall("main", true, Arrays.asList(
                plan("subs_1month", "1 month (Premium)", 3990000, "$3.99", "P1M"),
                plan("subs_1year", "1 year", 23940000, "$23.94", "P1Y")))));
        ActivityController<MainActivity> controller = TestApp.start(intent);
        TestApp.idle(70); // the paywall opens only after two premium checks
        return controller;
    }

    static MainActivity startWithStore() {
        return startWithStore(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).get();
    }

    /** The GUI page sets the proxy (the paywall needs it) and asks for the paywall. */
    static View openPaywall(MainActivity activity, String action) {
        TestApp.postMessage(activity, "https://gui.example/?action=set-proxy&tourl=http://127.0.0.1:9");
        TestApp.postMessage(activity, action);
        TestApp.idle(3);
        // Returns null when no dialog opened, for example for a premium user or when the periodic
        // path shows an ad first. Callers assert on that.
        return PayWallManager.currentDialog == null ? null : PayWallManager.currentDialog.getView();
    }

    /**
     * Reads a TextView's text from a row or dialog. The cast fails if the id belongs to another
     * kind of view.
     */
    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void openPaywallFromGuiListsStoreProductsWithPricesAndSavings() {
        ActivityController<MainActivity> controller = startWithStore(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
        MainActivity activity = controller.get();

        View dialog = openPaywall(activity, "open-paywall");

        assertTrue(PayWallManager.isDialogShowing());
        assertEquals(activity.getString(R.string.paywall_title), text(dialog, R.id.dialog_title));
        LinearLayout rows = dialog.findViewById(R.id.product_list);
        assertEquals(2, rows.getChildCount());
        View month = rows.getChildAt(0);
        View year = rows.getChildAt(1);
        assertEquals("1 month", text(month, R.id.product_title)); // the store's " (...)" suffix is cut
        assertEquals("$3.99", text(month, R.id.product_price));
        assertEquals(View.GONE, month.findViewById(R.id.product_savings).getVisibility()); // no savings on the base plan
        assertEquals("$23.94", text(year, R.id.product_price));
        // 23.94 for 365 days is 1.97 a month, 50% under the monthly plan
        assertEquals("Save 50%", text(year, R.id.product_savings));
        // 23.94 / 365 × 30 is about 1.968, shown as $1.97. Against 3.99 that is about 50.7% less,
        // which appears as 50%.
        assertTrue(text(year, R.id.product_monthly_price).startsWith("$1.97"));

        // the privacy policy message is recreated with its text when the screen rotates
        dialog.findViewById(R.id.privacy_link).performClick();
        TestApp.idle(1);
        controller.recreate();
        TestApp.idle(1);
        // The message is found in the recreated activity's fragment manager, so it came back as a
        // restored fragment and not as a leftover view.
        Fragment message = controller.get().getSupportFragmentManager().getFragments().stream()
                .filter(fragment -> fragment instanceof MessageDialog).findFirst().get();
        assertEquals(activity.getString(R.string.privacy_policy), text(message.requireView(), R.id.message_title));
    }

    @Test
    public void buyOnUnpaidStoreIsNotConfirmedAndRestoreFindsNothing() {
        MainActivity activity = startWithStore();
        View dialog = openPaywall(activity, "open-paywall");

        ((LinearLayout) dialog.findViewById(R.id.product_list)).getChildAt(1).performClick();
        TestApp.idle(1);

        assertEquals("got some error purchasing: purchase of product subs_1year not available: billing stand-in",
                ShadowToast.getTextOfLatestToast());
        assertTrue(PayWallManager.isDialogShowing());

        dialog.findViewById(R.id.restore_button).performClick(); // restore purchases
        TestApp.idle(1);

        // Restore reports through a plain dialog on top of the paywall, and its message is the
        // no-user premium status.
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals(activity.getString(R.string.premium_status_no_user), message.getText().toString());
        assertTrue(PayWallManager.isDialogShowing());
    }

    @Test
    public void premiumStatusFollowsTheStoreAndKeepsThePaywallClosed() {
        // The subscription has to be active before launch, because the premium checks run while
        // the app starts.
        Apphud.setActiveSubscriptionForTest(true);
        MainActivity activity = startWithStore();

        assertTrue(GuiController.isPremium());
        // The GUI page learns of the status through on_trial_status_updated, the last script run
        // on it.
        assertTrue(shadowOf(TestApp.gui(activity)).getLastEvaluatedJavascript().startsWith("on_trial_status_updated("));
        assertNull(openPaywall(activity, "open-paywall"));

        Apphud.setActiveSubscriptionForTest(false);
        // checkPremiumStatus asks the store again, and one idle lets its answer land.
        activity.checkPremiumStatus();
        TestApp.idle(1);
        assertFalse(GuiController.isPremium());
    }

    @Test
    public void forcedExternalPaymentsNeedSignInAndBillingUrlsCarryTheAccount() {
        MainActivity activity = startWithStore();
        // A booting config message turns on forced external billing before the paywall opens. On
        // that path the dialog shows the promo code button.
        TestApp.postMessage(activity, " {'force_optbilling': true, 'is_booting': 1}");
        View dialog = openPaywall(activity, "open-paywall");

        assertEquals(View.VISIBLE, dialog.findViewById(R.id.promo_code_button).getVisibility()); // promo code
        ((LinearLayout) dialog.findViewById(R.id.product_list)).getChildAt(0).performClick();
        TestApp.idle(1);
        assertNull(ShadowToast.getLatestToast()); // the buy went to sign-in, not to the store

        boolean[] premium = {true};
        // The callback treats an error as premium too, so false proves both that the user is not
        // premium and that there was no error.
        PaywallGateway.checkPremium((isPremium, error) -> premium[0] = isPremium || error != null);
        assertFalse(premium[0]); // not signed in: not premium, no error

        // the account the sign-in screen would give
        PayWallManager2.store.signIn(new GoogleSignInAccount("id-token-1", "user@mail.example", "User"));
        // The product URL carries the signed-in account's ID token and the sku as query
        // parameters. getUserId then gives the account's email.
        HttpUrl product = HttpUrl.parse(PayWallManager2.store.buildProductUrl("subs_1month"));
        assertEquals("id-token-1", product.queryParameter("idToken"));
        assertEquals("subs_1month", product.queryParameter("product"));
        assertEquals("user@mail.example", PaywallGateway.getUserId());
    }
}
