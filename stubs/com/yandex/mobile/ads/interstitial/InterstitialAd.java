// Stand-in for a loaded Yandex Mobile Ads interstitial ad (com.yandex.mobile.ads.interstitial.InterstitialAd).
// show(Activity) reports the ad as shown and counted on the main looper; it draws nothing and
// leaves dismissal to the app. With no activity to show over, it reports a failed show.
package com.yandex.mobile.ads.interstitial;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.yandex.mobile.ads.common.AdError;
import com.yandex.mobile.ads.common.AdRequestConfiguration;
import com.yandex.mobile.ads.common.ImpressionData;

public class InterstitialAd {

    private final AdRequestConfiguration configuration;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private InterstitialAdEventListener eventListener;

    InterstitialAd(AdRequestConfiguration configuration) {
        this.configuration = configuration;
    }

    public void setAdEventListener(InterstitialAdEventListener listener) {
        this.eventListener = listener;
    }

    public void show(final Activity activity) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                InterstitialAdEventListener listener = eventListener;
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
