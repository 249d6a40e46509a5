// Stand-in for the Yandex Mobile Ads SDK interstitial ad loader (com.yandex.mobile.ads.interstitial.InterstitialAdLoader).
// It fetches nothing over the network: loadAd hands the listener an InterstitialAd built from the request,
// on the main looper.
package com.yandex.mobile.ads.interstitial;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.yandex.mobile.ads.common.AdRequestConfiguration;

public class InterstitialAdLoader {

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private InterstitialAdLoadListener loadListener;

    public InterstitialAdLoader(Context context) {
        // Nothing is fetched, so the context is not needed.
    }

    public void setAdLoadListener(InterstitialAdLoadListener listener) {
        this.loadListener = listener;
    }

    public void loadAd(final AdRequestConfiguration configuration) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                InterstitialAdLoadListener listener = loadListener;
                if (listener != null) {
                    // Any ad unit id yields an ad here; the SDK reports a load error for an
                    // invalid one.
                    listener.onAdLoaded(new InterstitialAd(configuration));
                }
            }
        });
    }
}
