/*
 * Adapts an AdMob interstitial to the SDK's controller. Its adLoadCallback stands in for the app's
 * load callback taken from MediationParams and forwards load results to it; when a wrapper is
 * present, it also runs reporting through AdLoadManager and then binds callbacks on the main
 * thread. Binding captures the FullScreenContentCallback the app set on the ad and installs
 * showCallback in its place, which relays events to both the SDK listener and the captured app
 * callback. A dismiss is handled once per loaded ad and finishes only after the event manager has
 * seen the listed closing events, and releaseAd gives the app callback back to the ad.
 */
package p.haeg.ads;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.mibefen.sdk.engine.AdSdk;
import com.mibefen.sdk.engine.adformat.AdFormat;
import com.mibefen.sdk.engine.mediators.admob.interstitial.AHAdMobInterstitialAd;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.OnPaidEventListener;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

import java.util.concurrent.atomic.AtomicBoolean;

import kotlin.Unit;

public class InterstitialAdController extends AdController<AHAdMobInterstitialAd> {

    /**
     * Reset on each load and on release; the first dismiss, whether from the SDK or from a block
     * on display, sets it so that any later one is ignored.
     */
    public final AtomicBoolean dismissHandled = new AtomicBoolean(false);
    /**
     * The app's own full-screen callback, read from the ad after the app's onAdLoaded has run;
     * showCallback forwards events to it.
     */
    public FullScreenContentCallback fullScreenCallback;
    public InterstitialAdLoadCallback externalLoadCallback;
    public GoogleCustomPaidEventListener paidEventHelper = null;

    public InterstitialAdController(@NonNull MediationParams mediationParams) {
        super(mediationParams);
        // The cast throws if the mediation params carry a callback of any other type.
        externalLoadCallback = (InterstitialAdLoadCallback) mediationParams.getCallback();
        reloadModel();
    }

    public InterstitialAdLoadCallback adLoadCallback = new InterstitialAdLoadCallback() {
        @Override
        public void onAdLoaded(@NonNull final InterstitialAd interstitialAd) {
            super.onAdLoaded(interstitialAd);
            dismissHandled.set(false);
            // With no wrapper object the ad goes straight to the app with no reporting and no
            // callback swap, so the app's callback stays on the ad.
            if (adRef.get() == null) {
                reloadAd();
                onInterstitialLoaded(interstitialAd);
            } else {
                reloadAd();
                adRef.get().setInterstitialAd(interstitialAd);
                // handleAdLoaded runs as the scheduled task, and onLoadComplete receives its
                // result and hops to the main thread for binding.
                AdLoadManager.getInstance().schedule(
                        new AdLoadTask(() -> handleAdLoaded(interstitialAd)),
                        result -> onLoadComplete(interstitialAd, result));
            }
        }

        private void onLoadComplete(InterstitialAd interstitialAd, Object result) {
            ClassAvailability.runOnMainThread(() -> bindCallbacks(interstitialAd));
        }

        private void bindCallbacks(InterstitialAd interstitialAd) {
            // Order matters here: the app gets the ad first, so any callback it sets in onAdLoaded
            // is the one captured next, and attachCallback then replaces it on the ad with
            // showCallback.
            onInterstitialLoaded(interstitialAd);
            bindPaidEventHelper(interstitialAd);
            fullScreenCallback = interstitialAd.getFullScreenContentCallback();
            attachCallback();
        }

        private void handleAdLoaded(@NonNull InterstitialAd interstitialAd) {
            if (adRef == null || adRef.get() == null) {
                return;
            }

            String adapterClassName;
            if (interstitialAd != null) {
                adapterClassName = interstitialAd.getResponseInfo().getMediationAdapterClassName();
            } else {
                adapterClassName = AdSdk.ADMOB.getName();
            }
            AdData2 adModel = buildAdModel(adRef.get(), null, null);
            AdDataReporter.reportResponse(interstitialAd.getResponseInfo(), adModel);
            AdDataReporter.reportMediation(interstitialAd, adModel, adapterClassName);
            notifyLoaded(adRef.get().getAdMobInterstitialAd(), adModel, adapterClassName);


            // If an interstitial is already showing for this model, the SDK listener is left
            // unchanged and is not told about the new load.
            if (isAdShowing(model, AdFormat.INTERSTITIAL)) return;
            // adListener comes from the model's result, and attachCallback and the relays in
            // showCallback depend on it being non-null.
            adListener = model.getResult();

            if (adListener != null) {
                adListener.onAdLoaded(model.getAdInfo());
            }
        }

        @Override
        public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
            super.onAdFailedToLoad(loadAdError);
            if (externalLoadCallback != null) {
                externalLoadCallback.onAdFailedToLoad(loadAdError);
            }
        }

        public final void bindPaidEventHelper(InterstitialAd interstitialAd) {
            // The helper gets a getter and a setter for the ad's paid-event listener; the setter
            // returns Unit.INSTANCE because the helper takes a Kotlin function.
            paidEventHelper =
                    new GoogleCustomPaidEventListener(
                            interstitialAd::getOnPaidEventListener,
                            listener -> {
                                interstitialAd.setOnPaidEventListener((OnPaidEventListener) listener);
                                return Unit.INSTANCE;
                            },
                            sdkModel,
                            eventManager,
                            null
                    );
        }
    };

    public FullScreenContentCallback showCallback = new FullScreenContentCallback() {

        @Override
        public void onAdShowedFullScreenContent() {
            super.onAdShowedFullScreenContent();
            mediator.onAdShown();
            if (adListener != null && model != null) {
                adListener.onAdDisplayed(model.getAdInfo());
            }
            if (fullScreenCallback != null) {
                fullScreenCallback.onAdShowedFullScreenContent();
                // showFullScreen runs only when the app had its own callback.
                showFullScreen();
            }
        }

        @Override
        public void onAdDismissedFullScreenContent() {
            // A second dismiss for the same ad returns here, for example the SDK's own dismiss
            // after blockOnDisplay has already fired one.
            if (dismissHandled.get()) return;
            dismissHandled.set(true);
            super.onAdDismissedFullScreenContent();
            if (adListener != null) {
                adListener.onAdClosed();
            }
            // Teardown waits until the event manager has processed these four events and then
            // calls onDismissComplete.
            eventManager.waitForEvents(new AdEvent2[]{
                            AdEvent2.ON_FULLSCREEN_AD_EXCEEDED_LIMIT_DURATION,
                            AdEvent2.ON_FULLSCREEN_AD_EXCEEDED_CLICK_THRESHOLD,
                            AdEvent2.ON_AD_BLOCKED,
                            AdEvent2.ON_AD_CLOSED
                    }, this::onDismissComplete
            );
        }

        private Unit onDismissComplete() {
            // The app's dismiss is posted to the main thread, while detaching showCallback and
            // dropping the ad from the wrapper happen right away here.
            ClassAvailability.runOnMainThread(this::dismissDelegate);
            if (adRef.get() != null) {
                InterstitialAd ad = adRef.get().getAdMobInterstitialAd();
                if (ad != null) {
                    ad.setFullScreenContentCallback(null);
                }
            }
            if (adRef.get() != null) {
                adRef.get().setInterstitialAd(null);
            }
            return Unit.INSTANCE;
        }

        @Override
        public void onAdFailedToShowFullScreenContent(@NonNull AdError adError) {
            super.onAdFailedToShowFullScreenContent(adError);
            if (fullScreenCallback != null) {
                fullScreenCallback.onAdFailedToShowFullScreenContent(adError);
            }
            // This is the same detach as after a dismiss, but without waiting for events, and it
            // is followed by closeAd.
            if (adRef.get() != null) {
                InterstitialAd ad = adRef.get().getAdMobInterstitialAd();
                if (ad != null) {
                    ad.setFullScreenContentCallback(null);
                }
            }
            if (adRef.get() != null) {
                adRef.get().setInterstitialAd(null);
            }
            closeAd();
        }

        private void dismissDelegate() {
            if (fullScreenCallback != null) {
                fullScreenCallback.onAdDismissedFullScreenContent();
                // hideAd runs only when the app had its own callback.
                hideAd();
            }
        }

        @Override
        public void onAdImpression() {
            super.onAdImpression();
            if (fullScreenCallback != null) {
                fullScreenCallback.onAdImpression();
            }
        }

        @Override
        public void onAdClicked() {
            super.onAdClicked();
            if (adListener != null) {
                adListener.onAdClicked();
            }
            if (fullScreenCallback != null) {
                fullScreenCallback.onAdClicked();
            }
        }
    };

    @Override
    public void attachCallback() {
        // With no SDK listener the app's callback stays on the ad, which matches releaseAd
        // restoring it only when adListener is set.
        if (adRef.get() == null || adRef.get().getAdMobInterstitialAd() == null || adListener == null)
            return;
        adRef.get().getAdMobInterstitialAd().setFullScreenContentCallback(showCallback);
    }

    @Override
    public void onCleanup() {
        // no-op
    }

    /**
     * Releases the paid-event helper at most once; a later call with no helper does nothing.
     */
    public final void clearPaidEvent() {
        if (paidEventHelper != null) {
            paidEventHelper.release();
            paidEventHelper = null;
        }
    }

    /**
     * Sends a block on display into the normal dismiss path, logs anything thrown, and returns
     * Unit.INSTANCE for the Kotlin event callback.
     */
    public final Unit blockOnDisplay(boolean isDisplayBlocked) {
        try {
            ClassAvailability.runSafely(this::dismissCallback);
        } catch (Exception e) {
            SdkLogger.log(e);
        }
        return Unit.INSTANCE;
    }

    private void dismissCallback() {
        showCallback.onAdDismissedFullScreenContent();
    }

    @Override
    public void registerBlockListener() {
        // Subscribes blockOnDisplay to ON_AD_BLOCKING_ON_DISPLAY; the payload is cast to boolean,
        // so it must be a Boolean.
        eventCallbacks.add(new AdEventCallback(
                AdEvent2.ON_AD_BLOCKING_ON_DISPLAY,
                p -> blockOnDisplay((boolean) p))
        );
    }

    @Override
    @Nullable
    public Object getLoadCallback() {
        return adLoadCallback;
    }

    @Override
    public void releaseAd() {
        if (adRef.get() != null) {
            InterstitialAd ad = adRef.get().getAdMobInterstitialAd();
            if (ad != null && adListener != null) {
                // Puts the app callback back only in the case where attachCallback could have
                // replaced it.
                ad.setFullScreenContentCallback(fullScreenCallback);
            }
            adRef.get().releaseResources();
        }
        // The callback fields are nulled after the restore above, and dismissHandled is reset for
        // the next ad.
        fullScreenCallback = null;
        adLoadCallback = null;
        showCallback = null;
        externalLoadCallback = null;
        dismissHandled.set(false);
        clearPaidEvent();
        super.releaseAd();
    }

    public final void onInterstitialLoaded(@NonNull final InterstitialAd interstitialAd) {
        if (externalLoadCallback != null) {
            externalLoadCallback.onAdLoaded(interstitialAd);
            releaseResources();
        }
    }

    @NonNull
    public AdData2 buildAdModel(
            AHAdMobInterstitialAd adObject,
            String adDataActualClassName,
            Object adObjectActualClassName) {
        InterstitialAd ad = adObject.getAdMobInterstitialAd();
        if (ad != null) {
            // The ad unit id is refreshed from the ad when one is present; with no ad, the
            // previous value of the adUnitId field is used.
            adUnitId = ad.getAdUnitId();
        }
        return new AdData2(
                AdSdk.ADMOB,
                ad,
                AdFormat.INTERSTITIAL,
                adUnitId);
    }
}
