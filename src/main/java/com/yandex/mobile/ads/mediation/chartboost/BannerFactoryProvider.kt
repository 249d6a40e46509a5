/*
 * Supplies a lambda that builds a new ChartboostBannerFactory on each invocation.
 */
package com.yandex.mobile.ads.mediation.chartboost

@Suppress("nothing_to_inline")
private inline fun BannerFactoryProvider(): () -> ChartboostBannerFactory = {
    ChartboostBannerFactory()
}
