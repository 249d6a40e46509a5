/*
 * Each invocation wraps the initializer read from the holder's initializerLazy value in a new
 * ChartboostInitController.
 */
package com.yandex.mobile.ads.mediation.chartboost

private class BannerInitControllerFactory(
    private val lazyHolder: BannerComponents,
) : () -> ChartboostInitController {
    override fun invoke() = ChartboostInitController(lazyHolder.initializerLazy.value)
}
