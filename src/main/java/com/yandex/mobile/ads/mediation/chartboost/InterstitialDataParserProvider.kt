/*
 * Supplies a lambda that builds a new ChartboostDataParser on each invocation.
 */
package com.yandex.mobile.ads.mediation.chartboost

@Suppress("nothing_to_inline")
private inline fun InterstitialDataParserProvider(): () -> ChartboostDataParser = {
    ChartboostDataParser()
}
