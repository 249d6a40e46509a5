/*
 * Returns a deferred action that hands the banner ad to the listener's onAdLoaded.
 */
package com.yandex.mobile.ads.mediation.chartboost

fun AdLoadedAction(listener: ChartboostBannerListener, adInfo: banner.BannerAd): () -> Unit = {
    listener.callback.onAdLoaded(adInfo)
}
