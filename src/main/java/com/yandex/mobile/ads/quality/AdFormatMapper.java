package com.yandex.mobile.ads.quality;

import com.mibefen.sdk.engine.adformat.AdFormat;
import com.monetization.ads.quality.base.model.configuration.AdQualityVerifierAdType;

/**
 * Translates the SDK-agnostic format enum into the corresponding MibeFen analysis format.
 *
 * Returns `null` for any format without an MibeFen counterpart.
 */
public final class AdFormatMapper {

    /**
     * A null adType throws NullPointerException at the switch. Any type without a case here, added
     * now or later, maps to null, so callers must handle null.
     */
    public static AdFormat toAdFormat(AdQualityVerifierAdType adType) {
        switch (adType) {
            case BANNER:
                return AdFormat.BANNER;
            case INTERSTITIAL:
                return AdFormat.INTERSTITIAL;
            case REWARDED:
                return AdFormat.REWARDED;
            case NATIVE:
                return AdFormat.NATIVE;
            default:
                return null;
        }
    }
}
