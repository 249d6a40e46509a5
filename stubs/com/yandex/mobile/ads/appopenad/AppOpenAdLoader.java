// Stand-in for the Yandex Mobile Ads SDK app open ad loader (com.yandex.mobile.ads.appopenad.AppOpenAdLoader).
// It fetches nothing over the network: loadAd hands the listener an AppOpenAd built from the request,
// on the main looper.
package com.yandex.mobile.ads.appopenad;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.yandex.mobile.ads.common.AdRequestConfiguration;

public class AppOpenAdLoader {

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private AppOpenAdLoadListener loadListener;

    public AppOpenAdLoader(Context context) {
        // Nothing is fetched, so the context is not needed.
    }

    public void setAdLoadListener(AppOpenAdLoadListener listener) {
        this.loadListener = listener;
    }

    public void loadAd(final AdRequestConfiguration configuration) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                AppOpenAdLoadListener listener = loadListener;
                if (listener != null) {
                    // Any ad unit id yields an ad here; the SDK reports a load error for an
                    // invalid one.
                    listener.onAdLoaded(new AppOpenAd(configuration));
                }
            }
        });
    }
}
