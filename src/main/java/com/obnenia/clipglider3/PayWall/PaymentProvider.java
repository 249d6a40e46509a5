package com.obnenia.clipglider3.PayWall;

import android.app.Activity;
import android.app.Application;
import android.content.Context;

import java.io.IOException;
import java.util.List;

import common.AnalyticsParams;
import common.JsCallback;
import app.dialog.PurchaseDialog;

import s8.b0_2;
import s8.c0_2;
import s8.u_2;
import s8.x_2;
import s8.z_2;

/**
 * Base class shared by the PayWall implementations.
 */
public abstract class PaymentProvider {

    public interface BoolCallback {
        void onResult(boolean b, JsCallback msg);
    }

    public interface StringCallback {
        void onResult(String b, JsCallback msg);
    }

    public interface ListCallback {
        void onResult(List b, JsCallback msg);
    }

    public interface ResultCallback {
        void onResult(Object object, JsCallback msg); //in info case can pass a String here
    }
    public interface Completion {
        void complete();
    }

    public static AnalyticsParams analyticsLogger = new AnalyticsParams();

    /**
     * Static, and set by initialize. getAppContext fails until initialize has run.
     */
    protected static Application app;

    public static Context getAppContext() {
        return app.getApplicationContext();
    }

    //----

    public abstract void connect();
    public abstract boolean isReady();
    public abstract void disconnect();

    public abstract boolean isConnected();

    private static String currentCode;
    public static String getCurrentCode() {
        return currentCode;
    };

    /**
     * Read-once value: takePendingToken returns it and clears it.
     */
    private static String pendingToken = null;

    /**
     * A second call returns null until setPendingToken is called again.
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

    /**
     * httpClient is created on the first logPurchase call and reused after that.
     */
    private static boolean clientInitialized = false;

    private static x_2 httpClient;

    private final static String nullPlaceholder = null;
    /**
     * Decoded in logPurchase the same way as the client ids: each entry >> 3 is one character.
     */
    private final static int[] purchaseLogUrlCodes = {
        832, 928, 928, 896, 920, 464, 376, 376, 784, 840, 864, 864, 840, 880, 824, 360,
        776, 896, 840, 368, 792, 864, 840, 896, 824, 864, 840, 800, 808, 912, 368, 792, 888, 872, 376, 776, 896,
        840, 360, 864, 888, 824, 360, 824, 888, 888, 824, 864, 808, 896, 864, 776, 968, 360, 920, 776, 864, 808
    };
    /**
     * Builds the URL with the purchase fields plus the analytics parameters and sends it. Failures
     * are only printed. The response body is read and closed, and the status and content are not
     * used.
     */
    public static void logPurchase(String productId, String googlePlayProductId, String token, String orderId) {
        if (!clientInitialized) {
            clientInitialized = true; //only try initializing it once
            httpClient = new x_2();
        }
        int[] codes = purchaseLogUrlCodes;
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < codes.length; i++) {
            sb.append((char) (codes[i] >> 3));
        }
        u_2.a_2 urlBuilder = u_2.l(sb.toString()).j();
        urlBuilder.a("purchaseToken", token);
        urlBuilder.a("prodId", productId);
        urlBuilder.a("orderId", orderId);
        urlBuilder.a("prodIdGooglePlay", googlePlayProductId);
        analyticsLogger.appendTo(urlBuilder);
        final String url = urlBuilder.b().toString();
        z_2 request = new z_2.a_2().j(url).b();
        try {
           httpClient.a(request).c(new s8.f_2() {
               @Override
               public void onFailure(s8.e_2 call, IOException e) {
                   e.printStackTrace();
               }
               @Override
               public void onResponse(s8.e_2 call, b0_2 response) throws IOException {
                   int code = response.q();
                   c0_2 body = response.m();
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
