/*
 * Ads are enabled only when block-list Q() is true and either remote j() or block-list R() is
 * true; a missing remote config counts as j() false.
 */
package p.haeg.ads;

import com.mibefen.sdk.configuration.AHSdkConfiguration;

public final class SdkState {
    public static final boolean isAdEnabled() {
        AHSdkConfiguration remoteConfig = SdkConfigurationStore.INSTANCE.c();
        boolean isEnabled = remoteConfig != null ? remoteConfig.j() : false;

        return (isEnabled || AhConfig.INSTANCE.getBlockListConfig().R()) &&
                AhConfig.INSTANCE.getBlockListConfig().Q();
    }
}
