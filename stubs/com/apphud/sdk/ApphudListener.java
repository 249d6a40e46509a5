// Stand-in for the Apphud SDK event listener (com.apphud.sdk.ApphudListener). The stand-in SDK
// calls userDidLoad, apphudFetchProductDetails and paywallsDidFullyLoad after start; the other
// events need a store and are never raised by it.
package com.apphud.sdk;

import com.android.billingclient.api.Purchase;
import com.apphud.sdk.domain.ApphudPaywall;
import com.apphud.sdk.domain.ApphudProduct;
import com.apphud.sdk.domain.ApphudUser;

import java.util.List;

public interface ApphudListener {
    void userDidLoad(ApphudUser user);

    void apphudDidChangeUserID(String userId);

    void apphudDidReceivePurchase(Purchase purchase);

    void apphudSubscriptionsUpdated(List<?> subscriptions);

    void apphudNonRenewingPurchasesUpdated(List<?> purchases);

    void apphudFetchProductDetails(List<ApphudProduct> products);

    void paywallsDidFullyLoad(List<ApphudPaywall> paywalls);

    void placementsDidFullyLoad(List<?> placements);
}
