/*
 * Supplies a lambda that builds an AdAnalyzerService from AdQualityComponentsFactory.create() and
 * a second dependency.
 */
package com.yandex.mobile.ads.quality

import b8.z0_2

@Suppress("nothing_to_inline")
private inline fun VerifierServiceFactory(): () -> AdAnalyzerService = {
    AdAnalyzerService(
        AdQualityComponentsFactory.create(), z0_2.b()
    )
}
