/*
 * Supplies a lambda that builds a new AdQualityComponentsFactory on each invocation.
 */
package com.yandex.mobile.ads.quality

@Suppress("nothing_to_inline")
private inline fun MibeFenSdkFactory(): () -> AdQualityComponentsFactory = {
    AdQualityComponentsFactory()
}
