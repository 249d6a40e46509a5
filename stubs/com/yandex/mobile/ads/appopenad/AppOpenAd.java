// Stand-in for a loaded Yandex Mobile Ads app open ad (com.yandex.mobile.ads.appopenad.AppOpenAd).
// show(Activity) reports the ad as shown and counted on the main looper; it draws nothing and
// leaves dismissal to the app. With no activity to show over, it reports a failed show.
package com.yandex.mobile.ads.appopenad;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.yandex.mobile.ads.common.AdError;
import com.yandex.mobile.ads.common.AdRequestConfiguration;
import com.yandex.mobile.ads.common.ImpressionData;

public class AppOpenAd {

    private final AdRequestConfiguration configuration;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private AppOpenAdEventListener eventListener;

    AppOpenAd(AdRequestConfiguration configuration) {
        this.configuration = configuration;
    }

    public void setAdEventListener(AppOpenAdEventListener listener) {
        this.eventListener = listener;
    }

    public void show(final Activity activity) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                AppOpenAdEventListener listener = eventListener;
                if (listener == null) {
                    return;
                }
                if (activity == null) {
                    listener.onAdFailedToShow(new AdError());
                    return;
                }
                listener.onAdShown();
                // onAdDismissed is never called here, unlike the SDK, which calls it when the user
                // closes the ad.
                listener.onAdImpression(new ImpressionData());
            }
        });
    }
}
