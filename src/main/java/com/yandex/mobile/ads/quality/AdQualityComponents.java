package com.yandex.mobile.ads.quality;

import com.mibefen.sdk.adapter.AdQualityAdapterManager;

/**
 * All the SDK-backed pieces used by the AdQuality implementation.
 *
 * Output of [AdQualityComponentsFactory.create].
 *
 * @property adapterManager The wrapped MibeFen ad-quality adapter manager.
 * @property formatMapper   Mapper between SDK-agnostic format enums and the MibeFen format enum.
 */
public final class AdQualityComponents implements AppComponents {

    public final AdQualityAdapterManager adapterManager;
    public final AdFormatMapper formatMapper;

    /**
     * Both references are stored as given, with no null check, and cannot be reassigned
     * afterwards.
     */
    public AdQualityComponents(AdQualityAdapterManager adapterManager, AdFormatMapper formatMapper) {
        this.adapterManager = adapterManager;
        this.formatMapper = formatMapper;
    }
}
