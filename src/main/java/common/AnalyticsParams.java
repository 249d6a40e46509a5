/*
 * Keeps utm_* query parameters in the order they were read, behind the instance's lock.
 * restoreState and isReferral fill the map from a saved query or a link, keeping only
 * utm_-prefixed names with non-empty values. appendTo and toString read the map back out for
 * billing URLs and for storage. Every public method is synchronized on the instance, so a referral
 * that arrives during an append cannot leave a half-replaced set.
 */
package common;

import android.net.Uri;

import java.util.LinkedHashMap;
import java.util.Map;

import okhttp3.HttpUrl;

/**
 * Affiliate tracking state: the utm_* parameters of the link that brought the user (a referral
 * deep link or the install referrer). It is restored from and saved to preferences as a query
 * string (restoreState / toString) and its parameters are appended to the billing URLs.
 */
public class AnalyticsParams {

    private static final String TRACKING_PREFIX = "utm_";

    /**
     * LinkedHashMap keeps the first-seen order, so appended and saved parameters come out in the
     * order they were read.
     */
    private final Map<String, String> params = new LinkedHashMap<>();

    /**
     * Replaces the state with a saved one. An empty or null state clears it.
     */
    public synchronized void restoreState(String state) {
        params.clear();
        if (state == null || state.isEmpty()) {
            return;
        }
        // The saved string is set as an already-encoded query, so what toString wrote decodes back
        // unchanged; for example, "utm_source=a%20b" restores utm_source as "a b".
        putTrackingParams(new Uri.Builder().encodedQuery(state).build(), params);
    }

    /**
     * A link is a referral when it carries at least one non-empty utm_* parameter. Its parameters
     * then replace the state (the last referral wins); any other link leaves the state as it is.
     */
    public synchronized boolean isReferral(Uri link) {
        // An opaque URI such as mailto: has no query to read, and getQueryParameterNames throws on
        // one.
        if (link == null || link.isOpaque()) {
            return false;
        }
        Map<String, String> found = new LinkedHashMap<>();
        putTrackingParams(link, found);
        // A link without usable utm_ values returns before the clear, so the earlier referral
        // stays.
        if (found.isEmpty()) {
            return false;
        }
        params.clear();
        params.putAll(found);
        return true;
    }

    public synchronized void appendTo(HttpUrl.Builder urlBuilder) {
        for (Map.Entry<String, String> entry : params.entrySet()) {
            // addQueryParameter encodes the decoded map values and keeps any existing parameter of
            // the same name, so a URL that already has utm_source gets a second one.
            urlBuilder.addQueryParameter(entry.getKey(), entry.getValue());
        }
    }

    /**
     * The state as an encoded query string, e.g. "utm_source=blog&utm_campaign=spring"; empty
     * when there is none.
     */
    @Override
    public synchronized String toString() {
        Uri.Builder builder = new Uri.Builder();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            builder.appendQueryParameter(entry.getKey(), entry.getValue());
        }
        // With no parameters the built Uri has no query, so getEncodedQuery gives null, which is
        // turned into "" so that storage never holds null.
        String query = builder.build().getEncodedQuery();
        return query == null ? "" : query;
    }

    private static void putTrackingParams(Uri uri, Map<String, String> into) {
        for (String name : uri.getQueryParameterNames()) {
            if (!name.startsWith(TRACKING_PREFIX)) {
                continue;
            }
            // For a repeated name this gives the first value, decoded; for example,
            // "?utm_source=a&utm_source=b" gives "a".
            String value = uri.getQueryParameter(name);
            if (value != null && !value.isEmpty()) {
                into.put(name, value);
            }
        }
    }
}
