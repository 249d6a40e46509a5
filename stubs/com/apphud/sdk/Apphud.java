// Stand-in for the Apphud subscription SDK (com.apphud.sdk.Apphud), which is not served here.
// It talks to no store and no server and answers UNPAID: no active subscription, no
// non-renewing purchase, no paywalls, and every purchase fails. Only a test's own call
// (setPaywallsForTest, setActiveSubscriptionForTest) may give it paywalls or a paid state.
package com.apphud.sdk;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.apphud.sdk.domain.ApphudPaywall;
import com.apphud.sdk.domain.ApphudProduct;
import com.apphud.sdk.domain.ApphudUser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.functions.Function3;

public final class Apphud {

    public static final Apphud INSTANCE = new Apphud();

    private final String userId = UUID.randomUUID().toString();
    private volatile List<ApphudPaywall> paywalls = Collections.emptyList();
    private volatile boolean activeSubscription = false;
    private volatile boolean started = false;
    private volatile ApphudListener listener;

    private Apphud() {
    }

    /**
     * Test-only: gives the stand-in the paywalls a store would have delivered. Nothing in the app
     * may call this. When the SDK is started, the listener hears of them as after a load.
     */
    public static void setPaywallsForTest(List<ApphudPaywall> paywalls) {
        INSTANCE.paywalls = paywalls == null
                ? Collections.<ApphudPaywall>emptyList()
                : Collections.unmodifiableList(new ArrayList<ApphudPaywall>(paywalls));
        if (INSTANCE.started) {
            INSTANCE.postLoad(null);
        }
    }

    /**
     * Test-only: sets whether the user has an active subscription. Nothing in the app may call
     * this.
     */
    public static void setActiveSubscriptionForTest(boolean active) {
        INSTANCE.activeSubscription = active;
    }

    /**
     * The key and the flag are not used: there is no server. The load that follows is posted
     * to the main looper, so a listener set right after start still hears of it.
     */
    public void start(Context context, String apiKey, boolean flag, Function1<ApphudUser, Unit> callback) {
        // Apphud's start registers the user with its servers; here it only marks the SDK started
        // and replays the paywalls a test set.
        started = true;
        postLoad(callback);
    }

    public void setListener(ApphudListener listener) {
        this.listener = listener;
    }

    /**
     * An id made for this process.
     */
    public String userId() {
        return userId;
    }

    public boolean hasActiveSubscription() {
        // Always false unless a test set it; Apphud answers from the subscriptions its server
        // reported.
        return activeSubscription;
    }

    /**
     * The stand-in records no purchase, so the list is always empty.
     */
    public List<?> nonRenewingPurchases() {
        return Collections.emptyList();
    }

    public List<ApphudPaywall> rawPaywalls() {
        return paywalls;
    }

    /**
     * Nothing can be bought through the stand-in: the callback gets no purchase and an error.
     * The three nullable arguments are not used.
     */
    public void purchase(Activity activity, final ApphudProduct product, String offerToken, String oldToken,
                         Integer replacementMode, boolean consumable,
                         final Function1<ApphudPurchaseResult, Unit> callback) {
        final String what = product == null ? "no product" : "product " + product.productId();
        // Apphud's purchase opens the Google Play billing flow; here an error is posted to the
        // main looper, so the callback never runs inside this call.
        mainHandler().post(new Runnable() {
            @Override
            public void run() {
                ApphudError error = new ApphudError("purchase of " + what + " not available: billing stand-in",
                        null, null);
                callback.invoke(new ApphudPurchaseResult(null, error));
            }
        });
    }

    /**
     * There is nothing to restore: both lists are empty and there is no error.
     */
    public void restorePurchases(final Function3<List<?>, List<?>, ApphudError, Unit> callback) {
        mainHandler().post(new Runnable() {
            @Override
            public void run() {
                callback.invoke(Collections.emptyList(), Collections.emptyList(), null);
            }
        });
    }

    /**
     * Paywall views are not reported anywhere by the stand-in.
     */
    public void paywallShown(ApphudPaywall paywall) {
    }

    public void paywallClosed(ApphudPaywall paywall) {
    }

    /**
     * Calls back with the current paywalls on the main looper; there is nothing to wait for.
     */
    public void paywallsDidLoadCallback(double maxTimeout,
                                        final Function2<List<ApphudPaywall>, ApphudError, Unit> callback) {
        // maxTimeout is ignored; Apphud's version waits up to that long for paywalls still
        // loading.
        mainHandler().post(new Runnable() {
            @Override
            public void run() {
                callback.invoke(paywalls, null);
            }
        });
    }

    private void postLoad(final Function1<ApphudUser, Unit> callback) {
        mainHandler().post(new Runnable() {
            @Override
            public void run() {
                ApphudUser user = new ApphudUser();
                List<ApphudPaywall> current = paywalls;
                List<ApphudProduct> products = new ArrayList<ApphudProduct>();
                for (ApphudPaywall paywall : current) {
                    products.addAll(paywall.getProducts());
                }
                ApphudListener l = listener;
                if (l != null) {
                    l.userDidLoad(user);
                    l.apphudFetchProductDetails(products);
                    l.paywallsDidFullyLoad(current);
                }
                if (callback != null) {
                    callback.invoke(user);
                }
            }
        });
    }

    private static Handler mainHandler() {
        return new Handler(Looper.getMainLooper());
    }
}
