/*
 * Adapts an interstitial ad shown in full-screen activities into the SDK's tracking flow. The
 * static builders describe the ad for the base class (the activity class names and audio-muting
 * player data). The constructor then loads the network's interstitial config and initializes the
 * session. When the ad's activity attaches, trackDisplay reports display events and publishes the
 * player view. setAdReference holds the ad weakly and builds a PlayerWrapper over it, and
 * releaseReference tears both down. adConfig feeds every event report and the player view lookup.
 */
package p.haeg.ads;

import android.app.Activity;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.mibefen.sdk.configuration.model.adnetworks.player.PlayerConfigOwner;
import com.mibefen.sdk.engine.AdSdk;
import com.mibefen.sdk.engine.adformat.AdDataType;
import com.mibefen.sdk.engine.adformat.AdFormat;

import p.haeg.ads.Defaults;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class AppLovinInterstitialAdapter extends AdapterBase {


    /**
     * Static because it is evaluated inside the super call, before any instance field is set.
     */
    public static AdConfig2 createAdData(AdNetworkParams params) {
        return new AdConfig2(new AdConfigParams(params.getAdUnitId(), params.getMediationSdk(), AdSdk.APPLOVIN, getActivityClassNames(),
                AdFormat.INTERSTITIAL, params.getAdRequest().getEventListener(), params.getAdRequest().getExtras(), createPlayerData(params), null));
    }

    public static PlayerData createPlayerData(AdNetworkParams params) {
        return new AudioTrackMuter(new PlayerParams(AdSdk.APPLOVIN, AdFormat.INTERSTITIAL,
                AdDataType.JSON, params.getMediationSdk(), AdObjectKey.APPLOVIN_INTERSTITIAL_JSON_AUDIO_TRACK,
                Defaults.getPlayerDefaults(), Defaults.getTrackerDefaults(),
                AdObjectKey.APPLOVIN_INTERSTITIAL_JSON_AUDIO_TRACK.toString(), PlayerConfigOwner.AD, null));
    }

    public WeakReference<Object> adReference;

    public PlayerWrapper playerWrapper;

    public InterstitialAdConfig adConfig;

    public final EventTracker eventTracker;

    /**
     * Names of the full-screen activities the interstitial may be shown in; a new list is built on
     * each call.
     */
    public static List<String> getActivityClassNames() {
        ArrayList<String> allowedDisplayClassNames = new ArrayList<>();
        allowedDisplayClassNames.add("com.applovin.adview.AppLovinFullscreenActivity");
        allowedDisplayClassNames.add("com.applovin.adview.AppLovinFullscreenThemedActivity");
        return allowedDisplayClassNames;
    }

    public AppLovinInterstitialAdapter(@NonNull AdNetworkParams params) {
        super(params, createAdData(params), false);
        eventTracker = new EventTracker(params.getAdRequest().getEventListener());
        // adConfig must be loaded before any tracking runs, since trackEvent, trackDisplay and
        // trackStart all dereference it.
        loadAdConfig();
        initialize(params.getAdObject(), params.getAdRequest(), null);
    }

    public final void loadAdConfig() {
        adConfig = (InterstitialAdConfig) AdManager.getInstance().getAdNetworkConfig(AdSdk.APPLOVIN, AdFormat.INTERSTITIAL);
    }

    @Override
    public void onAttachActivity(@Nullable Activity activity) {
        super.onAttachActivity(activity);
        // Display is tracked after the base class has handled the attached activity.
        trackDisplay(activity);
    }

    public final void trackDisplay(Activity activity) {
        if (activity != null) {
            trackEvent(activity, "onAdDisplayed");
            // Looks up the player view in the activity using the package keys from the JSON player
            // config, and publishes it on the event bus when found.
            View playerView = ViewFinder.findViewByPackage(activity, adConfig.getPlayerConfig(AdDataType.JSON).getPlayerViewPackageKeys().toArray(new String[0]));
            if (playerView != null) {
                getEventBus().publish(AdEvent2.ON_AD_PLAYER_DATA_READY, playerView);
            }
            // The ad is held weakly and may already be gone; in that case only the activity-level
            // event is reported.
            if (adReference != null) {
                Object ad = adReference.get();
                if (ad != null) {
                    trackEvent(ad, "onAdDisplayed");
                }
            }
        }
    }

    public final void trackEvent(Object target, String callbackName) {
        getEventReporter().report(new AdEvent(getAdSession().getSessionId(), AdObjectKey.APPLOVIN_INTERSTITIAL_JSON_WEBVIEW, target,
                adConfig.getWebViewDetails().getJsonMD(), trackingContext, AppLovinInterstitialAdapter.class, callbackName, null));
    }


    @Override
    public void createAd(Object networkObject, AdData2 adData) {
        AdDataSource dataSource = getAdSession().getDataSource();
        // With no data source, the ad handler is not created.
        if (dataSource == null) {
            return;
        }
        adHandler = new InterstitialAdData(networkObject,
                getAdContext(), adData, AdDataKind.INTERSTITIAL_AD_JSON, (InterstitialDataProvider) dataSource, getEventBus());
    }

    @Override
    public void setAdReference(@Nullable Object adReference) {
        // Held weakly so this adapter does not keep the ad alive; the same reference is shared
        // with the PlayerWrapper.
        this.adReference = new WeakReference<>(adReference);
        createPlayer(this.adReference);
        attachAd(adReference);
    }

    public final void createPlayer(WeakReference<Object> reference) {
        try {
            playerWrapper = new PlayerWrapper(getEventBus(), reference, AdFormat.INTERSTITIAL, AdObjectKey.APPLOVIN_INTERSTITIAL_OBJECT, ((AdDataBase) adHandler.getDataProvider()));
        } catch (Exception e) {
            SdkLogger.log(e);
        }
    }

    @Override
    public void releaseReference() {
        super.releaseReference();
        // The player is destroyed and the weak reference cleared, so a later setAdReference starts
        // from nothing.
        releasePlayer();
        if (adReference != null) {
            adReference.clear();
            adReference = null;
        }
    }


    @Override
    @Nullable
    public JSONObject getAdJson(@NonNull Object configInstance) {
        AdDataSource dataSource = adHandler.getDataProvider();
        if (dataSource == null) {
            return null;
        }
        Object data = dataSource.getData();
        if (data != null) {
            // The provider's data is cast to JSONObject; nothing here converts other types.
            return (JSONObject) data;
        }
        return null;
    }

    @Override
    public void trackStart() {
        eventTracker.track(adConfig.getEventsConfig(), getAdSession().getTrackingData());
    }

    @Nullable
    @Override
    public Object getExcludedData(@Nullable Object data) {
        return null;
    }

    @Override
    @Nullable
    public Object getData(@Nullable Object data, @Nullable String adData) {
        // Reports the loaded ad object and passes it through unchanged.
        trackEvent(data, "onAdLoadedExcludeData");
        return data;
    }

    public final void releasePlayer() {
        if (playerWrapper != null) {
            playerWrapper.destroy();
            playerWrapper = null;
        }
    }
}
