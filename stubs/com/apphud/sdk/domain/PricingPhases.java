// Stand-in for the pricing phases of an Apphud SDK subscription offer: the phases in order.
package com.apphud.sdk.domain;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PricingPhases {

    private final List<PricingPhase> pricingPhaseList;

    public PricingPhases(List<PricingPhase> pricingPhaseList) {
        this.pricingPhaseList = pricingPhaseList == null
                ? Collections.<PricingPhase>emptyList()
                : Collections.unmodifiableList(new ArrayList<PricingPhase>(pricingPhaseList));
    }

    public List<PricingPhase> getPricingPhaseList() {
        return pricingPhaseList;
    }
}
