// Stand-in for the Yandex Mobile Ads SDK ad request (com.yandex.mobile.ads.common.AdRequestConfiguration).
// It holds the ad unit id and the context tags of a request; no request is ever sent anywhere.
package com.yandex.mobile.ads.common;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class AdRequestConfiguration {

    private final String adUnitId;
    private final List<String> contextTags;

    private AdRequestConfiguration(Builder builder) {
        this.adUnitId = builder.adUnitId;
        this.contextTags = builder.contextTags;
    }

    public static final class Builder {
        private final String adUnitId;
        private List<String> contextTags = Collections.emptyList();

        public Builder(String adUnitId) {
            this.adUnitId = adUnitId;
        }

        public Builder setContextTags(List<String> contextTags) {
            this.contextTags = contextTags == null
                    ? Collections.<String>emptyList()
                    : Collections.unmodifiableList(new ArrayList<String>(contextTags));
            return this;
        }

        public AdRequestConfiguration build() {
            return new AdRequestConfiguration(this);
        }
    }
}
