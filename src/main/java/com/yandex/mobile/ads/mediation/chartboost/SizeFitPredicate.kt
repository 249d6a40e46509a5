/*
 * Accepts a banner size only if both width and height are no larger than the screen's, so 320x50
 * fits a 360x640 screen but 728x90 does not.
 */
package com.yandex.mobile.ads.mediation.chartboost

internal class SizeFitPredicate(
    private val screenSize: BannerSize,
) : (BannerSize) -> Boolean {
    override fun invoke(size: BannerSize) = size.width <= screenSize.width && size.height <= screenSize.height
}
