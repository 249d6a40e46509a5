// Stand-in for the Google Play Billing purchase record (com.android.billingclient.api.Purchase),
// which is not served here: order id, purchase token and the bought product ids.
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Purchase {

    private final String orderId;
    private final String purchaseToken;
    private final List<String> skus;

    /**
     * Play Billing builds a Purchase from its JSON and signature; this stub takes the fields
     * directly.
     */
    public Purchase(String orderId, String purchaseToken, List<String> skus) {
        this.orderId = orderId;
        this.purchaseToken = purchaseToken;
        this.skus = skus == null
                ? Collections.<String>emptyList()
                : Collections.unmodifiableList(new ArrayList<String>(skus));
    }

    public String getOrderId() {
        return orderId;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public List<String> getSkus() {
        return skus;
    }
}
