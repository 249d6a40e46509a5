/*
 * Implements the payment provider on top of the Apphud SDK. It starts the SDK with a key rebuilt
 * from an int table, answers premium checks, starts purchases and restores, and turns the chosen
 * paywall's products into Product objects for the UI. Static flags set by ApphudEventListener
 * record whether products have loaded. A premium check that arrives before then is parked in
 * pendingPremiumCallback until notifyPendingPremium runs. The paywall that queryPurchases picks is
 * kept in currentPaywall so that connect and disconnect can report it to Apphud, and SDK errors
 * reach callers as JsCallback values built by toBillingError.
 */
package com.obnenia.clipglider3.PayWall;

import android.app.Activity;
import android.app.Application;

import com.android.billingclient.api.Purchase;
import com.apphud.sdk.Apphud;
import com.apphud.sdk.ApphudError;
import com.apphud.sdk.ApphudPurchaseResult;
import com.apphud.sdk.client.ApiClient;
import com.apphud.sdk.domain.ApphudPaywall;
import com.apphud.sdk.domain.ApphudProduct;
import com.apphud.sdk.domain.ApphudProductType;
import com.apphud.sdk.domain.PricingPhase;

import kotlin.Unit;

import io.appmetrica.analytics.AppMetrica;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import common.JsCallback;

import app.dialog.Product;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class ApphudBilling extends PaymentProvider {
    /**
     * Static, so it is shared by every instance; queryPurchases sets it and connect clears it.
     */
    static ApphudPaywall currentPaywall = null;
    /**
     * Set to true by ApphudEventListener.apphudFetchProductDetails; until then checkSubscription
     * only parks its callback and isReady reports false.
     */
    static boolean productsLoaded;
    static boolean paywallsFullyLoaded;
    static String TAG = "WebBillingImplApphud";

    /**
     * The field is cleared before the callback runs, so a parked callback fires at most once. This
     * does nothing when no callback is waiting or products have not loaded; it is called both from
     * checkSubscription and from the listener once paywalls load.
     */
    final void notifyPendingPremium() {
        final BoolCallback callback = pendingPremiumCallback;
        if (callback == null || !productsLoaded)
            return;

        pendingPremiumCallback = null;
        boolean result = hasPremiumSubscription();
        callback.onResult(result, null);
    }

    /**
     * An active subscription is enough; only when there is none are non-renewing purchases
     * checked. The error passed on by notifyPendingPremium is always null.
     */
    private boolean hasPremiumSubscription() {

        // checking subscriptions
        Apphud instance = Apphud.INSTANCE;
        boolean apihudResult = instance.hasActiveSubscription();

        // trying to get in-apps purchases
        boolean needTestInApps = !apihudResult;
        if (needTestInApps) {
            // Any non-renewing purchase at all counts as premium, whichever product it was for.
            List purchaseList = instance.nonRenewingPurchases();
            if (purchaseList.size() > 0) {
                apihudResult = true;
            }
        }

        return apihudResult;
    }

    /**
     * Searches paywalls in SDK order and returns the first product with an equal ID, so an ID
     * listed in two paywalls resolves to the earlier one; null when nothing matches.
     */
    private static ApphudProduct findProduct(String _productId) {
        List<ApphudPaywall> paywalls = Apphud.INSTANCE.rawPaywalls();
        for (final ApphudPaywall paywall : paywalls) {
            List<ApphudProduct> list = paywall.getProducts();
            for (final ApphudProduct product : list) {
                if (product.productId().equals(_productId))
                    return product;
            }
        }
        return null;
    }

    /**
     * Returns null as the Kotlin Unit the SDK lambda expects. When a Purchase exists, the caller
     * gets it together with any SDK error and the purchase is then logged. When it is missing and
     * the SDK gave no error, a code 1 error is made up so the caller never sees null data with a
     * null error.
     */
    private Unit handlePurchaseResult(PaymentProvider.ResultCallback callback, String purchasedProductId,
                                      ApphudPurchaseResult purchaseResult) {

        Purchase purchase = purchaseResult.getPurchase();
        if (purchase != null) {
            String token = purchase.getPurchaseToken();
            List<String> skuList = purchase.getSkus();
            // Only the first SKU of the purchase is logged.
            String sku = skuList.get(0);

            JsCallback error = toBillingError(purchaseResult.getError());
            callback.onResult(purchase, error);
            logPurchase(purchasedProductId, sku, token, purchase.getOrderId());
        } else {
            JsCallback error = toBillingError(purchaseResult.getError());
            if (error == null) {
                error = new JsCallback(1, ".purchase() returned null as purchase", "");
            }
            callback.onResult(null, error);
        }
        return null;
    }

    /**
     * The restored subscription and purchase lists are not passed on; the caller gets null data
     * plus the converted error, or null when restore succeeded.
     */
    private Unit handleRestoreResult(PaymentProvider.ResultCallback callback, List subscriptions,
                                     List nonRenewingPurchases, ApphudError error) {
        JsCallback callbackError = toBillingError(error);
        callback.onResult(null, callbackError);
        return null;
    }

    private JsCallback toBillingError(ApphudError error) {
        // A missing error code becomes 111; for example, an error with code 7 keeps 7, and one
        // with a null code is reported as 111.
        return error == null ? null : new JsCallback(error.getErrorCode() == null ? 111 : error.getErrorCode(), error.getMessage(), error.getSecondErrorMessage());
    }

    /**
     * Runs inside initialize before Apphud.start. Only the exact locale string ru_RU switches the
     * API host; ru_KZ or ru keep the default.
     */
    private void configureHost() {
        String deviceLocale = Locale.getDefault().toString();
        if ("ru_RU".equals(deviceLocale)) {
            ApiClient.INSTANCE.setHost("https://apphudapi.ru");
        }
    }

    /**
     * Replaces any earlier callback that is still waiting, so that one never fires. If products
     * are not loaded yet, the listener delivers the result later through notifyPendingPremium.
     */
    @Override
    public void checkSubscription(final BoolCallback callback) {

        pendingPremiumCallback = callback;
        if (!productsLoaded) {
            return;
        }

        notifyPendingPremium();
    }

    /**
     * Holds at most one waiting premium query.
     */
    private BoolCallback pendingPremiumCallback = null;

    @Override
    public void purchaseProduct(Activity context, final String productId, final ResultCallback callback) {
        Activity activity = context;

        final String purchasedProductId = productId;
        final ApphudProduct product = findProduct(productId);

        if (product == null) {
            JsCallback error = new JsCallback(1, "can not find product with id " + productId, null);
            callback.onResult(null, error);
            return;
        }

        // The SDK result comes back asynchronously through handlePurchaseResult, which also logs a
        // completed purchase.
        Apphud.INSTANCE.purchase(activity, product, null, null, null, false,
                purchaseResult -> handlePurchaseResult(callback, purchasedProductId, purchaseResult));
    }

    @Override
    public void restorePurchases(Activity context, final ResultCallback callback) {
        // Only the error from the restore reaches the caller.
        Apphud.INSTANCE.restorePurchases((subscriptions, purchases, error) -> handleRestoreResult(callback, subscriptions, purchases, error));
    }

    // the Apphud API key, every char shifted left by 3 bits
    private static int[] ARRAY_CLIPG = {712, 632, 680, 656, 760, 520, 640, 640, 576, 680, 544, 760, 600, 552, 712};
    /**
     * Holds the same values as ARRAY_CLIPG, so both package branches in initialize build the same
     * key.
     */
    private static int[] ARRAY_DEFAULT = {712, 632, 680, 656, 760, 520, 640, 640, 576, 680, 544, 760, 600, 552, 712};

    /**
     * Order matters: the host is set before Apphud.start, the listener is attached after it, and
     * the user ID is read only once the SDK has started. A package name containing "clipglider"
     * selects ARRAY_CLIPG. Each int is shifted right by 3 bits and cast to one char of the key.
     */
    @Override
    public void initialize(Application application) {
        super.initialize(application);
        configureHost();
        String prodKey;
        int[] arrCode = application.getPackageName().indexOf("clipglider") != -1 ? ARRAY_CLIPG : ARRAY_DEFAULT;
        StringBuffer key = new StringBuffer();
        for (int i = 0; i < arrCode.length; i++) {
            key.append((char) (arrCode[i] >> 3));
        }
        prodKey = key.toString();

        Apphud.INSTANCE.start(application.getApplicationContext(), prodKey, false, null);
        Apphud.INSTANCE.setListener(new ApphudEventListener(this));
        AppMetrica.setUserProfileID(Apphud.INSTANCE.userId());
    }

    @Override
    public boolean isConnected() {
        // Connected means at least one paywall has loaded; a null or empty list gives false.
        Apphud apphud = Apphud.INSTANCE;
        return apphud.rawPaywalls() != null && apphud.rawPaywalls().size() != 0;
    }

    @Override
    public void queryProductIds(StringCallback callback) {
        // Only the first paywall flagged as default is used; its JSON is sent and the method
        // returns. When no paywall is default, the caller gets a code 1 error.
        List<ApphudPaywall> paywalls = Apphud.INSTANCE.rawPaywalls();

        for (final ApphudPaywall paywall : paywalls) {
            if (!paywall.getDefault())
                continue;

            List<ApphudProduct> products = paywall.getProducts();

            JSONObject objPaywall = new JSONObject();
            JSONArray jsonProductsList = new JSONArray();

            for (final ApphudProduct product : products) {
                JSONObject objProduct = new JSONObject();
            }

            // If building the JSON throws, the callback still gets an empty string with a null
            // error.
            String jsonResult = "";
            try {
                objPaywall.put("products", jsonProductsList);
                // The paywall object is indented four spaces per level.
                jsonResult = objPaywall.toString(4);
            } catch (Exception e) {
                // nothing to do
            }

            callback.onResult(jsonResult, null);
            return;
        }
        JsCallback error = new JsCallback(1, "no default paywall found", null);
        callback.onResult(null, error);
    }

    @Override
    public void queryPurchases(final ListCallback callback) {

        // The paywall ID from settings is overridden by a pending token when one is present.
        String requiredId = PaymentProvider.settings.getPaywallId();

        String tokenFromBrowser = takePendingToken();
        if (tokenFromBrowser != null)
            requiredId = tokenFromBrowser;

        // An ID that matches no loaded paywall is dropped, so the default paywall is used instead;
        // for example, a token naming an unknown paywall falls back to the default one.
        if (requiredId != null) {
            boolean foundById = false;
            for (final ApphudPaywall paywall : Apphud.INSTANCE.rawPaywalls()) {
                if (paywall.getIdentifier().equals(requiredId))
                    foundById = true;
            }
            if (!foundById) {
                requiredId = null;
            }
        }

        for (final ApphudPaywall paywall : Apphud.INSTANCE.rawPaywalls()) {
            // force show paywall id, or use default one

            List<Product> productList = new ArrayList();
            // With no required ID the default paywall is taken, otherwise only the paywall whose
            // identifier equals it. Only the first match is processed before the method returns.
            if (!(requiredId == null ? paywall.getDefault() : paywall.getIdentifier().equals(requiredId)))
                continue;

            // it's the one to sell. using it as current
            this.currentPaywall = paywall;

            boolean currencyCodeDetected = false;
            for (final ApphudProduct product : paywall.getProducts()) {
                // skip products without a title
                if (product.title() == null)
                    continue;

                Product prod = new Product();
                // The currency code comes from the first product that has a title, and is set once
                // per call.
                if (!currencyCodeDetected) {
                    currencyCodeDetected = true;
                    String versionCode = product.priceCurrencyCode();
                    PaymentProvider.setCurrentCode(versionCode);
                }

                prod.title = product.title();
                // Removes one trailing space-and-parenthesized suffix, so "Premium Year (Clip
                // App)" becomes "Premium Year"; a title without such an ending is unchanged.
                prod.title = Pattern.compile("(?> \\(.+?\\))$", Pattern.CASE_INSENSITIVE).matcher(prod.title).replaceAll("");
                prod.sku = product.productId();
                // Stays 0 for one-time products and for billing periods not listed below.
                prod.periodDays = 0;

                if (product.type() == ApphudProductType.valueOf("SUBS")) {
                    // Price, formatted price and period all come from the first pricing phase of
                    // the first offer.
                    Long priceMicro = ((PricingPhase)product.subscriptionOfferDetails().get(0).getPricingPhases().getPricingPhaseList().get(0)).getPriceAmountMicros();
                    prod.priceMicros = priceMicro;
                    prod.price = ((PricingPhase)product.subscriptionOfferDetails().get(0).getPricingPhases().getPricingPhaseList().get(0)).getFormattedPrice();
                    String BILLING_PERIOD_WEEK = "P1W";
                    String BILLING_PERIOD_YEAR = "P1Y";
                    String BILLING_PERIOD_MONTH = "P1M";
                    String BILLING_PERIOD_3MONTHS = "P3M";
                    String BILLING_PERIOD_6MONTH = "P6M";
                    String billingPeriod = ((PricingPhase) product.subscriptionOfferDetails().get(0).getPricingPhases().getPricingPhaseList().get(0)).getBillingPeriod();
                    // The ISO period string maps to days: P1M gives 30, P3M gives 90, P6M gives
                    // 180, while something like P2W falls through to 0.
                    prod.periodDays = billingPeriod.equals(BILLING_PERIOD_WEEK) ? 7
                            : billingPeriod.equals(BILLING_PERIOD_YEAR) ? 365
                            : billingPeriod.equals(BILLING_PERIOD_MONTH) ? 30
                            : billingPeriod.equals(BILLING_PERIOD_3MONTHS) ? 30*3
                            : billingPeriod.equals(BILLING_PERIOD_6MONTH) ? 30*6
                            : 0;
                } else {
                    Long priceMicro = product.oneTimePurchaseOfferDetails().getPriceAmountMicros();
                    prod.priceMicros = priceMicro;
                    prod.price = product.oneTimePurchaseOfferDetails().getFormattedPrice();
                }

                productList.add(prod);
            }

            // The callback may be null; ApphudEventListener calls this with null just to pick the
            // paywall and set the currency.
            if (callback != null) {
                callback.onResult(productList, null);
            }
            return;
        }
        // When no paywall matched, currentPaywall keeps whatever value it had before.
        if (callback != null) {
            JsCallback dummyError = new JsCallback(1, "no default paywall found", null);
            callback.onResult(null, dummyError);
        }
    }

    @Override
    public boolean isReady() {
        return productsLoaded;
    }

    @Override
    public void connect() {
        // Reports the remembered paywall to Apphud as closed and then forgets it, so a second call
        // does nothing until queryPurchases picks a paywall again.
        if (currentPaywall != null) {
            Apphud.INSTANCE.paywallClosed(currentPaywall);
        }
        currentPaywall = null;
    }

    @Override
    public void disconnect() {
        // Reports the remembered paywall as shown but keeps it, so repeated calls report it again.
        if (currentPaywall != null) {
            Apphud.INSTANCE.paywallShown(currentPaywall);
        }
    }
}
