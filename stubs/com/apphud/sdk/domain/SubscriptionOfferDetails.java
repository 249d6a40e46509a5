// Stand-in for a subscription offer of an Apphud SDK product (an element of
// ApphudProduct.subscriptionOfferDetails()): it holds the offer's pricing phases.
package com.apphud.sdk.domain;

public class SubscriptionOfferDetails {

    private final PricingPhases pricingPhases;

    public SubscriptionOfferDetails(PricingPhases pricingPhases) {
        this.pricingPhases = pricingPhases;
    }

    public PricingPhases getPricingPhases() {
        return pricingPhases;
    }
}
