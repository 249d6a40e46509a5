/*
 * Returns a deferred action that signals onRewardedAdLoaded on the receiver's callback.
 */
package com.yandex.mobile.ads.mediation.chartboost

@Suppress("FunctionName")
fun RewardedLoadedCallback(receiver: ChartboostRewardedListener): () -> Unit = {
    receiver.callback.onRewardedAdLoaded()
}
