/*
 * Provides static entry points that connect the web UI to the payment backend and to Firebase and
 * AppMetrica analytics. initialize sets up analytics and starts the backend. It then either shows
 * an exit dialog when the Play Store is missing, or schedules a repeating check that shows one if
 * billing never becomes ready. Web actions from WebActivity are routed to the backend, and
 * purchase or restore results show a toast and trigger a fresh premium check that updates
 * PremiumStore. setApplication and setBackend must run before initialize and before any backend
 * call, because those methods use the static fields directly.
 */
package com.obnenia.clipglider3.PayWall;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.StrictMode;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.obnenia.clipglider3.GuiController;
import com.obnenia.clipglider3.R;

import io.appmetrica.analytics.AppMetrica;
import io.appmetrica.analytics.AppMetricaConfig;

import java.util.HashMap;
import java.util.Map;

import common.AppContextHolder;
import common.JsCallback;
import app.dialog.PurchaseDialog;

/** static access layer for playing with paywall */
public abstract class PaywallGateway {

    /**
     * Holds this placeholder text until onJsonPrepared stores the default paywall JSON.
     */
    public static String preparedJson = "<data not ready yet>";

    private static Application application;
    private static FirebaseAnalytics firebaseAnalytics;
    private static PaymentProvider backend;

    /**
     * Returns true when the Play Store package is missing (NameNotFoundException) or is installed
     * but disabled.
     */
    private static boolean isNotVendingInstalled(Activity appContext)
    {
        boolean installed = false;
        try {
            installed = appContext.getPackageManager()
                    .getPackageInfo("com.android.vending", 0)
                    .applicationInfo
                    .enabled;
        } catch (PackageManager.NameNotFoundException e) {
            installed = false;
        }
        return !installed;
    }

    public static PremiumStore premiumState = new PremiumStore();

    /**
     * The first run comes after 1200 ms, and the check reposts itself every 1100 ms while the
     * backend is not ready, stopping as soon as it is. After 200 reposts, if the backend is still
     * not connected, the 200-tick wait restarts, up to 10 more times. Once it is connected but not
     * ready, or the restarts are used up, the dialog is shown unless the currency code is IQD. A
     * null currency code is replaced by "<NULL>" so the comparison cannot throw.
     */
    private static void scheduleExitCheck(Activity accessContext) {
        final Activity appContext = accessContext;
        final Handler handler = new Handler(Looper.getMainLooper());
        final Runnable runnable = new Runnable() {
            int waitForConnectionIttarions = 0;
            int waitForUSDIttarions = 0;
            public void run() {
                if (backend.isReady()) return;
                if (waitForConnectionIttarions++ < 200) {
                    handler.postDelayed(this, 1100);
                    return;
                }
                if (!backend.isConnected() && ++waitForUSDIttarions <= 10) {
                    waitForConnectionIttarions = 0;
                    handler.postDelayed(this, 1100);
                    return;
                }
                String sReq = PaymentProvider.getCurrentCode();
                if (sReq == null) sReq = "<NULL>";
                if (sReq.equals("IQD")) return; // iraq
                String deniedTitle_ = getString3(R.string.purchases_unavailable);
                showExitDialog(appContext, deniedTitle_);
            }
        };
        handler.postDelayed(runnable, 1200);
    }

    public static void setApplication(Application applicationObj) {
        application = applicationObj;
    }

    public static void setUtmSource(String data) {
        PaymentProvider.setPendingToken(data);
    }

    public static void setPurchaseDialog(PurchaseDialog dialog) {
        backend.setDialog(dialog);
    }

    public static void setBackend(PaymentProvider provider) {
        backend = provider;
    }

    /**
     * Names are compared exactly and unknown names are ignored. Only the buy branch swallows
     * exceptions; failures in the other branches reach the caller.
     */
    public static void dispatchWebAction(Activity context, String name, String data, String notUsed) {
        if (name.equals("buy")) {
            try {
                backend.purchaseProduct(context, data, buyCallback);
            } catch (Exception e) {
                // a purchase that fails to start is ignored
            }
        }
        if (name.equals("restorepurchases")) {
            backend.restorePurchases(context, restoreCallback);
        }
        if (name.equals("earndialog")) {
            backend.openEarnFlow(context, data);
        }
        if (name.equals("promocodedialog")) {
            backend.openPromoCodeFlow(context, data);
        }
    }

    /**
     * With ApphudBilling, connect is the call that reports the current paywall as closed to
     * Apphud.
     */
    public static void notifyPaywallClosed() {
        backend.connect();
    }

    /**
     * With ApphudBilling, disconnect is the call that reports the current paywall as shown.
     */
    public static void notifyPaywallShown() {
        backend.disconnect();
    }

    /**
     * Logs at once when Firebase is ready. Otherwise it polls every 500 ms on the main looper with
     * no retry limit, so the event waits until initialize has created the Firebase instance.
     */
    public static void logFirebaseEvent(final String name, final Bundle params) {
        final Handler readyHandler = new Handler(Looper.getMainLooper());
        if (!isAnalyticsNotReady()) {
            getFirebaseAnalytics().logEvent(name, params);
            return;
        }
        Runnable deferFunction = new Runnable() {
            public void run() {
                if (PaywallGateway.isAnalyticsNotReady()) {
                    readyHandler.postDelayed(this, 500);
                    return;
                }
                getFirebaseAnalytics().logEvent(name, params);
            }
        };
        readyHandler.postDelayed(deferFunction, 500);
    }

    public static void logScreen(String id) {
        logEvent(id, null);
    }

    /**
     * Counts occurrences of the one frequent screen event, to thin out its AppMetrica reports.
     */
    private static int eventCount = 0;

    public static void logEvent(String screenId, String message) {
        Bundle params = new Bundle();
        params.putString("screen_name", screenId);

        Map<String, Object> map = new HashMap();
        if (message != null) {
            params.putString("item_name", message);
            map.put("details", message);
        }

        try {
            logFirebaseEvent("url_view", params);

            // Firebase has already received every occurrence; AppMetrica gets only every eighth
            // one, when the count reaches 8, 16, 24 and so on.
            if (screenId.equals("nextclip/m.youtube.com_0")) // skip frquent event
            {
                eventCount++;
                if ((eventCount & 7) != 0)
                    return;
            }

            if (message != null) {
                AppMetrica.reportEvent(screenId, map);
                return;
            }
            AppMetrica.reportEvent(screenId);
        } catch (Exception thrown) {
            // A null screenId throws at equals() and lands here, after the Firebase event was already
            // queued.
            thrown.printStackTrace();
        }
    }

    /**
     * Uses the same 500 ms deferral as logFirebaseEvent when Firebase is not ready yet.
     */
    public static void setUserProperty(final String name, final String value) {
        final Handler readyHandler = new Handler(Looper.getMainLooper());
        if (!isAnalyticsNotReady()) {
            getFirebaseAnalytics().setUserProperty(name, value);
            return;
        }
        Runnable deferFunction = new Runnable() {
            public void run() {
                if (isAnalyticsNotReady()) {
                    readyHandler.postDelayed(this, 500);
                    return;
                }
                getFirebaseAnalytics().setUserProperty(name, value);
            }
        };
        readyHandler.postDelayed(deferFunction, 500);
    }

    private static FirebaseAnalytics getFirebaseAnalytics() {
        return firebaseAnalytics;
    }

    private static boolean isAnalyticsNotReady() {
        return firebaseAnalytics == null;
    }

    /**
     * Wraps the caller's callback so onPremiumChecked updates the premium count and store before
     * the caller sees the result.
     */
    public static void checkPremium(final PaymentProvider.BoolCallback callback) {
        final PaymentProvider.BoolCallback premiumStateCallback = callback;
        backend.checkSubscription(new PaymentProvider.BoolCallback() {
            @Override
            public void onResult(boolean result, JsCallback errorInfo) {
                onPremiumChecked(premiumStateCallback, result, errorInfo);
            }
        });
    }

    public static PaymentProvider.BoolCallback premiumCallback = (boolean result, JsCallback errorInfo) -> showPremiumResult(result, errorInfo);

    /**
     * Only an error-free check counts. A true result marks premium, while a false result does not
     * clear an earlier mark.
     */
    private static void onPremiumChecked(PaymentProvider.BoolCallback callback, boolean result, JsCallback errorInfo) {

        if (errorInfo == null) {
            premiumCheckCount++;
            if (result)
                PremiumStore.markPremium();
        }
        callback.onResult(result, errorInfo);
    }

    public static PaymentProvider.ResultCallback defaultCallback = (result, errorInfo) -> showOperationResult(result, errorInfo);

    /**
     * Buy and restore both use the toast callback unless these public fields are reassigned.
     */
    public static PaymentProvider.ResultCallback buyCallback = defaultCallback;
    public static PaymentProvider.ResultCallback restoreCallback = defaultCallback;

    private static void showPremiumResult(boolean result, JsCallback error) {
        if (error != null) {
            String sErr = "is_prem error " + error.message;
            Toast.makeText(getContext(), sErr, Toast.LENGTH_LONG).show();
        } else {
            String sMsg = "is_prem= " + result;
            Toast.makeText(getContext(), sMsg, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Every purchase or restore result, success or error, is followed by a new premium check whose
     * outcome is also shown as a toast.
     */
    private static void showOperationResult(Object outData, JsCallback error) {
        if (error != null) {
            String sErr = error.message;
            Toast.makeText(getContext(), sErr, Toast.LENGTH_LONG).show();
        } else {
            String sMsg = "operation succeeded, result is " + outData;
            Toast.makeText(getContext(), sMsg, Toast.LENGTH_LONG).show();
        }
        checkPremium(premiumCallback);
    }

    /**
     * Incremented once per error-free premium check, starting from 68.
     */
    public static int premiumCheckCount = 68;

    public static int getPremiumCheckCount() {
        return premiumCheckCount;
    }

    public static Application getApplication() {
        return application;
    }

    /**
     * Throws until setApplication has provided the application.
     */
    public static Context getContext() {
        return application.getApplicationContext();
    }

    /**
     * Starts a premium check, routes page actions through dispatchWebAction, loads the page and
     * asks the backend for the default paywall JSON, which onJsonPrepared later pushes into the
     * activity.
     */
    public static void initWebView(WebActivity webActivity, Bundle extras) {

        checkPremium(premiumCallback);
        final WebView view = webActivity.webView;
        WebActionListener listener = (activity, name, data, notUsed) -> handleWebAction(activity, name, data, notUsed);
        webActivity.setListener(listener);
        view.loadUrl("http://google.com");
        requestDefaultPaywall((result, error) -> onJsonPrepared(webActivity, result, error));
    }

    private static void handleWebAction(WebActivity activity, String name,
                                        String data, String notUsed) {
        dispatchWebAction(activity, name, data, notUsed);
    }

    /**
     * On error, preparedJson keeps its previous value and nothing is sent to the page.
     */
    private static void onJsonPrepared(WebActivity webActivity, String result, JsCallback error) {
        if (error == null) {
            preparedJson = result;
            webActivity.setJsonData(preparedJson);
        }
    }

    public static void openAccountPage(Activity activity, PaymentProvider.ResultCallback callback) {
        backend.openAccountPage(activity, callback);
    }

    public static boolean isExternalPaymentEnabled(Activity activity) {
        return backend.isExternalPaymentEnabled(activity);
    }

    public static void requestDefaultPaywall(PaymentProvider.StringCallback callback) {
        backend.queryProductIds(callback);
    }

    public static void requestProducts(PaymentProvider.ListCallback callback) {
        backend.queryPurchases(callback);
    }

    public static String getUserId() {
        return backend.consumePendingCode();
    }

    public static boolean isPremiumCached() {
        return PremiumStore.getWasPremium();
    }

    public static String getString3(int resId) {
        String text = getContext().getResources().getString(resId);
        return text;
    }

    /**
     * The OK button closes the dialog, finishes the activity and ends the process. Because the
     * dialog is cancelable, dismissing it any other way leaves the app running. The event is
     * logged before show, and failures in create or show are swallowed.
     */
    private static void showExitDialog(Activity appContext, String message) {
        final Activity dialogActivity = AppContextHolder.resolveActivity(appContext);

        AlertDialog.Builder alertBox = new AlertDialog.Builder(dialogActivity);
        alertBox.setMessage(message);
        GuiController.isTvDevice();
        alertBox.setCancelable(true);
        alertBox.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int arg1) {
                dialog.cancel();
                dialogActivity.finish();
                System.exit(0);
            }
        });

        Dialog dialog = null;
        try {
            dialog = alertBox.create();

            logEvent("INTERNAL/exitApp/", message);

            dialog.show();
        } catch (Exception e) {
            // the dialog could not be shown, nothing else to do
        }
    }

    private static boolean initialized = false;

    /**
     * Runs only once per process. If the Play Store is missing, it shows the exit dialog and
     * returns early, so the readiness check is never scheduled and PremiumStore prefs are not
     * loaded.
     */
    public static void initialize(Activity context) {

        if (initialized)
            return;
        initialized = true;

        firebaseAnalytics = FirebaseAnalytics.getInstance(context);

        // Creating the library configuration.
        AppMetricaConfig config = AppMetricaConfig.newConfigBuilder("YOUR_APPMETRICA_API_KEY").build();
        // Initializing the AppMetrica SDK.
        AppMetrica.activate(context, config);
        AppMetrica.enableActivityAutoTracking(application);

        Activity appContext = context;

        // Disk reads and writes are allowed while the backend initializes; restoring the policy
        // captured before both relaxations undoes them together, even when the backend throws.
        StrictMode.ThreadPolicy oldPolicy = StrictMode.allowThreadDiskReads();
        StrictMode.allowThreadDiskWrites();
        try {
            backend.initialize(application);
            backend.setActivity(context);
        } catch (Exception e) {
            // the app keeps running without a billing backend
        }
        StrictMode.setThreadPolicy(oldPolicy);

        String errorMessage = null;
        if (isNotVendingInstalled(appContext)) {
            errorMessage = getString3(R.string.play_store_missing);
        }

        if (errorMessage != null) {
            showExitDialog(appContext, errorMessage);
            return;
        }

        scheduleExitCheck(context);
        PremiumStore.loadPrefs(context);
    }
}
