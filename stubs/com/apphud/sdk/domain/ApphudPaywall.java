// Stand-in for the Apphud SDK paywall (com.apphud.sdk.domain.ApphudPaywall): an identifier, a
// default flag and its products. Public so a test can build one.
package com.apphud.sdk.domain;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ApphudPaywall {

    private final String identifier;
    private final boolean isDefault;
    private final List<ApphudProduct> products;

    public ApphudPaywall(String identifier, boolean isDefault, List<ApphudProduct> products) {
        this.identifier = identifier;
        this.isDefault = isDefault;
        this.products = products == null
                ? Collections.<ApphudProduct>emptyList()
                : Collections.unmodifiableList(new ArrayList<ApphudProduct>(products));
    }

    public String getIdentifier() {
        return identifier;
    }

    public boolean getDefault() {
        return isDefault;
    }

    public List<ApphudProduct> getProducts() {
        return products;
    }
}
