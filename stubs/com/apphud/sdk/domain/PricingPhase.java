// Stand-in for one pricing phase of an Apphud SDK subscription offer
// (com.apphud.sdk.domain.PricingPhase): price in micros, formatted price and ISO 8601 billing
// period (for example "P1M").
package com.apphud.sdk.domain;

public class PricingPhase {

    private final long priceAmountMicros;
    private final String formattedPrice;
    private final String billingPeriod;

    public PricingPhase(long priceAmountMicros, String formattedPrice, String billingPeriod) {
        this.priceAmountMicros = priceAmountMicros;
        this.formattedPrice = formattedPrice;
        this.billingPeriod = billingPeriod;
    }

    public long getPriceAmountMicros() {
        return priceAmountMicros;
    }

    public String getFormattedPrice() {
        return formattedPrice;
    }

    public String getBillingPeriod() {
        return billingPeriod;
    }
}
