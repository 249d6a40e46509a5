/*
 * Tracks an AdMob interstitial. The constructor builds a FeatureManager whose config names AdMob's
 * ad activity class and includes an AudioTrackMuter for the interstitial audio track. It then
 * fetches the shared InterstitialWrapper and starts loading the ad. startLoad wraps the network ad
 * in an AdMobAdapter kept in adInfo. onAdLoaded and onShow report events through reportAdEvent,
 * which reads both interstitialAd and adInfo, so both must be set by then. On show, a reflective
 * search of the activity looks for the player's SurfaceTextureListener and posts it on the event
 * bus.
 */
package p.haeg.ads;

import android.app.Activity;
import android.view.TextureView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.mibefen.sdk.configuration.model.adnetworks.player.PlayerConfigOwner;
import com.mibefen.sdk.engine.AdSdk;
import com.mibefen.sdk.engine.adformat.AdDataType;
import com.mibefen.sdk.engine.adformat.AdFormat;

public class AdMobInterstitialAdapter extends BaseBlockingAdAdapter {

    /**
     * Shared wrapper from AdManager; reportAdEvent reads its config, so it must be non-null
     * whenever an event is reported.
     */
    public InterstitialWrapper interstitialAd;

    public AdMobInterstitialAdapter(@NonNull AdNetworkParams mediationParams) {
        super(mediationParams, new FeatureManager(
                new AdConfig2(mediationParams.getMediationData(),
                        mediationParams.getAdUnitId(),
                        AdSdk.ADMOB,
                        JsonUtils.singletonList("com.google.android.gms.ads.AdActivity"),
                        AdFormat.INTERSTITIAL,
                        mediationParams.getMediatorConfig().getAdData(),
                        mediationParams.getMediatorConfig().getSettings(),
                        new AudioTrackMuter(
                                new PlayerParams(AdSdk.ADMOB,
                                        AdFormat.INTERSTITIAL,
                                        AdDataType.UNKNOWN,
                                        mediationParams.getAdUnitId(),
                                        ObjectRefId.ADMOB_INTERSTITIAL_AUDIO_TRACK,
                                        AdSettingsHolder.Defaults.getDefaultConfig(),
                                        AdSettingsHolder.Defaults.getDefaultSettings(),
                                        ObjectRefId.ADMOB_INTERSTITIAL_AUDIO_TRACK.toString(),
                                        PlayerConfigOwner.AD,
                                        null
                                )),
                        null)), false);
        // Runs before loadAd so interstitialAd is already set when reportAdEvent later reads its
        // config.
        loadInterstitialAd();
        loadAd(mediationParams.getAd(), mediationParams.getMediatorConfig(), null, null);
    }

    @Override
    public void startLoad(Object adAdapter, AdData2 adSize) {
        try {
            // If the constructor throws, the error is only logged and adInfo keeps whatever value
            // it had before, which later calls such as destroyAd and reportAdEvent rely on.
            this.adInfo = new AdMobAdapter(adAdapter, getAdContext(), getEventBus(), this.adFormat, adSize, (AdDataBase) getAdConfig().getAdData());
        } catch (Exception e) {
            SdkLogger.log(e);
        }
    }

    @Override
    public void onShow(@Nullable Activity activity) {
        super.onShow(activity);
        // Without an activity there is nothing to search or report, so only the base onShow work
        // runs.
        if (activity == null) return;
        attachPlayerListener(activity);
        reportAdEvent(activity, "onAdDisplayed");
    }

    public final void attachPlayerListener(Activity activity) {
        // findObject searches the activity for the object registered as
        // ADMOB_INTERSTITIAL_EXO_PLAYER, of the SurfaceTextureListener type, and hands what it
        // gets to addPlayerDataListener, which drops null results.
        AdReflection.findObject(ObjectRefId.ADMOB_INTERSTITIAL_EXO_PLAYER, TextureView.SurfaceTextureListener.class, activity, 3,
                surfaceTextureListener -> addPlayerDataListener(surfaceTextureListener));
    }

    private void addPlayerDataListener(TextureView.SurfaceTextureListener playerDataReadyListener) {
        if (playerDataReadyListener != null) {
            getEventBus().post(AdEvent2.ON_AD_PLAYER_DATA_READY, playerDataReadyListener);
        }
    }

    @Override
    public void destroyAd() {
        // Refreshes interstitialAd from AdManager before adInfo is destroyed; adInfo must be
        // non-null here.
        loadInterstitialAd();
        adInfo.destroyAd();
    }

    @Override
    public void onAdLoaded(Object retrievedAd) {
        super.onAdLoaded(retrievedAd);
        reportAdEvent(retrievedAd, "onAdLoaded");
    }

    public final void reportAdEvent(Object adAdapter, String retrievedCallbackName) {
        // The event carries the source id, the webview ref id, the given object, and a number from
        // interstitialAd's config for adInfo's mediator SDK and the interstitial format.
        // intValue() unboxes that number, so a null there throws. It also carries the blocking
        // engine, this class and the callback name.
        getEventDispatcher().dispatch(new AdEvent(getEventSource().getId(),
                ObjectRefId.ADMOB_INTERSTITIAL_WEBVIEW,
                adAdapter,
                interstitialAd.getConfig().getActualMd(adInfo.getMediatorSdk(), AdFormat.INTERSTITIAL).intValue(),
                blockingEngine,
                AdMobInterstitialAdapter.class,
                retrievedCallbackName, null));
    }

    public final void loadInterstitialAd() {
        // Cast from the generic wrapper lookup; a wrapper of another type throws
        // ClassCastException.
        interstitialAd = (InterstitialWrapper) AdManager.getInstance().getAdWrapper(AdSdk.ADMOB, AdFormat.INTERSTITIAL);
    }
}
