/*
 * Supplies a lambda that builds a new ChartboostInterstitialFactory on each invocation.
 */
package com.yandex.mobile.ads.mediation.chartboost

@Suppress("nothing_to_inline")
private inline fun InterstitialFactoryProvider(): () -> ChartboostInterstitialFactory = {
    ChartboostInterstitialFactory()
}
