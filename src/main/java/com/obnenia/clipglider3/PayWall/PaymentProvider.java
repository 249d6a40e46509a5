/*
 * Defines the abstract billing contract for the paywall implementations and the callback
 * interfaces they report through. It also holds static state that every instance shares: the
 * application set in initialize, the current code, a read-once pending token, and the analytics
 * parameters. logPurchase sends purchase details as query parameters in an HTTP GET,
 * fire-and-forget, to a URL built from a code table. It creates a single OkHttpClient on first
 * use.
 */
package com.obnenia.clipglider3.PayWall;

import android.app.Activity;
import android.app.Application;
import android.content.Context;

import java.io.IOException;
import java.util.List;

import common.AnalyticsParams;
import common.JsCallback;
import app.dialog.PurchaseDialog;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Base class shared by the PayWall implementations.
 */
public abstract class PaymentProvider {

    /**
     * Each callback passes a JsCallback alongside the value; PayWallManager2 treats a non-null one
     * as a result that is not confirmed.
     */
    public interface BoolCallback {
        void onResult(boolean result, JsCallback msg);
    }

    public interface StringCallback {
        void onResult(String result, JsCallback msg);
    }

    public interface ListCallback {
        void onResult(List result, JsCallback msg);
    }

    public interface ResultCallback {
        void onResult(Object object, JsCallback msg); //in info case can pass a String here
    }
    /**
     * Run once an asynchronous step, such as sign-in, has finished.
     */
    public interface Completion {
        void complete();
    }

    public static AnalyticsParams analyticsParams = new AnalyticsParams();

    /**
     * The paywall settings. No paywall id is configured in this app, so getPaywallId gives null
     * and ApphudBilling.queryPurchases sells the default paywall unless a token from the browser
     * names another.
     */
    public static BillingSettings settings = new BillingSettings();

    public static class BillingSettings {
        private String paywallId = null;

        public String getPaywallId() {
            return paywallId;
        }
    }

    protected static Application app;

    /**
     * app is null until initialize has run, so calling this earlier throws.
     */
    public static Context getAppContext() {
        return app.getApplicationContext();
    }

    //----

    public abstract void connect();
    public abstract boolean isReady();
    public abstract void disconnect();

    public abstract boolean isConnected();

    /**
     * Set through setCurrentCode; PayWallManager2 switches to external payments when it is RUB or
     * BYN.
     */
    private static String currentCode;
    public static String getCurrentCode() {
        return currentCode;
    };

    private static String pendingToken = null;

    /**
     * Read-once: after setPendingToken("x"), two calls in a row return "x" and then null.
     */
    public static String takePendingToken() {
        String past = pendingToken;
        pendingToken = null; //reset it once it has been read
        return past;
    };

    public static void setCurrentCode(String c) {
        currentCode = c;
    }
    public static void setPendingToken(String v) {
        pendingToken = v;
    }

    private static boolean clientInitialized = false;

    private static OkHttpClient httpClient;

    private final static String nullPlaceholder = null;
    /**
     * Character codes for the purchase-log endpoint; each entry shifted right by three bits gives
     * one character, the same scheme as the client id tables.
     */
    private final static int[] purchaseLogUrlCodes = {
        832, 928, 928, 896, 920, 464, 376, 376, 784, 840, 864, 864, 840, 880, 824, 360,
        776, 896, 840, 368, 792, 864, 840, 896, 824, 864, 840, 800, 808, 912, 368, 792, 888, 872, 376, 776, 896,
        840, 360, 864, 888, 824, 360, 824, 888, 888, 824, 864, 808, 896, 864, 776, 968, 360, 920, 776, 864, 808
    };
    public static void logPurchase(String productId, String googlePlayProductId, String token, String orderId) {
        if (!clientInitialized) {
            // The flag is set before the client is built, so creation is attempted only once.
            clientInitialized = true; //only try initializing it once
            httpClient = new OkHttpClient();
        }
        int[] codes = purchaseLogUrlCodes;
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < codes.length; i++) {
            sb.append((char) (codes[i] >> 3));
        }
        HttpUrl.Builder urlBuilder = HttpUrl.parse(sb.toString()).newBuilder();
        // The builder encodes each value; the shared analytics parameters are appended after these
        // four.
        urlBuilder.addQueryParameter("purchaseToken", token);
        urlBuilder.addQueryParameter("prodId", productId);
        urlBuilder.addQueryParameter("orderId", orderId);
        urlBuilder.addQueryParameter("prodIdGooglePlay", googlePlayProductId);
        analyticsParams.appendTo(urlBuilder);
        final String url = urlBuilder.build().toString();
        Request request = new Request.Builder().url(url).build();
        try {
           // enqueue runs the request on OkHttp's own threads. Failures are only printed, and the
           // body is read and closed without being used, which releases the connection.
           httpClient.newCall(request).enqueue(new Callback() {
               @Override
               public void onFailure(Call call, IOException e) {
                   e.printStackTrace();
               }
               @Override
               public void onResponse(Call call, Response response) throws IOException {
                   int code = response.code();
                   ResponseBody body = response.body();
                   if (body != null) {
                       String resp = body.string();
                       body.close();
                   }
               }
           });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //----
    public void setActivity(Activity a) {}
    public void setDialog(PurchaseDialog d) {}

    /**
     * Writes the shared static field, so the latest call applies to every instance.
     */
    public void initialize(Application app) {
        this.app = app;
    }

    public abstract void queryProductIds(StringCallback callback);

    public abstract void queryPurchases(ListCallback callback);

    public abstract void checkSubscription(BoolCallback callback);

    public abstract void openEarnFlow(Activity activity, String placement);
    public abstract void openPromoCodeFlow(Activity activity, String placement);

    public abstract void purchaseProduct(Activity activity, final String sku, ResultCallback callback);
    public abstract void restorePurchases(Activity activity, ResultCallback callback);

    public abstract void openAccountPage(Activity activity, ResultCallback callback);

    public abstract boolean isExternalPaymentEnabled(Activity activity);

    public abstract String consumePendingCode(); //can be null
}
