// Stand-in for the Apphud SDK purchase result (com.apphud.sdk.ApphudPurchaseResult): the Play
// purchase, if any, and the error, if any.
package com.apphud.sdk;

import com.android.billingclient.api.Purchase;

public class ApphudPurchaseResult {

    private final Purchase purchase;
    private final ApphudError error;

    public ApphudPurchaseResult(Purchase purchase, ApphudError error) {
        this.purchase = purchase;
        this.error = error;
    }

    public Purchase getPurchase() {
        return purchase;
    }

    public ApphudError getError() {
        return error;
    }
}
