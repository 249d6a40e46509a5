/*
 * Each invocation wraps the initializer read from the InterstitialComponents holder's
 * initializerLazy value in a new ChartboostInitController.
 */
package com.yandex.mobile.ads.mediation.chartboost

private class InterstitialInitControllerFactory(
    private val lazyHolder: InterstitialComponents,
) : () -> ChartboostInitController {
    override fun invoke() = ChartboostInitController(lazyHolder.initializerLazy.value)
}
