package com.yandex.mobile.ads.quality;

import com.mibefen.sdk.adapter.AdQualityAdapterManager;

/**
 * Builds the SDK-backed pieces of the ad-quality implementation.
 */
public final class AdQualityComponentsFactory {

    /**
     * Each call builds a new manager and mapper; nothing is cached here. AdFormatMapper's only
     * method is static, so the instance holds no state.
     */
    public static AdQualityComponents create() {
        return new AdQualityComponents(new AdQualityAdapterManager(), new AdFormatMapper());
    }
}
