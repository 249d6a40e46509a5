/*
 * Adapts a rewarded ad that is shown in dedicated activities into the SDK's tracking flow. The
 * static builders supply the activity class names and player data to the base class, and the
 * constructor loads the rewarded config before initializing. adConfig then supplies the JSON
 * details used by every trackEvent report. Loading and excluded-data handling both report events,
 * and attaching an activity publishes any SurfaceView found as the player view.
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

import org.json.JSONObject;

public class ChartboostRewardedAdapter extends AdapterBase {

    public RewardedAdConfig adConfig;

    /**
     * Static because it is evaluated inside the super call, before any field exists.
     */
    public static AdConfig2 createAdData(AdNetworkParams params) {
        return new AdConfig2(new AdConfigParams(params.getAdUnitId(), params.getMediationSdk(),
                AdSdk.CHARTBOOST, JsonUtils.listOf("com.chartboost.sdk.view.CBImpressionActivity", "com.chartboost.sdk.internal.clickthrough.EmbeddedBrowserActivity"),
                AdFormat.REWARDED, params.getAdRequest().getEventListener(), params.getAdRequest().getExtras(), createPlayerData(params), null));
    }

    public static PlayerData createPlayerData(AdNetworkParams params) {
        return new BannerPlayerConfig(
                new PlayerParams(AdSdk.CHARTBOOST, AdFormat.REWARDED, AdDataType.JSON, params.getMediationSdk(),
                        AdObjectKey.CHARTBOOST_REWARDED_MEDIA_PLAYER, Defaults.getPlayerDefaults(),
                        Defaults.getTrackerDefaults(), null, PlayerConfigOwner.AD, null));
    }

    public ChartboostRewardedAdapter(@NonNull AdNetworkParams params) {
        super(params, createAdData(params), false);
        // Must precede any call to trackEvent, which dereferences adConfig.
        loadAdConfig();
        initialize(params.getAdObject(), params.getAdRequest(), null);
    }

    public final void loadAdConfig() {
        adConfig = (RewardedAdConfig) AdManager.getInstance().getAdNetworkConfig(AdSdk.CHARTBOOST, AdFormat.REWARDED);
    }

    @Nullable
    @Override
    public Object getData(@Nullable Object rewarded, @Nullable String adJson) {
        // Both arguments are ignored; the data comes from the session's data source, or is null
        // when there is none.
        AdDataSource dataSource = getAdSession().getDataSource();
        return dataSource != null ? dataSource.getData() : null;
    }

    @Override
    public void onAdLoaded(@Nullable Object data) {
        super.onAdLoaded(data);
        // The event is reported after the base class has handled the load.
        trackEvent(data, "onAdLoaded");
    }

    @Override
    public void onAttachActivity(@Nullable Activity activity) {
        super.onAttachActivity(activity);
        View playerView =
                ViewFinder.findViewByClass(activity, new String[]{"android.view.SurfaceView"});
        if (playerView != null) {
            getEventBus().publish(AdEvent2.ON_AD_PLAYER_DATA_READY, playerView);
        }
    }


    @Override
    @Nullable
    public Object getExcludedData(@Nullable Object data) {
        // Reports the displayed ad but never returns excluded data.
        trackEvent(data, "onAdDisplayedExcludeData");
        return null;
    }

    @Override
    public void createAd(Object networkObject, AdData2 adData) {
        try {
            // The session's data source is cast to AdDataBase; any failure while building the
            // handler is logged, and adHandler keeps its previous value.
            adHandler = new RewardedPlayerAd(networkObject, getAdContext(), adData,
                    AdDataKind.REWARDED_AD_JSON, (AdDataBase) getAdSession().getDataSource(), getEventBus());
        } catch (Exception e) {
            SdkLogger.log(e);
        }
    }

    @Override
    @Nullable
    public JSONObject getAdJson(@NonNull Object configInstance) {
        AdDataSource dataSource = adHandler.getDataProvider();
        // Returns the provider's data cast to JSONObject, or null when there is no provider or no
        // data.
        Object data = dataSource != null ? dataSource.getData() : null;
        if (data != null) {
            return (JSONObject) data;
        }
        return null;
    }

    public final void trackEvent(Object target, String callbackName) {
        getEventReporter().report(new AdEvent(getAdSession().getSessionId(),
                AdObjectKey.CHARTBOOST_REWARDED_JSON_WEBVIEW, target,
                adConfig.getJsonDetails().getJsonMD(), trackingContext,
                ChartboostRewardedAdapter.class, callbackName, null));
    }
}
