/*
 * Builds AdapterComponents for an in-app bidding ad from its raw object, bidding info, request
 * data, data kind and adapter class name.
 */
package p.haeg.ads;

import com.mibefen.sdk.engine.adnetworks.inappbidding.InAppBidding;

public interface InAppBiddingFactory {
    AdapterComponents createBiddingAdapter(Object inAppTP, InAppBidding inAppBidding, AdData2 rawData,
                                          AdDataKind adDataKind, String adapterClassName);
}
