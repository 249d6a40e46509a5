// Stand-in for the Yandex Mobile Ads SDK app open ad load callback
// (com.yandex.mobile.ads.appopenad.AppOpenAdLoadListener).
package com.yandex.mobile.ads.appopenad;

import com.yandex.mobile.ads.common.AdRequestError;

public interface AppOpenAdLoadListener {
    void onAdLoaded(AppOpenAd ad);

    void onAdFailedToLoad(AdRequestError error);
}
