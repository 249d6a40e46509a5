/*
 * Supplies a lambda that builds a new ChartboostRewardedFactory on each invocation.
 */
package com.yandex.mobile.ads.mediation.chartboost

@Suppress("nothing_to_inline")
private inline fun RewardedFactoryProvider(): () -> ChartboostRewardedFactory = {
    ChartboostRewardedFactory()
}
