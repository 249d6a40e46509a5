/*
 * Blocking adapter for Fyber rewarded MRAID ads. The constructor builds a feature manager from the
 * Fyber activity names and an MRAID audio-track player request, loads the Fyber provider, then
 * calls the base loadAd, which calls onAdDataReady to build the FyberAdDataSource before tracking
 * starts. When the ad loads, the Fyber WebView is found by reflection on the ad data and handed to
 * the blocking engine.
 */
package p.haeg.ads;

import android.app.Activity;
import android.webkit.WebView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.mibefen.sdk.configuration.model.adnetworks.player.PlayerConfigOwner;
import com.mibefen.sdk.engine.AdSdk;
import com.mibefen.sdk.engine.adformat.AdDataType;
import com.mibefen.sdk.engine.adformat.AdFormat;

import java.util.ArrayList;
import java.util.List;

public class FyberRewardedAdapter extends BaseBlockingAdAdapter {
    public FyberRewardedProvider provider;
    /**
     * Filled once in the static block and shared by every instance through the feature params.
     */
    public static final List<String> activityNames = new ArrayList<>();

    static {
        activityNames.add("com.fyber.inneractive.sdk.activities.InneractiveInternalBrowserActivity");
        activityNames.add("com.fyber.inneractive.sdk.activities.InneractiveFullscreenAdActivity");
        activityNames.add("com.fyber.inneractive.sdk.activities.InneractiveRichMediaVideoPlayerActivityCore");
        activityNames.add("com.fyber.inneractive.sdk.activities.InneractiveBaseActivity");
    }

    public FyberRewardedAdapter(@NonNull AdNetworkParams adNetworkParams) {
        super(adNetworkParams,
                new FeatureManager(new AdFeatureParams(adNetworkParams.f(), adNetworkParams.a(), AdSdk.FYBER, activityNames,
                        AdFormat.REWARDED, adNetworkParams.i().j(), adNetworkParams.i().d(),
                        new PlayerDataFeature(new PlayerConfigRequest(AdSdk.FYBER, AdFormat.REWARDED, AdDataType.MRAID,
                                adNetworkParams.a(), ObjectRefId.FYBER_REWARDED_MRAID_AUDIO_TRACK,
                                b8.z0_2.a(), b8.z0_2.c(), ObjectRefId.FYBER_REWARDED_MRAID_AUDIO_TRACK.toString(),
                                PlayerConfigOwner.AD, null)), null)), false);
        // Set here because onAdLoaded reads the provider to get the reflection lookup value.
        initProvider();
        loadAd(adNetworkParams.b(), adNetworkParams.i(), AdDataKind.REWARDED_AD_MRAID, null);
    }

    @Override
    public void onAdDataReady(Object adObject, AdData2 adData2) {
        adInfo = new FyberAdDataSource(adObject, k(), adData2, ((FyberRewardedData) j().j()), l());
    }

    @Override
    public void c(@Nullable Activity activity) {
        super.c(activity);
        if (activity != null) {
            l().a(AdTask.ON_AD_PLAYER_DATA_READY, activity);
        }
    }

    /**
     * Replaces the base behaviour, which calls r() on the tracker, with a call to e() on adInfo.
     */
    @Override
    public void e() {
        adInfo.e();
    }

    @Override
    public void onAdLoaded(@Nullable Object ad) {
        super.onAdLoaded(ad);
        FyberRewardedData adData = ((FyberRewardedData) j().j());
        // Without the Fyber data or its e() value no reflection runs, so no WebView reaches the
        // blocking engine for this ad.
        if (adData == null || adData.e() == null)
            return;
        AdReflection.a(ObjectRefId.FYBER_REWARDED_WEBVIEW, WebView.class, adData.e(), provider.p().getActualMd(adInfo.r(), AdFormat.REWARDED), this::attachWebView);
    }

    private void attachWebView(WebView webView) {
        blockingEngine.a(webView);
    }

    public final void initProvider() {
        provider = (FyberRewardedProvider) AdManager.d().c(AdSdk.FYBER, AdFormat.REWARDED);
    }
}
