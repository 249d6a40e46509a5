/*
 * Relays Apphud SDK events to one ApphudBilling instance. Only the product-details event acts: it
 * marks products as loaded and asks Apphud for a paywalls-loaded callback, passing 10.0. That
 * callback then selects the paywall through queryPurchases and delivers any parked premium check.
 */
package com.obnenia.clipglider3.PayWall;

import com.android.billingclient.api.Purchase;
import com.apphud.sdk.Apphud;
import com.apphud.sdk.ApphudError;
import com.apphud.sdk.ApphudListener;
import com.apphud.sdk.domain.ApphudUser;

import kotlin.Unit;

import java.util.List;

class ApphudEventListener implements ApphudListener {

    final ApphudBilling billing;
    ApphudEventListener(ApphudBilling billing_) {
        billing = billing_;
    }

    public void userDidLoad(ApphudUser apphudUser) {
        String user = billing.TAG;
    }

    public void apphudDidChangeUserID(String userId) { }

    public void apphudDidReceivePurchase(Purchase purchase){
    }

    public void apphudSubscriptionsUpdated(List list){
    }

    public void apphudNonRenewingPurchasesUpdated(List list){
    }

    /**
     * The loaded list and error are ignored; queryPurchases with null only selects the paywall and
     * sets the currency, and notifyPendingPremium then answers any waiting premium check.
     */
    private Unit onPaywallsLoaded(List __, ApphudError e) {
        String TAG = billing.TAG;
        billing.queryPurchases(null);
        billing.notifyPendingPremium();
        return null;
    }

    public void apphudFetchProductDetails(List list) {
        String TAG = billing.TAG;
        String TAG2 = billing.TAG;
        // The flags are static fields of ApphudBilling, set before waiting for paywalls, so
        // isReady and checkSubscription treat products as loaded even while that wait is still
        // pending.
        billing.paywallsFullyLoaded = true;
        billing.productsLoaded = true;

        Apphud.INSTANCE.paywallsDidLoadCallback(10.0, (paywalls, error) -> onPaywallsLoaded(paywalls, error));
    }

    public void paywallsDidFullyLoad(List paywalls){
        String TAG = billing.TAG;
    }

    public void placementsDidFullyLoad(List placements){
    }
}
