/*
 * Returns a deferred action that signals onInterstitialLoaded on the receiver's callback.
 */
package com.yandex.mobile.ads.mediation.chartboost

fun InterstitialLoadedCallback(receiver: ChartboostInterstitialListener): () -> Unit = {
    receiver.callback.onInterstitialLoaded()
}
