// Stand-in for the Yandex Mobile Ads SDK entry point (com.yandex.mobile.ads.common.MobileAds).
// The real SDK is not served here. This one only reports that initialisation is complete, on the
// main looper; it contacts no server.
package com.yandex.mobile.ads.common;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public final class MobileAds {

    private MobileAds() {
    }

    public static void initialize(Context context, final InitializationListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onInitializationCompleted();
            }
        });
    }
}
