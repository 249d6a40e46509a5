/*
 * Picks the interstitial adapter for an AppLovin ad. It reads the AppLovin interstitial config and
 * builds an InterstitialDataProvider from the mediation SDK, the AppLovin object ref ids and the
 * value the request data gives for the placement key. It stores that provider on the params, then
 * chooses the adapter by what the provider reports.
 */
package p.haeg.ads;

import androidx.annotation.NonNull;

import com.mibefen.sdk.engine.AdSdk;
import com.mibefen.sdk.engine.adformat.AdFormat;

import java.lang.ref.WeakReference;

public class AppLovinInterstitialFactory implements AdNetworkAdapterFactory {
    @NonNull
    @Override
    public AdCallback a(AdNetworkParams adNetworkParams) {
        InterstitialAdConfig config = (InterstitialAdConfig) AdManager.d().c(AdSdk.APPLOVIN, AdFormat.INTERSTITIAL);
        String placementKey = getPlacementKey(adNetworkParams.i().j());
        InterstitialDataProvider adData = new InterstitialDataProvider(config, adNetworkParams.i().j(), AdFormat.INTERSTITIAL,
                new FullScreenRefIds(ObjectRefId.APPLOVIN_INTERSTITIAL_OBJECT,
                        ObjectRefId.APPLOVIN_INTERSTITIAL_JSON,
                        ObjectRefId.APPLOVIN_INTERSTITIAL_CID,
                        ObjectRefId.APPLOVIN_INTERSTITIAL_TAG), adNetworkParams.i().a(placementKey));
        adData.a(new WeakReference<>(adNetworkParams.b()));
        adNetworkParams.a(adData);

        // p() is checked before o(), so the VAST adapter wins when both are true; when neither is
        // true, the default adapter is used.
        if (adData.p()) {
            return new InterstitialVastAdapter(adNetworkParams);
        } else if (adData.o()) {
            return new AppLovinInterstitialAdapter(adNetworkParams);
        }
        return new InterstitialDefaultAdapter(adNetworkParams);
    }

    public final String getPlacementKey(AdSdk mediationSdk) {
        switch (mediationSdk) {
            case ADMOB:
            case GAM:
                // AdMob and GAM share "zone_id"; a null SDK makes the switch throw.
                return "zone_id";
            default:
                return "placement_id";
        }
    }
}
