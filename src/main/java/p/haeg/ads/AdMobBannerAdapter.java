/*
 * Wraps a Google Mobile Ads AdView so its ad events can be observed and tracked before the app
 * hears them. captureAdListener saves the app's own AdListener, attachListener swaps in
 * internalListener, and destroy puts the app's listener back. When the view reports a load, loadAd
 * builds ad data and queues onAdReady, which reports the view and response info, hands the ad to
 * the holder's callback and remembers that callback in currentCallback. The app's onAdLoaded is
 * forwarded only afterwards, through postNotifyAdLoaded. paidEventTracker is created once and
 * released on destroy.
 */
package p.haeg.ads;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.mibefen.sdk.engine.AdSdk;
import com.mibefen.sdk.engine.adformat.AdFormat;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.OnPaidEventListener;

import kotlin.Unit;

public class AdMobBannerAdapter extends AdMediatorBase<AdView> {


    /**
     * Sits on the view in place of the app's listener, and each event is forwarded to adListener
     * when one was captured, so the app keeps getting its callbacks.
     */
    public final AdListener internalListener = new AdListener() {

        @Override
        public void onAdClicked() {
            super.onAdClicked();
            if (adListener != null) {
                adListener.onAdClicked();
            }
        }

        // Stops the current callback and clears ad state before telling the app the ad closed;
        // clearClosed runs only when an app listener exists.
        private void handleClosed() {
            if (currentCallback != null) {
                currentCallback.onStop();
            }
            clearAdState();
            if (adListener != null) {
                adListener.onAdClosed();
                clearClosed();
            }
        }

        @Override
        public void onAdClosed() {
            super.onAdClosed();
            // The close work is handed to ClassUtils.post instead of running inside the network
            // callback; this::handleClosed refers to the anonymous listener's own method.
            ClassUtils.post(this::handleClosed);

        }

        @Override
        public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
            super.onAdFailedToLoad(loadAdError);
            if (adListener != null) {
                adListener.onAdFailedToLoad(loadAdError);
            }
        }

        @Override
        public void onAdImpression() {
            super.onAdImpression();
            if (adListener != null) {
                adListener.onAdImpression();
            }
        }

        @Override
        public void onAdLoaded() {
            super.onAdLoaded();
            // The app's onAdLoaded is not forwarded here: loadAd(null) queues the tracking task,
            // and notifyAdLoaded forwards the load once that task completes.
            clearAdState();
            loadAd(null);
        }

        @Override
        public void onAdOpened() {
            super.onAdOpened();
            if (currentCallback != null) {
                currentCallback.onAdOpened(null);
            }
            if (adListener != null) {
                adListener.onAdOpened();
                // clearPending runs only when an app listener exists.
                clearPending();
            }
        }
    };


    /**
     * The app's own listener, read from the view before internalListener replaces it; if it were
     * captured after attachListener, it would be internalListener itself and every forward would
     * call back into it.
     */
    public AdListener adListener = null;

    public GoogleCustomPaidEventListener paidEventTracker = null;


    @Override
    public void cleanup() {

    }

    @Override
    public void captureAdListener() {
        adListener = adReference.get().getAdListener();
    }

    @Override
    public void attachListener() {
        if (adReference != null && adReference.get() != null) {
            adReference.get().setAdListener(internalListener);
        }
    }


    @Override
    public void loadAd(@Nullable Object data) {
        if (refreshHandler != null) {
            refreshHandler.reset();
        }
        // With the view gone, the app is still told the ad loaded, but no paid tracker, ad data or
        // tracking task is created.
        if (adReference.get() == null) {
            if (adListener != null) {
                adListener.onAdLoaded();
            }
            return;
        }
        initPaidTracker();
        // Uses the mediation adapter class name from the response info when there is one,
        // otherwise the ADMOB SDK name.
        String networkName = adReference.get().getResponseInfo() != null ? adReference.get().getResponseInfo().getMediationAdapterClassName() : AdSdk.ADMOB.getName();
        AdData2 adData = createAdData(adReference.get(), null, null);

        if (adReference.get().getAdSize() != null) {
            adData.setAdSize(new AdSizeInfo(AdFormat.BANNER,
                    Integer.valueOf(adReference.get().getAdSize().getWidth()),
                    Integer.valueOf(adReference.get().getAdSize().getHeight())));
        }

        // onAdReady is the task's work, and postNotifyAdLoaded is the completion step that
        // forwards the load to the app.
        AdLoadManager.getInstance().loadAd(
                new AdLoadTask(() -> onAdReady(adData, networkName)),
                this::postNotifyAdLoaded
        );
    }

    private void postNotifyAdLoaded(Object data) {
        ClassUtils.post(this::notifyAdLoaded);
    }

    @NonNull
    @Override
    public AdData2 createAdData(AdView networkObject, String adUnitId, Object options) {
        // Also stores the view's ad unit id in the adUnitId field; the adUnitId and options
        // arguments are ignored.
        String unitId = this.adUnitId = networkObject.getAdUnitId();
        return new AdData2(AdSdk.ADMOB, networkObject, AdFormat.BANNER, unitId);
    }


    private void onAdReady(AdData2 adData, String networkName) {
        // Checked again because the queued task may run after the view has been released.
        if (adReference == null || adReference.get() == null) {
            return;
        }
        AdDataReporter.reportResponseInfo(adReference.get().getResponseInfo(), adData);
        AdDataReporter.reportAdView(adReference.get(), adData, networkName);
        trackAdReady(adReference.get(), adData, networkName);
        // The reporting and tracking above happen even when shouldSkip stops the hand-off to the
        // callback.
        if (shouldSkip(adHolder, AdFormat.BANNER)) {
            return;
        }
        AdCallback callback = adHolder.getCallback();
        // Kept so that onAdOpened and handleClosed reach the same callback.
        currentCallback = callback;
        if (callback != null) {
            callback.onAdLoaded(adHolder.getAdData());
            if (paidEventTracker != null) {
                paidEventTracker.dispatchPaidFlag(true);
            }
        }
    }


    /**
     * Creates the tracker only once; later loads reuse it until destroy releases and nulls it. The
     * getter and setter let the tracker read and replace the view's OnPaidEventListener.
     */
    public final void initPaidTracker() {
        if (paidEventTracker != null) {
            return;
        }
        paidEventTracker = new GoogleCustomPaidEventListener(
                this::getPaidListener, this::setPaidListener, loadOptions, adContext,
                new RevenueSyncer(loadOptions, adContext));
    }

    /**
     * Returns Unit so it fits the Kotlin function type passed to the tracker.
     */
    private Unit setPaidListener(OnPaidEventListener onPaidEventListener) {
        adReference.get().setOnPaidEventListener(onPaidEventListener);
        return Unit.INSTANCE;
    }


    private OnPaidEventListener getPaidListener() {
        return adReference.get().getOnPaidEventListener();
    }


    @Override
    public void destroy() {
        if (paidEventTracker != null) {
            paidEventTracker.release();
            paidEventTracker = null;
        }
        if (adReference != null && adReference.get() != null) {
            // Gives the view back the app's listener, so internalListener stops receiving events
            // before super.destroy runs.
            adReference.get().setAdListener(adListener);
        }
        super.destroy();
    }

    @Nullable
    @Override
    public Object getAdObject() {
        return null;
    }

    private void notifyAdLoaded() {
        if (adListener != null) {
            adListener.onAdLoaded();
            // finishLoad runs only when an app listener exists.
            finishLoad();
        }
    }

    public AdMobBannerAdapter(@NonNull MediationParams params) {
        super(params);
        initAdapter();
    }
}
