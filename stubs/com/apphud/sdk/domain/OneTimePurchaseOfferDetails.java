// Stand-in for the one-time offer of an Apphud SDK in-app product (what
// ApphudProduct.oneTimePurchaseOfferDetails() gives): price in micros and formatted price.
package com.apphud.sdk.domain;

public class OneTimePurchaseOfferDetails {

    private final long priceAmountMicros;
    private final String formattedPrice;

    public OneTimePurchaseOfferDetails(long priceAmountMicros, String formattedPrice) {
        this.priceAmountMicros = priceAmountMicros;
        this.formattedPrice = formattedPrice;
    }

    public long getPriceAmountMicros() {
        return priceAmountMicros;
    }

    public String getFormattedPrice() {
        return formattedPrice;
    }
}
