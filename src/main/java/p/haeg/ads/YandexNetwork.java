/*
 * Describes the Yandex ads adapter: it reports the Yandex SDK, reads the library version from
 * MobileAds and counts as supported when ClassUtils.e accepts the MobileAds class name.
 */
package p.haeg.ads;

import androidx.annotation.NonNull;

import com.mibefen.sdk.engine.AdSdk;
import com.yandex.mobile.ads.common.MobileAds;

public class YandexNetwork extends AdapterInfo {

    @NonNull
    @Override
    public AdSdk getAdSdk() {
        return AdSdk.YANDEX;
    }

    @NonNull
    @Override
    public String readAdapterVersion() {
        return MobileAds.getLibraryVersion();
    }

    @Override
    public boolean isSupported() {
        return ClassUtils.e("com.yandex.mobile.ads.common.MobileAds");
    }
}
