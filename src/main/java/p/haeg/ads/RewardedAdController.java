/*
 * Connects a Google Mobile Ads rewarded ad to the SDK's mediation layer. On load, the load
 * callback names the ad network from the first adapter without an error and runs a load task. It
 * then passes the ad to the app's own load callback and sets up paid-event and full-screen
 * listeners. The full-screen listener relays show, click, impression and dismissal to both the SDK
 * listener and the callback the app had set on the ad. The dismissed flag is cleared by each load
 * and set by the first dismissal. release puts back the app's callback and nulls every callback
 * field.
 */
package p.haeg.ads;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.mibefen.sdk.engine.AdSdk;
import com.mibefen.sdk.engine.adformat.AdFormat;
import com.mibefen.sdk.engine.mediators.admob.rewarded.AHAdMobRewardedAd;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdapterResponseInfo;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.OnPaidEventListener;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;

import java.lang.ref.WeakReference;
import java.util.concurrent.atomic.AtomicBoolean;

import kotlin.Unit;

public class RewardedAdController extends AdMediatorBase<AHAdMobRewardedAd> {

    /**
     * Set by the first dismissal so later dismissal calls, from the ad or from setDismissed,
     * return at once. It is cleared on each successful load and on release.
     */
    public final AtomicBoolean dismissed = new AtomicBoolean(false);
    // listeners
    public RewardedAdLoadCallback externalLoadCallback;
    /**
     * The full-screen callback the app had set on the ad, read after each load so events can be
     * relayed to it; release puts it back on the ad.
     */
    public FullScreenContentCallback fullScreenCallback;
    public AdMobRewardedConfig rewardedConfig;
    /**
     * Created for each loaded ad by setupPaidEvent and released by releasePaidEventHolder.
     */
    public GoogleCustomPaidEventListener paidEventHolder = null;

    //default google ad callbacks
    public RewardedAdLoadCallback loadCallback = new RewardedAdLoadCallback() {
        // Body of the load task. It does nothing once the weak reference no longer holds the
        // wrapper. It reports the load, attaches ad info to the wrapper and stops if the ad is
        // blocked; otherwise it stores the holder result and notifies the listener.
        private void handleAdapterLoaded(RewardedAd rewardedAd, String adNetworkName) {
            if (adRef != null && adRef.get() != null) {
                final AdInfo2 adInfo = buildAdInfo(adRef.get(), null, null);
                AdDataReporter.reportResponseInfo(rewardedAd.getResponseInfo(), adInfo);
                AdDataReporter.reportAdLoaded(rewardedAd, adInfo, adNetworkName);
                final RewardedAdController controller = RewardedAdController.this;
                controller.attachAdInfo(adRef.get().getAdMobRewardedAd(), adInfo, adNetworkName);
                if (controller.isAdBlocked(adHolder, AdFormat.REWARDED)) return;
                viewHolder = adHolder.getResult();
                if (listener != null) {
                    listener.onAdLoaded(adHolder.resolveSource());
                }
            }
        }

        @Override
        public void onAdLoaded(@NonNull RewardedAd rewardedAd) {
            super.onAdLoaded(rewardedAd);
            // A new ad needs a cleared flag, or its own dismissal would be ignored.
            dismissed.set(false);
            resetLoadState();

            // Without a wrapper the ad goes straight to the external callback, skipping network
            // naming, the load task, paid events and the full-screen listener.
            if (adRef.get() == null) {
                onRewardedAdLoaded(rewardedAd);
                return;
            }

            adRef.get().setRewardedAd(rewardedAd);
            // first adapter that loaded without an error names the ad network
            String mediatorName = null;
            for (AdapterResponseInfo adapterResponseInfo : rewardedAd.getResponseInfo().getAdapterResponses()) {
                if (adapterResponseInfo.getAdError() == null && !TextUtils.isEmpty(adapterResponseInfo.getAdapterClassName())) {
                    mediatorName = adapterResponseInfo.getAdapterClassName();
                    break;
                }
            }
            if (mediatorName == null) {
                mediatorName = AdSdk.ADMOB.getName();
            }
            final String adNetworkName = mediatorName;

            final AdLoadTask task = new AdLoadTask(
                    () -> handleAdapterLoaded(rewardedAd, adNetworkName)
            );
            // The task result is ignored; only the ad is delivered once the manager calls back.
            AdLoadManager.getInstance().load(task, result -> onAdLoadedCallback(rewardedAd, result));
        }

        public final void setupPaidEvent(RewardedAd rewardedAd) {
            // The getter and setter let the holder read and replace the ad's paid-event listener;
            // the setter returns Unit because the holder takes Kotlin functions.
            paidEventHolder = new GoogleCustomPaidEventListener(
                    rewardedAd::getOnPaidEventListener,
                    newValue -> {
                        rewardedAd.setOnPaidEventListener((OnPaidEventListener) newValue);
                        return Unit.INSTANCE;
                    },
                    scope,
                    adContext,
                    null
            );
        }

        private void onAdLoadedCallback(RewardedAd rewardedAd, Object taskResult) {
            ClassUtils.runSafely(() -> onAdLoadedInternal(rewardedAd));
        }

        // The order matters. The external callback gets the ad first, so any full-screen callback
        // the app sets there is captured before fullScreenListener replaces it on the ad.
        private void onAdLoadedInternal(RewardedAd rewardedAd) {
            onRewardedAdLoaded(rewardedAd);
            setupPaidEvent(rewardedAd);
            fullScreenCallback = rewardedAd.getFullScreenContentCallback();
            attachFullScreenCallback();
        }

        @Override
        public void onAdFailedToLoad(@NonNull LoadAdError adError) {
            // Failure is only forwarded; the dismissed flag and the wrapper are left unchanged.
            super.onAdFailedToLoad(adError);
            if (externalLoadCallback != null) {
                externalLoadCallback.onAdFailedToLoad(adError);
            }
        }
    };
    public FullScreenContentCallback fullScreenListener = new FullScreenContentCallback() {
        // Dismissal reaches the app and clears ad state only when an app callback was captured at
        // load.
        private void notifyDismissed() {
            if (fullScreenCallback != null) {
                fullScreenCallback.onAdDismissedFullScreenContent();
                clearAdState();
            }
        }

        public final void trackImpression() {
            // The tracker's return value replaces listener. It is only called after listener was
            // checked non-null.
            listener = AdTracker.instance.track(new AdImpressionData<>(new WeakReference<>(adRef.get().getAdMobRewardedAd()), listener.getAdConfig().getNetworkKey(), listener.getAdConfig().getAdUnitId(), rewardedConfig, null));
        }

        // Runs once one of the awaited events arrives. It detaches the callback and drops the ad
        // from the wrapper so the ad is not shown again.
        private Unit onDismissComplete() {
            ClassUtils.runSafely(this::notifyDismissed);

            if (adRef.get() != null && adRef.get().getAdMobRewardedAd() != null) {
                adRef.get().getAdMobRewardedAd().setFullScreenContentCallback(null);
            }
            if (adRef.get() != null) {
                adRef.get().setRewardedAd(null);
            }

            return Unit.INSTANCE;
        }

        @Override
        public void onAdClicked() {
            super.onAdClicked();
            if (listener != null) {
                listener.onAdClicked();
            }
            if (fullScreenCallback != null) {
                fullScreenCallback.onAdClicked();
            }
        }

        @Override
        public void onAdDismissedFullScreenContent() {
            // Second and later calls stop here until a new load clears the flag.
            if (dismissed.get()) return;
            dismissed.set(true);
            super.onAdDismissedFullScreenContent();
            if (listener != null) {
                listener.onAdClosed();
            }
            // Finishing is deferred until the context reports a duration limit, a click threshold,
            // a block or a close; then onDismissComplete runs.
            adContext.waitForEvents(new AdTask[]{AdTask.ON_FULLSCREEN_AD_EXCEEDED_LIMIT_DURATION, AdTask.ON_FULLSCREEN_AD_EXCEEDED_CLICK_THRESHOLD, AdTask.ON_AD_BLOCKED, AdTask.ON_AD_CLOSED},
                    this::onDismissComplete
            );
        }

        @Override
        public void onAdFailedToShowFullScreenContent(@NonNull AdError adError) {
            super.onAdFailedToShowFullScreenContent(adError);
            if (fullScreenCallback != null) {
                fullScreenCallback.onAdFailedToShowFullScreenContent(adError);
            }
            // Same detach as after dismissal, followed by onShowFailed.
            if (adRef.get() != null && adRef.get().getAdMobRewardedAd() != null) {
                adRef.get().getAdMobRewardedAd().setFullScreenContentCallback(null);
            }
            if (adRef.get() != null) {
                adRef.get().setRewardedAd(null);
            }
            onShowFailed();
        }

        @Override
        public void onAdImpression() {
            super.onAdImpression();
            if (fullScreenCallback != null) {
                fullScreenCallback.onAdImpression();
            }
        }

        @Override
        public void onAdShowedFullScreenContent() {
            super.onAdShowedFullScreenContent();
            refreshHandler.onAdShown();
            if (listener != null) {
                this.trackImpression();
                listener.trackShown(adRef.get().getAdMobRewardedAd());
            }
            if (fullScreenCallback != null) {
                fullScreenCallback.onAdShowedFullScreenContent();
                // onAdShownInternal runs only when the app had its own full-screen callback.
                onAdShownInternal();
            }
        }

    };

    /**
     * The external callback must be a RewardedAdLoadCallback or null, or the cast throws.
     */
    public RewardedAdController(@NonNull MediationParams mediationParams) {
        super(mediationParams);
        loadRewardedConfig();
        externalLoadCallback = (RewardedAdLoadCallback) mediationParams.getExternalCallback();
        initAdState();
    }

    /**
     * Drives the normal dismissal path; the dismissed flag keeps it to one run per ad.
     */
    private void dismissFullScreenListener() {
        fullScreenListener.onAdDismissedFullScreenContent();
    }

    @Override
    public void attachFullScreenCallback() {
        // The SDK listener replaces the ad's callback only while a listener exists.
        if (adRef.get() != null && adRef.get().getAdMobRewardedAd() != null && listener != null) {
            adRef.get().getAdMobRewardedAd().setFullScreenContentCallback(fullScreenListener);
        }
    }

    @Override
    public void onSuspend() {

    }

    /**
     * Safe to call more than once: the holder is released once and then nulled.
     */
    public final void releasePaidEventHolder() {
        if (paidEventHolder != null) {
            paidEventHolder.release();
            paidEventHolder = null;
        }
    }

    public final void loadRewardedConfig() {
        // The registry entry for AdMob rewarded must be an AdMobRewardedConfig, or the cast
        // throws.
        rewardedConfig = (AdMobRewardedConfig) ConfigRegistry.getInstance().getConfig(AdSdk.ADMOB, AdFormat.REWARDED);
    }

    @Override
    public void onInitialize() {
        super.onInitialize();
        this.loadRewardedConfig();
    }

    @Override
    @Nullable
    public Object getLoadCallback() {
        return loadCallback;
    }

    @Override
    public void registerCallbacks() {
        eventCallbacks.add(new AdEventCallback(AdTask.ON_AD_BLOCKING_ON_DISPLAY, value -> {
            // A block reported during display forces a dismissal; setDismissed ignores the boolean
            // value.
            return setDismissed((boolean) value);
        }));
    }

    @Override
    @Nullable
    public Object getCallbackValue() {
        return getLoadCallback();
    }

    @NonNull
    public AdInfo2 buildAdInfo(AHAdMobRewardedAd adWrapper, String adUnitId, Object result) {
        RewardedAd rewardedAd = adWrapper.getAdMobRewardedAd();
        if (rewardedAd != null) {
            this.adUnitId = rewardedAd.getAdUnitId();
        }
        return new AdInfo2(
                AdSdk.ADMOB,
                rewardedAd,
                AdFormat.REWARDED,
                this.adUnitId
        );
    }

    @Override
    public void release() {
        // The app's callback goes back on the ad before the fields are nulled, so the app still
        // gets later events.
        if (adRef.get() != null && adRef.get().getAdMobRewardedAd() != null && listener != null) {
            adRef.get().getAdMobRewardedAd().setFullScreenContentCallback(fullScreenCallback);
        }
        fullScreenCallback = null;
        loadCallback = null;
        fullScreenListener = null;
        externalLoadCallback = null;
        dismissed.set(false);
        releasePaidEventHolder();
        super.release();
    }

    /**
     * notifyLoaded runs only when an external callback exists. The wrapper gets the ad either way.
     */
    public final void onRewardedAdLoaded(@NonNull RewardedAd rewardedAd) {
        if (externalLoadCallback != null) {
            externalLoadCallback.onAdLoaded(rewardedAd);
            notifyLoaded();
        }
        if (adRef.get() != null) {
            adRef.get().setRewardedAd(rewardedAd);
        }
    }

    public final Unit setDismissed(boolean isBlocking) {
        try {
            // Any exception from the task is logged and swallowed. Unit is returned for the Kotlin
            // callback.
            ClassUtils.runTask(this::dismissFullScreenListener);
        } catch (Exception ex) {
            SdkLogger.logException(ex);
        }
        return Unit.INSTANCE;
    }
}
