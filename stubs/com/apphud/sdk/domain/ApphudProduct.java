// Stand-in for the Apphud SDK product (com.apphud.sdk.domain.ApphudProduct). A subscription
// carries its offers with pricing phases, a one-time product its one-time offer. Public so a test
// can build one.
package com.apphud.sdk.domain;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ApphudProduct {

    private final String productId;
    private final String title;
    private final String priceCurrencyCode;
    private final ApphudProductType type;
    private final List<SubscriptionOfferDetails> subscriptionOfferDetails;
    private final OneTimePurchaseOfferDetails oneTimePurchaseOfferDetails;

    public ApphudProduct(String productId, String title, String priceCurrencyCode, ApphudProductType type,
                         List<SubscriptionOfferDetails> subscriptionOfferDetails,
                         OneTimePurchaseOfferDetails oneTimePurchaseOfferDetails) {
        this.productId = productId;
        this.title = title;
        this.priceCurrencyCode = priceCurrencyCode;
        this.type = type;
        this.subscriptionOfferDetails = subscriptionOfferDetails == null
                ? null
                : Collections.unmodifiableList(new ArrayList<SubscriptionOfferDetails>(subscriptionOfferDetails));
        this.oneTimePurchaseOfferDetails = oneTimePurchaseOfferDetails;
    }

    public String productId() {
        return productId;
    }

    public String title() {
        return title;
    }

    public String priceCurrencyCode() {
        return priceCurrencyCode;
    }

    public ApphudProductType type() {
        return type;
    }

    public List<SubscriptionOfferDetails> subscriptionOfferDetails() {
        return subscriptionOfferDetails;
    }

    public OneTimePurchaseOfferDetails oneTimePurchaseOfferDetails() {
        return oneTimePurchaseOfferDetails;
    }
}
